package com.belmevo.app.ui.settings

/** Per-day cell of the usage heatmap. */
private data class DayCell(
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
    /**
     * Carries only the per-tool turn counts, not level, date or voice characters.
     */
    val turns: UsageHeatmapDayTurns
        get() = UsageHeatmapDayTurns(
            ccTurns = ccTurns,
            codexTurns = codexTurns,
            grokTurns = grokTurns,
            cursorTurns = cursorTurns,
            kimiTurns = kimiTurns,
            dshTurns = dshTurns,
            piTurns = piTurns
        )
}
