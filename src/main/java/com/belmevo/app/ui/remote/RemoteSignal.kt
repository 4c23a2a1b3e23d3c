/*
 * Defines the closed set of signaling messages for a remote session, each a data class or data
 * object so values compare by content. Because the interface is sealed, a when over RemoteSignal
 * can cover every case without an else branch.
 */
package com.belmevo.app.ui.remote

sealed interface RemoteSignal {
    data object RoomReady : RemoteSignal

    data class SessionOffered(
        val sessionId: String,
        val hostId: String,
    ) : RemoteSignal

    data class Join(
        val sessionId: String,
        val generation: String,
        val hostId: String? = null,
    ) : RemoteSignal

    data class Description(
        val descriptionType: String,
        val sdp: String,
    ) : RemoteSignal

    /**
     * sdpMid and sdpMLineIndex default to null, so a candidate can be built from its string alone.
     */
    data class Candidate(
        val candidate: String,
        val sdpMid: String? = null,
        val sdpMLineIndex: Int? = null,
    ) : RemoteSignal

    data class NatPunch(
        val payload: RemoteNatPunch,
    ) : RemoteSignal

    data class RestartRequest(
        val reason: String? = null,
    ) : RemoteSignal

    data class Leave(
        val sessionId: String,
    ) : RemoteSignal

    data class ControlReady(
        val inputEpoch: Long,
    ) : RemoteSignal

    data object ControlReadyRequest : RemoteSignal

    data class Path(
        val path: String,
        val region: String? = null,
    ) : RemoteSignal

    data class IceServers(
        val servers: List<RemoteIceServer>,
    ) : RemoteSignal

    data class Close(
        val reason: String,
    ) : RemoteSignal

    /**
     * Ignored carries no data, unlike most other cases.
     */
    data object Ignored : RemoteSignal
}
