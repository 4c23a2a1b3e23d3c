package com.belmevo.app.ui.cc

/** Pure formatters/derivation for the official TUI working status. */
object CCOfficialTuiStatusPolicy {
    /**
     * Negative input is treated as 0. For example, 45 gives "45s", 125 gives "2m 05s" and 3725
     * gives "1h 02m 05s".
     */
    fun formatElapsedSeconds(secs: Int): String {
        val s = secs.coerceAtLeast(0)
        if (s < 60) return "${s}s"
        val h = s / 3600
        val m = (s % 3600) / 60
        val rs = s % 60
        if (h > 0) return "%dh %02dm %02ds".format(h, m, rs)
        return "%dm %02ds".format(m, rs)
    }

    /** Start time of the working period, derived from the elapsed seconds. */
    fun workingSinceMs(elapsedSeconds: Int, nowMs: Long = System.currentTimeMillis()): Long =
        nowMs - elapsedSeconds.coerceAtLeast(0) * 1000L

    fun workingTokens(official: Int?, jsonl: Int): Int =
        when {
            // A null or zero official count falls back to the jsonl count.
            official != null && official > 0 -> official
            else -> jsonl
        }
}
