/*
 * Bundles a remote cloud session with its ICE servers and an optional signaling credential.
 */
package com.belmevo.app.ui.remote

data class RemoteSessionBootstrap(
    val session: RemoteCloudSession,
    val iceServers: List<RemoteIceServer> = emptyList(),
    val signalCredential: RemoteSignalCredential? = null
)
