/*
 * Builds a PKCE browser sign-in for Google or Apple and validates the deep link that returns from
 * it. A random verifier is generated first, and only its SHA-256 challenge goes into the authorize
 * URL, which is nested inside a website login URL. When a link arrives, code screens its shape,
 * age and query, then yields the authorization code. abandonsOnReturn decides whether a pending
 * sign-in counts as given up.
 */
package com.belmevo.app.data.remote

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.text.Charsets

object NativeOAuthPolicy {
    /**
     * Ten minutes, that is 600000 ms, counted from issuedAt in code.
     */
    const val lifetimeMs = 10 * 60 * 1000L
    const val callbackScheme = "com.openclaw.belmevo.android"
    const val redirect = "https://service.example/auth/callback?app=android"

    fun newVerifier(): String {
        // 32 random bytes encode to 43 base64url characters without padding.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun challenge(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        )

    fun websiteURL(provider: String, verifier: String): String {
        // Any other provider throws IllegalArgumentException before a URL is built.
        require(provider == "google" || provider == "apple") { "Unsupported sign-in provider" }
        val oauth = "https://auth.service.example/auth/v1/authorize?" +
            "provider=$provider&redirect_to=${encode(redirect)}" +
            "&code_challenge=${challenge(verifier)}&code_challenge_method=s256"
        // The authorize URL is encoded again, so it travels as a single oauth_url value with
        // redirect double-encoded inside it.
        return "https://service.example/login?app=android&oauth_url=${encode(oauth)}"
    }

    fun isCallback(raw: String): Boolean = runCatching {
        val uri = URI(raw)
        // Parse failures yield false instead of throwing.
        uri.scheme == callbackScheme && uri.host == "login-callback" &&
            uri.rawUserInfo == null && uri.port == -1 && uri.path.orEmpty().isEmpty()
    }.getOrDefault(false)

    fun code(raw: String, issuedAt: Long, now: Long): String {
        require(isCallback(raw)) { "Invalid sign-in callback" }
        // With issuedAt 1000, now 600999 passes and now 601000 fails, as does a clock that ran
        // backwards.
        require(issuedAt > 0 && now >= issuedAt && now - issuedAt < lifetimeMs) { "Sign-in expired. Please try again." }
        val uri = URI(raw)
        require(uri.rawFragment == null) { "Unexpected sign-in response" }
        // Pairs lacking '=' are dropped, and limit 2 keeps any later '=' inside the value.
        val parts = uri.rawQuery.orEmpty().split('&')
            .map { it.split('=', limit = 2) }
            .filter { it.size == 2 }
            .map { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it[1], "UTF-8") }
        // Duplicate keys are rejected because toMap would silently keep the last one.
        require(parts.map { it.first }.distinct().size == parts.size) { "Ambiguous sign-in response" }
        val values = parts.toMap()
        require("access_token" !in values && "refresh_token" !in values) { "Unexpected sign-in response" }
        (values["error_description"] ?: values["error"] ?: values["error_code"])?.let { throw IllegalArgumentException(it) }
        // error_description wins over error, then error_code, and becomes the exception message.
        return values["code"]?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Sign-in was cancelled or incomplete")
    }

    // True when the user came back to the app while a sign-in was pending and no callback arrived.
    fun abandonsOnReturn(
        pending: Boolean,
        leftApp: Boolean,
        callbackDelivered: Boolean,
        exchanging: Boolean,
    ): Boolean = pending && leftApp && !callbackDelivered && !exchanging

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
}
