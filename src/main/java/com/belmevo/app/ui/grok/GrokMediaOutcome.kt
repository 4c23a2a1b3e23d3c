package com.belmevo.app.ui.grok

/**
 * Outcome of a completed media request: apply it, retry after a delay, or fail with a reason.
 */
sealed class GrokMediaOutcome {
    data object Apply : GrokMediaOutcome()

    /**
     * Wait this many milliseconds before retrying the request.
     */
    data class Retry(val afterMs: Long) : GrokMediaOutcome()

    data class Fail(val reason: String, val retryable: Boolean) : GrokMediaOutcome()
}
