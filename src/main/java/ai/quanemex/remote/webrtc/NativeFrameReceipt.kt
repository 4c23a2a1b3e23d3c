/*
 * Size, rotation and timing of one presented video frame, with an optional marker.
 */
package ai.quanemex.remote.webrtc

data class NativeFrameReceipt(
    val context: String,
    val width: Int,
    val height: Int,
    val rotation: Int,
    val timestampNs: Long,
    val presentedAtNs: Long,
    val marker: Long?,
)
