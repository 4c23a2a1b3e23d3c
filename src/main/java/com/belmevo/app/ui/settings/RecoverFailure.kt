package com.belmevo.app.ui.settings

/**
 * Why a recovery-code login attempt failed, mapped from the HTTP status the
 * relay returns. Pure value type; [classify] is pure.
 */
sealed class RecoverFailure {
    /** 400 — the recovery code was rejected. */
    data object InvalidCode : RecoverFailure()

    /** 404 — recovery isn't supported. */
    data object Unsupported : RecoverFailure()

    /** 429 — too many attempts; wait [retryAfter] seconds before retrying. */
    data class RateLimited(val retryAfter: Int) : RecoverFailure()

    /** Couldn't reach the relay. */
    data object Network : RecoverFailure()

    /** Any other status. */
    data object Unavailable : RecoverFailure()

    companion object {
        /**
         * Maps an HTTP status plus the optional `Retry-After` seconds to a
         * [RecoverFailure]. A missing retry delay defaults to 60 seconds and is
         * never less than 1.
         */
        fun classify(status: Int, error: String?, retryAfterSeconds: Int?): RecoverFailure = when (status) {
            // Only 400, 404 and 429 get their own cases; every other status becomes Unavailable.
            400 -> InvalidCode
            404 -> Unsupported
            // Any Retry-After of zero or less becomes 1, and an absent one becomes 60: null -> 60,
            // 0 -> 1, 30 -> 30.
            429 -> RateLimited(maxOf(1, retryAfterSeconds ?: 60))
            else -> Unavailable
        }
    }
}
