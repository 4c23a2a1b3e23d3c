/*
 * Abstracts sending one raw frame, which may throw RemoteWireException.
 */
package com.belmevo.app.ui.remote.files

import com.belmevo.app.ui.remote.RemoteWireException

interface RemoteFileSender {
    @Throws(RemoteWireException::class)
    suspend fun send(frame: ByteArray): Boolean
}
