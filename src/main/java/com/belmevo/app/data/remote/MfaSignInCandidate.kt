/*
 * Bundles a user id, email, access and refresh tokens, expiry time and TOTP factors with an
 * installed flag.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.ui.settings.TotpFactor

data class MfaSignInCandidate(
    val userId: String,
    val email: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val factors: List<TotpFactor>,
    val installed: Boolean
) {
    /**
     * Prints only the installed flag and leaves out the id, email, tokens and factors.
     */
    override fun toString(): String = "MfaSignInCandidate(installed=$installed)"
}
