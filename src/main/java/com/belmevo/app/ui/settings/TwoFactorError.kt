package com.belmevo.app.ui.settings

import com.belmevo.app.data.remote.MfaException
import java.io.IOException
import kotlin.math.max

/** Typed TOTP enrollment errors. Each case carries no provider error body. */
sealed class TwoFactorError {
    /** A wrong/expired one-time code (the Supabase `mfa_verification_failed` family, or HTTP 400/422). */
    data object InvalidCode : TwoFactorError()

    /** Too many attempts — retry after `retryAfter` seconds (at least 1, 30 when not given). */
    data class RateLimited(val retryAfter: Int) : TwoFactorError()

    /** No usable session (HTTP 401). */
    data object SessionExpired : TwoFactorError()

    /** The endpoint or factor isn't available for this account/provider (HTTP 404 or a Supabase
     *  `*_not_enabled` / `mfa_factor_not_found` code). */
    data object Unsupported : TwoFactorError()

    /** Transport failure. */
    data object Network : TwoFactorError()

    /** Any other failure. */
    data object Server : TwoFactorError()

    companion object {
        /** Supabase typed codes that mean the one-time code was rejected. */
        private val invalidCodes = setOf(
            "mfa_verification_failed",
            "mfa_challenge_expired",
            "mfa_verification_rejected",
            "invalid_credentials",
        )

        /** Supabase codes meaning the capability isn't available (project/provider config). */
        private val unsupportedCodes = setOf(
            "mfa_totp_enroll_not_enabled",
            "mfa_totp_verify_not_enabled",
            "mfa_factor_not_found",
        )

        /** Map a failed verify attempt to a typed error from the HTTP status and provider error
         *  code only. A transport failure wins over everything else; a 429 or `over_*` code is
         *  rate limiting. */
        fun classify(status: Int?, errorCode: String?, retryAfter: Int?, isNetwork: Boolean): TwoFactorError = when {
            isNetwork -> Network
            // A 429 or any `over_*` code is checked before the status rules, so an `over_*` code
            // sent with a 400 becomes RateLimited, not InvalidCode. The hint is clamped: null
            // gives 30, 0 or a negative value gives 1, and 45 stays 45.
            status == 429 || errorCode?.startsWith("over_") == true -> RateLimited(max(1, retryAfter ?: 30))
            // Typed codes win over bare statuses. A 400 carrying `mfa_factor_not_found` is
            // Unsupported, and a 401 carrying `invalid_credentials` is InvalidCode.
            errorCode in unsupportedCodes -> Unsupported
            errorCode in invalidCodes -> InvalidCode
            status == 401 -> SessionExpired
            status == 404 -> Unsupported
            status == 400 || status == 422 -> InvalidCode
            else -> Server
        }
    }
}

/** Maps a failed two-factor call to its typed error. Sign-in calls fail with [MfaException];
 *  cloud calls fail with an "HTTP <status>: ..." message, classified by that status; any other
 *  I/O failure is [TwoFactorError.Network]. */
fun twoFactorError(error: Throwable): TwoFactorError {
    if (error is MfaException) return error.error
    val status = Regex("^HTTP (\\d{3})").find(error.message.orEmpty())?.groupValues?.get(1)?.toInt()
    return TwoFactorError.classify(status, null, null, status == null && error is IOException)
}
