/*
 * Holds a signal token, its expiry and optional ICE servers, and toString hides all three.
 */
package com.belmevo.app.ui.remote

data class RemoteSignalCredential(
    val signalToken: String,
    val signalTokenExpiresAt: Double,
    val iceServers: List<RemoteIceServer>? = null
) {
    override fun toString(): String = "RemoteSignalCredential(redacted)"
}
