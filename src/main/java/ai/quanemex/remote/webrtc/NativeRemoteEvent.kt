/*
 * Events from a remote session: ICE candidates, ICE state, data-channel open state and messages by
 * label, and failure codes.
 */
package ai.quanemex.remote.webrtc

sealed interface NativeRemoteEvent {
    data class Candidate(val value: NativeCandidate) : NativeRemoteEvent
    data class ChannelState(val label: String, val open: Boolean) : NativeRemoteEvent
    data class IceState(val state: String) : NativeRemoteEvent
    data class Failure(val code: String) : NativeRemoteEvent
    data class Message(
        val label: String,
        val data: ByteArray,
    ) : NativeRemoteEvent
}
