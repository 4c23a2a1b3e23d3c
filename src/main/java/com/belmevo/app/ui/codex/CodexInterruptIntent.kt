/*
 * Tracks one interrupt request for an expected turn. settled and pending sort known states, and
 * any other state counts as neither.
 */
package com.belmevo.app.ui.codex

data class CodexInterruptIntent(
    val requestId: String,
    val expectedTurnId: String,
    val ownerId: String?,
    val state: String,
    val error: String? = null
) {
    val settled: Boolean
        get() = state in setOf(
            "interrupted",
            "finished",
            "rejected",
            "superseded"
        )

    val pending: Boolean
        get() = state in setOf(
            "requesting",
            "confirming"
        )
}
