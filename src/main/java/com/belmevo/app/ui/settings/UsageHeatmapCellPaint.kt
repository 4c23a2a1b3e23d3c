package com.belmevo.app.ui.settings

/** Layers painted into one heatmap cell. */
data class UsageHeatmapCellPaint(
    val layers: List<UsageHeatmapLayer>,
)
