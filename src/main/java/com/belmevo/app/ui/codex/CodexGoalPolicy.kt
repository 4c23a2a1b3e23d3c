package com.belmevo.app.ui.codex

import com.belmevo.app.util.L10n
import java.util.Locale

object CodexGoalPolicy {
    const val MAX_OBJECTIVE = 4000

    /**
     * Any unrecognised status is shown as complete.
     */
    fun statusLabel(status: String): String = when (status) {
        "active" -> L10n.codexGoalActive
        "paused" -> L10n.codexGoalPaused
        "blocked" -> L10n.codexGoalBlocked
        "usageLimited" -> L10n.codexGoalUsageLimited
        "budgetLimited" -> L10n.codexGoalBudgetLimited
        else -> L10n.codexGoalComplete
    }

    /** There's only one secondary action: pause an active goal or resume a stopped one. */
    fun toggleAction(status: String): String? = when (status) {
        "active" -> "pause"
        "paused", "blocked", "usageLimited" -> "resume"
        else -> null
    }

    /** Elapsed time; while the goal is active, the time since its last update is added. */
    fun elapsedMs(goal: CodexThreadGoal, nowMs: Long): Long {
        // timeUsedSeconds and updatedAt are seconds; both are converted to milliseconds.
        val base = (goal.timeUsedSeconds * 1_000.0).toLong()
        if (goal.status != "active") return base.coerceAtLeast(0)
        val updatedMs = (goal.updatedAt * 1_000.0).toLong()
        // A clock behind updatedAt adds nothing. Example: base 60000, updatedAt 100, now 130000
        // gives 90000.
        return (base + (nowMs - updatedMs).coerceAtLeast(0)).coerceAtLeast(0)
    }

    /** 48s, 4m 55s, 2h 4m — zero trailing fields are omitted. */
    fun formatDuration(totalSeconds: Long): String {
        val s = totalSeconds.coerceAtLeast(0)
        // Example: 3725 gives 1h 2m 5s, shown as "1h 2m" because seconds are dropped once hours
        // appear.
        val h = s / 3600; val m = s % 3600 / 60; val sec = s % 60
        return when {
            h > 0 -> if (m > 0) "${h}h ${m}m" else "${h}h"
            m > 0 -> if (sec > 0) "${m}m ${sec}s" else "${m}m"
            else -> "${sec}s"
        }
    }

    /** K/M/B/T with precision 2 → 1 → 0. Display-only. */
    fun formatTokens(n: Long): String {
        val v = n.coerceAtLeast(0)
        if (v < 1_000) return v.toString()
        var x = v.toDouble(); var suffix = "K"
        for (s in listOf("K", "M", "B", "T")) {
            x /= 1_000.0; suffix = s
            // Past T the value stays in T, even at 1000 or more.
            if (x < 999.5 || s == "T") break
        }
        // Example: 1234567 becomes 1.234567 M, two decimals, "1.23M".
        val p = if (x < 10) 2 else if (x < 100) 1 else 0
        val text = "%.${p}f".format(Locale.US, x)
        // Drops trailing zeros, so 2.50 becomes "2.5" and 1.00 becomes "1".
        val trimmed = if (text.contains('.')) text.trimEnd('0').trimEnd('.') else text
        return trimmed + suffix
    }

    /** `used / budget`; null without a valid budget. */
    fun tokensLabel(goal: CodexThreadGoal): String? {
        // A zero or negative budget hides the label.
        val budget = goal.tokenBudget?.takeIf { it > 0 } ?: return null
        return "${formatTokens(goal.tokensUsed)} / ${formatTokens(budget)}"
    }

    /** Trusts only a timestamp >= the watermark. A null watermark or null goal is accepted. */
    fun accepts(watermark: Double?, incoming: CodexThreadGoal?): Boolean =
        incoming == null || watermark == null || incoming.updatedAt >= watermark

    /** Maps a failed goal action to its notice. */
    fun failureNotice(action: String): String = when (action) {
        "edit" -> L10n.codexGoalSaveFailed
        "clear" -> L10n.codexGoalClearFailed
        else -> L10n.codexGoalUpdateFailed
    }
}
