package com.belmevo.app.ui.grok

/**
 * Fully-decoded result of one `grok.history` body.
 *
 * [isAuthoritativeEmpty] reports whether the page is a completed,
 * authoritative empty history.
 */
data class GrokHistoryDecodedPage(
    /** Declared `history_format` field. */
    val historyFormat: Int?,
    val capabilities: GrokHistoryCapabilities,
    val requestId: String?,
    val sessionId: String?,
    val outcome: String?,
    val sourceKind: String?,
    val sourceEpoch: String?,
    val sourceRevision: Int?,

    val turns: List<GrokHistoryDecodedTurn>,

    val startIndex: Int,
    val endIndex: Int?,
    val atTail: Boolean,
    val total: Int?,
    val hasOlder: Boolean?,
    val bodyComplete: Boolean,

    // Structured failure fields; null on a successful body.
    val failureCode: String?,
    val failureRetryable: Boolean,

    // Whether the body came in the legacy format.
    val isLegacy: Boolean,
) {
    /**
     * True only for a non-legacy format-2 body whose outcome is "empty",
     * that is complete, has no turns and no failure, and declares both
     * [sourceEpoch] and [sourceRevision].
     */
    val isAuthoritativeEmpty: Boolean get() {
        // Legacy bodies are rejected before any other field is read, so even a legacy page with
        // outcome "empty" and no turns never counts as authoritative.
        if (isLegacy) {
            return false
        }
        // Copied to a local so the null check and the format comparison read one value.
        val hf = historyFormat
        // An "empty" outcome alone is not enough. A page lacking sourceEpoch or sourceRevision, or
        // one cut short, still returns false.
        return hf != null &&
            hf == 2 &&
            outcome == "empty" &&
            bodyComplete &&
            turns.isEmpty() &&
            failureCode == null &&
            sourceEpoch != null &&
            sourceRevision != null
    }
}
