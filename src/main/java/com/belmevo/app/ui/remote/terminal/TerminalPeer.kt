/*
 * Peer connection used by the controller: takes ICE servers, an offer and candidates, produces an
 * answer, sends bytes on named channels and closes.
 */
package com.belmevo.app.ui.remote.terminal

import ai.quanemex.remote.webrtc.NativeCandidate
import ai.quanemex.remote.webrtc.NativeIceServer

interface TerminalPeer {
    suspend fun configure(servers: List<NativeIceServer>)
    suspend fun setOffer(sdp: String)
    suspend fun candidate(value: NativeCandidate)
    suspend fun answer(): String
    suspend fun send(channel: String, bytes: ByteArray): Boolean
    suspend fun close()
}
