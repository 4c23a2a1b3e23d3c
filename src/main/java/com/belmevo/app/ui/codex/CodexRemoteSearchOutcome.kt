/*
 * Records one remote refresh attempt and derives whether it succeeded or proved an id missing.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CodexIncludeResult

/** Outcome of one remote refresh attempt. */
data class CodexRemoteSearchOutcome(
    val refreshed: Boolean,
    val includeResult: CodexIncludeResult? = null,
    val lookedUpId: String? = null,
) {
    /**
     * A refresh alone succeeds, but when an id was looked up, an include result is also required.
     */
    val succeeded: Boolean get() = refreshed && (lookedUpId == null || includeResult != null)
    /**
     * True only after success when the looked-up id appears in the result's missing set.
     */
    val provedMissing: Boolean
        get() = succeeded && lookedUpId != null &&
            includeResult?.missing?.contains(lookedUpId) == true
}
