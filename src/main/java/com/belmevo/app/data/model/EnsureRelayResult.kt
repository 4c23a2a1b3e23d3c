/*
 * Carries a relay's identifiers, tokens, WebSocket URL, connection state and creation flag
 * together.
 */
package com.belmevo.app.data.model

data class EnsureRelayResult(
    val id: String,
    val subdomain: String,
    val token: String,
    val relayToken: String,
    val wsUrl: String,
    val relayConnected: Boolean,
    val created: Boolean
)
