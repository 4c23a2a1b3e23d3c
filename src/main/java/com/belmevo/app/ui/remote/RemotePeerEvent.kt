/*
 * Closed set of peer connection events; channel and message events carry the channel label, while
 * ICE state and failures carry plain strings.
 */
package com.belmevo.app.ui.remote

sealed interface RemotePeerEvent {
    data class Candidate(val value: RemoteSignal.Candidate) : RemotePeerEvent
    data class Channel(val label: String, val open: Boolean) : RemotePeerEvent
    data class Message(val label: String, val bytes: ByteArray) : RemotePeerEvent
    data class Ice(val state: String) : RemotePeerEvent
    data class Failure(val code: String) : RemotePeerEvent
}
