/*
 * Carries a bind success flag with a socket URL, token and subdomain.
 */
package com.belmevo.app.data.model

data class PairingBindResult(
    val ok: Boolean,
    val wsUrl: String,
    val token: String,
    val subdomain: String,
)
