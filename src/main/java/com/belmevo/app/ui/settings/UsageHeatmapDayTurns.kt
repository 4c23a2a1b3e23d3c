/*
 * Holds one day's turn counts per engine. turns lets the filter loop over engines, and newer
 * engines default to 0.
 */
package com.belmevo.app.ui.settings

/** Per-day coding-helper turns for every engine. */
data class UsageHeatmapDayTurns(
    val cc: Int,
    val codex: Int,
    val grok: Int,
    val cursor: Int,
    val kimi: Int = 0,
    val dsh: Int = 0,
    val pi: Int = 0,
) {
    /**
     * The when covers every enum entry, so a new engine must be mapped here.
     */
    fun turns(engine: UsageHeatmapEngine): Int = when (engine) {
        UsageHeatmapEngine.CC -> cc
        UsageHeatmapEngine.CODEX -> codex
        UsageHeatmapEngine.GROK -> grok
        UsageHeatmapEngine.CURSOR -> cursor
        UsageHeatmapEngine.KIMI -> kimi
        UsageHeatmapEngine.DSH -> dsh
        UsageHeatmapEngine.PI -> pi
    }
}
