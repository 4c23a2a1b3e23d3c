/*
 * Contract for a peer connection backend: ICE server setup, network updates, offer and candidate
 * input, answer output, channel sends, statistics and close.
 */
package com.belmevo.app.ui.remote

interface RemotePeerEngine {
    suspend fun configure(servers: List<RemoteIceServer>, cellular: Boolean)
    suspend fun updateNetwork(servers: List<RemoteIceServer>?, cellular: Boolean)
    /**
     * Has an empty default, so implementations may skip it.
     */
    fun resumeAudio() {}
    suspend fun setOffer(sdp: String)
    suspend fun candidate(candidate: RemoteSignal.Candidate)
    suspend fun answer(): String
    suspend fun send(channel: String, data: ByteArray): Boolean
    suspend fun statistics(): List<RemoteStatistic>
    suspend fun close()
}
