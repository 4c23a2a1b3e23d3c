package com.belmevo.app.ui.cc

import com.belmevo.app.data.crypto.E2EMissingSessionKeyException
import com.belmevo.app.data.remote.QuanemexCloudAPI

/**
 * How an upload failure is treated.
 *
 * Upload is bounded independently of the text send's wait. A slow attachment
 * upload must not wait forever, yet it should not fail permanently on a
 * transient network blip.
 */
object CCOutboxRetryPolicy {
    /** Total attempts for a transient upload failure, including the first. */
    const val MAX_ATTEMPTS = 4

    /**
     * Takes the first three digits after "HTTP " anywhere in the message. For example, "upload:
     * HTTP 503 Service Unavailable" gives 503.
     */
    private val httpStatus = Regex("""HTTP (\d{3})""")

    /**
     * Backoff between attempt `n` and `n+1`: 2s, 4s, 8s, 16s, capped at 30s.
     */
    fun backoffMs(afterAttempt: Int): Long =
        minOf(2_000L shl (afterAttempt - 1).coerceIn(0, 4), 30_000L)

    /**
     * What to do next. Permanent failures surface immediately, untouched: they
     * fail the same way on the next attempt. Transient failures consume an
     * attempt and stop retrying once [MAX_ATTEMPTS] is spent.
     */
    fun uploadStep(error: CCOutboxErrorKind, attempt: Int): CCOutboxStep {
        val transient = when (error) {
            // Offline is not a failure of the attempt, so it consumes none.
            CCOutboxErrorKind.Unreachable -> return CCOutboxStep.Wait
            // Unlike Unreachable, a relay-reported offline computer fails at once instead of
            // waiting.
            CCOutboxErrorKind.ComputerOffline ->
                return CCOutboxStep.Fail(CCOutboxFailureReason.ComputerOffline)
            // A rejected token is not answered by waiting.
            CCOutboxErrorKind.Unauthorized ->
                return CCOutboxStep.Fail(CCOutboxFailureReason.NotAuthorized)
            // Shares the transient retry budget but reports KeyUnavailable, not
            // AttachmentUploadFailed, once it is spent.
            CCOutboxErrorKind.KeyUnavailable ->
                return transientStep(attempt, CCOutboxFailureReason.KeyUnavailable)
            CCOutboxErrorKind.Transport -> true
            is CCOutboxErrorKind.Http -> when {
                // Specific statuses are matched before the 400..499 catch-all, which would
                // otherwise mark them non-transient with a generic reason.
                error.status == 413 ->
                    return CCOutboxStep.Fail(CCOutboxFailureReason.AttachmentTooLarge)
                error.status == 415 ->
                    return CCOutboxStep.Fail(CCOutboxFailureReason.AttachmentUnsupported)
                error.status == 401 || error.status == 403 ->
                    return CCOutboxStep.Fail(CCOutboxFailureReason.NotAuthorized)
                // Timeout, too-early and rate-limit responses are 4xx but are worth another
                // attempt.
                error.status in listOf(408, 425, 429) -> true
                error.status in 500..599 -> true
                // Any other 4xx is answered by the next attempt with the same
                // answer, so it stops here.
                error.status in 400..499 -> false
                else -> true
            }
        }
        if (!transient) {
            return CCOutboxStep.Fail(CCOutboxFailureReason.AttachmentUploadFailed)
        }
        return transientStep(attempt, CCOutboxFailureReason.AttachmentUploadFailed)
    }

    /** Retries with backoff, or fails with [exhausted] once attempts are spent. */
    private fun transientStep(attempt: Int, exhausted: CCOutboxFailureReason): CCOutboxStep {
        // Attempts are counted from 1. With MAX_ATTEMPTS 4, attempts 1 to 3 retry after 2s, 4s and
        // 8s, and attempt 4 fails.
        if (attempt >= MAX_ATTEMPTS) {
            return CCOutboxStep.Fail(exhausted)
        }
        return CCOutboxStep.Retry(backoffMs(attempt))
    }

    /**
     * Error classification. Non-2xx responses are recognised by an
     * "HTTP <status>" fragment in the error message.
     */
    fun errorKind(error: Throwable): CCOutboxErrorKind {
        // Relay-forwarded computer-offline errors first, so they are not
        // treated as a transport failure.
        if (ccIsComputerOffline(error)) return CCOutboxErrorKind.ComputerOffline
        // Reuse the text path's Unreachable rather than fold it into Transport:
        // Transport spends attempts, while offline should wait.
        if (CCOfflineWaitPolicy.neverReachedCloud(error)) return CCOutboxErrorKind.Unreachable
        // Both missing-key exception types map to KeyUnavailable. They are checked before the
        // message scan, so an "HTTP nnn" in their text is not read as a status.
        if (error is QuanemexCloudAPI.E2EMissingSessionKeyException) {
            return CCOutboxErrorKind.KeyUnavailable
        }
        val named = error is E2EMissingSessionKeyException
        if (named) return CCOutboxErrorKind.KeyUnavailable
        val match = httpStatus.find(error.message.orEmpty())
        val status = match?.groupValues?.get(1)?.toIntOrNull()
        if (status != null) return CCOutboxErrorKind.Http(status)
        // A message without a status counts as Transport, which spends attempts.
        return CCOutboxErrorKind.Transport
    }
}
