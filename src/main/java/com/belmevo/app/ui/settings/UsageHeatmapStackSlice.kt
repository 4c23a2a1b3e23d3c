/*
 * Pairs an engine with its fractional share of a heatmap cell.
 */
package com.belmevo.app.ui.settings

data class UsageHeatmapStackSlice(
    val engine: UsageHeatmapEngine,
    /** 该引擎在格子内占比（只读） */
    val fraction: Float,
)
