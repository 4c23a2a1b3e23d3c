/*
 * Receives frames for a sender it is attached to; attach hands back a Long link that detach later
 * takes.
 */
package com.belmevo.app.ui.remote.files

/// 绑定层只面对这个接口。
interface RemoteFileEndpoint {
    fun attach(sender: RemoteFileSender): Long
    fun detach(link: Long)
    /// 收到一帧。
    fun receive(frame: ByteArray)
    /// 绑定层告知实际协商到的能力。
    fun hostFeatures(features: List<String>) {}
}
