/*
 * Accepts the build-configured verification path only if it sits under /api/ and has no scheme,
 * backslash or whitespace; otherwise returns null.
 */
package com.belmevo.app.data.subscription

import com.belmevo.app.BuildConfig

object GooglePlayPurchaseVerificationConfig {
    val endpointPath: String?
        get() = normalizeEndpointPath(BuildConfig.PLAY_PURCHASE_VERIFICATION_PATH)

    fun normalizeEndpointPath(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        if (!value.startsWith("/api/")) return null
        if (value.contains("://") || value.contains("\\")) return null
        if (value.any(Char::isWhitespace)) return null
        return value
    }
}
