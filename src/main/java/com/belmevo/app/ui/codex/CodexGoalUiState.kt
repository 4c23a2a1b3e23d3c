/*
 * Derives display values from an optional goal snapshot plus local flags: a desktop-owned snapshot
 * is never actionable, and only an active goal in a live state ticks.
 */
package com.belmevo.app.ui.codex

data class CodexGoalUiState(
    val snapshot: CodexGoalSnapshot? = null,
    val pending: String? = null,
    val desktopOwned: Boolean = false,
    val live: Boolean = false,
    val observedAtMs: Long = 0
) {
    val goal: CodexThreadGoal? get() = snapshot?.goal
    val completedGoal: CodexThreadGoal? get() = snapshot?.completedGoal
    val actionable: Boolean get() = snapshot?.actionable == true && !desktopOwned
    val ticking: Boolean get() = live && goal?.status == "active"

    /**
     * While live, elapsed time runs to nowMs; otherwise it stays frozen at observedAtMs.
     */
    fun elapsedMs(nowMs: Long): Long? = goal?.let {
        CodexGoalPolicy.elapsedMs(it, if (live) nowMs else observedAtMs)
    }
}
