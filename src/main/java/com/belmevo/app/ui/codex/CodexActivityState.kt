package com.belmevo.app.ui.codex

data class CodexActivityState(
    val phase: String,
    val active: Boolean,
    val summary: String?,
    val count: Int?,
    /** Epoch millis when the activity started. */
    val startedAtMs: Long? = null,
    val stepCurrent: Int? = null,
    val stepTotal: Int? = null,
    // Running file-change stats.
    val filesChanged: Int? = null,
    val added: Int? = null,
    val removed: Int? = null,
    // Latest-action summary.
    val actionSummary: String? = null,
) {
    /**
     * Being flagged active is not enough: a phase of "idle" counts as inactive even when active is
     * true.
     */
    val isActive: Boolean get() = active && phase != "idle"
}
