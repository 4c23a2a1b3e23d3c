/*
 * ICE candidate text with its optional media id and media line index.
 */
package ai.quanemex.remote.webrtc

data class NativeCandidate(val candidate: String, val mid: String?, val lineIndex: Int)
