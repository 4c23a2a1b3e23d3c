/*
 * Sorts failed OTP requests into five kinds, each with a localized message. from reads the status
 * and error code from an AuthHttpException, and counts any other IOException as a network failure.
 * classify checks its rules in order, so a network failure beats everything else and rate limits
 * beat server errors.
 */
package com.belmevo.app.ui.login

import com.belmevo.app.data.remote.AuthHttpException
import com.belmevo.app.util.L10n
import java.io.IOException

enum class LoginOtpFailure {
    INVALID_CODE,
    INVALID_EMAIL,
    RATE_LIMITED,
    NETWORK,
    SERVER;

    val message: String
    get() = when (this) {
        INVALID_CODE -> L10n.loginInvalidCode
        INVALID_EMAIL -> L10n.loginInvalidEmail
        RATE_LIMITED -> L10n.loginRateLimited
        NETWORK -> L10n.loginNetworkError
        SERVER -> L10n.loginServiceUnavailable
    }

    companion object {
        private val rateLimitCodes = setOf(
            "over_request_rate_limit",
            "over_email_send_rate_limit",
            "over_sms_send_rate_limit",
        )

        private val invalidEmailCodes = setOf(
            "email_address_invalid",
            "validation_failed",
        )

        fun classify(
            status: Int?,
            errorCode: String?,
            isNetwork: Boolean,
            verifying: Boolean,
        ): LoginOtpFailure = when {
            isNetwork -> NETWORK
            status == 429 || errorCode in rateLimitCodes -> RATE_LIMITED
            // A missing status or any 5xx means a server fault, so 503 with "validation_failed"
            // still gives SERVER.
            status == null || status >= 500 -> SERVER
            verifying && status in 400..499 -> INVALID_CODE
            // A 4xx while requesting a code with no known email code, such as 400 with no code,
            // ends as SERVER.
            !verifying && errorCode in invalidEmailCodes -> INVALID_EMAIL
            else -> SERVER
        }

        fun from(error: Throwable, verifying: Boolean): LoginOtpFailure {
            val auth = error as? AuthHttpException
            return classify(
                status = auth?.status,
                errorCode = auth?.errorCode,
                isNetwork = auth == null && error is IOException,
                verifying = verifying,
            )
        }
    }
}
