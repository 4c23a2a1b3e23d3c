package com.belmevo.app.ui.remote

/**
 * WebRTC ICE server configuration: URLs with optional credentials.
 */
data class RemoteIceServer(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
