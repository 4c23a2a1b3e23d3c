/*
 * Decides whether cached usage stats are still fresh and builds a pipe-joined fingerprint of the
 * counters.
 */
package com.belmevo.app.ui.settings

internal object UsageStatsCachePolicy {
    const val TTL_MS: Long = 90_000L

    /**
     * Fresh only for a positive timestamp under 90 seconds old: 89,999 ms elapsed is fresh, while
     * 90,000 ms is not.
     */
    fun isFresh(nowMs: Long, lastAtMs: Long?): Boolean =
        lastAtMs != null && lastAtMs > 0L && nowMs - lastAtMs < TTL_MS

    fun fingerprint(
        totalCount: Int,
        savedSeconds: Int,
        sessions: Int,
        lastDay: String,
        ccTurns: Int,
        codexTurns: Int,
        grokTurns: Int,
        cursorTurns: Int,
        kimiTurns: Int = 0,
        dshTurns: Int = 0,
        piTurns: Int = 0,
    ): String =
        "$totalCount|$savedSeconds|$sessions|$lastDay|$ccTurns|$codexTurns|$grokTurns|$cursorTurns|$kimiTurns|$dshTurns|$piTurns"
}
