/*
 * Holds one heatmap day: its level, date key, voice character count and seven turn counts, the
 * last three defaulting to zero. Each read of turns builds a new UsageHeatmapDayTurns from those
 * counts.
 */
package com.belmevo.app.ui.settings

/** Per-day cell of the usage heatmap. */
internal data class DayCell(
    val level: Int,
    val dateKey: String,
    val voiceChars: Int,
    val codingTurns: Int,
    val ccTurns: Int,
    val codexTurns: Int,
    val grokTurns: Int,
    val cursorTurns: Int,
    val kimiTurns: Int = 0,
    val dshTurns: Int = 0,
    val piTurns: Int = 0
) {
    val turns: UsageHeatmapDayTurns
        get() = UsageHeatmapDayTurns(
            cc = ccTurns,
            codex = codexTurns,
            grok = grokTurns,
            cursor = cursorTurns,
            kimi = kimiTurns,
            dsh = dshTurns,
            pi = piTurns
        )
}
