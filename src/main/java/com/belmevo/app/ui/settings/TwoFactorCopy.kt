package com.belmevo.app.ui.settings

import com.belmevo.app.util.L10n
import java.io.IOException
import org.json.JSONObject

/** User copy for 2FA outcomes. Maps each typed failure to its catalogue string via the
 *  L10n layer, so no provider message, status code or error code reaches the view. */
internal object TwoFactorCopy {
    fun message(error: TwoFactorError): String = when (error) {
        TwoFactorError.InvalidCode -> L10n.TwoFactor.invalidCode
        is TwoFactorError.RateLimited -> L10n.TwoFactor.rateLimited(error.retryAfter)
        TwoFactorError.Network -> L10n.TwoFactor.network
        TwoFactorError.SessionExpired -> L10n.TwoFactor.sessionExpired
        TwoFactorError.Unsupported -> L10n.TwoFactor.unsupported
        TwoFactorError.Server -> L10n.TwoFactor.server
    }

    fun message(failure: RecoverFailure): String = when (failure) {
        RecoverFailure.InvalidCode -> L10n.TwoFactor.recoveryInvalid
        is RecoverFailure.RateLimited -> L10n.TwoFactor.rateLimited(failure.retryAfter)
        RecoverFailure.Unavailable -> L10n.TwoFactor.recoveryUnavailable
        RecoverFailure.Unsupported -> L10n.TwoFactor.recoveryUnsupported
        RecoverFailure.Network -> L10n.TwoFactor.network
    }

    /** Maps a cloud failure to user copy: a transport `IOException` is the network message; a
     *  message shaped `"HTTP <status>: <body>"` is matched on its status and the `error` code of
     *  its JSON body (a refused step-up / not-enrolled / unsupported / expired session gets its
     *  specific message); anything else is the generic server message. */
    fun cloudMessage(error: Throwable): String {
        // This check runs before the parse, so a transport failure is never reported as a server
        // error.
        if (error is IOException) return L10n.TwoFactor.network
        // DOT_MATCHES_ALL lets the body span several lines. The status is exactly three digits, so
        // toInt never fails. For example, `HTTP 403: {"error":"step_up_required"}` maps to
        // stepUpRefused.
        val raw = Regex("^HTTP (\\d{3}): (.*)$", RegexOption.DOT_MATCHES_ALL)
            .find(error.message.orEmpty())
            ?: return L10n.TwoFactor.server
        val status = raw.groupValues[1].toInt()
        // A body that isn't JSON gives a null code, and a missing `error` key gives "". In either
        // case only the 404 and 401 branches can still match.
        val code = runCatching { JSONObject(raw.groupValues[2]).optString("error") }.getOrNull()
        return when {
            // A 403 or 409 with any other code falls through to the generic server message.
            status == 403 && code == "step_up_required" -> L10n.TwoFactor.stepUpRefused
            status == 409 && code == "mfa_not_enrolled" -> L10n.TwoFactor.notEnrolled
            status == 404 -> L10n.TwoFactor.unsupported
            status == 401 -> L10n.TwoFactor.sessionExpired
            else -> L10n.TwoFactor.server
        }
    }
}
