/*
 * Holds one drawn layer of a heatmap cell; compact cells use a single layer with fraction 1.
 */
package com.belmevo.app.ui.settings

data class UsageHeatmapLayer(
    val engine: UsageHeatmapEngine,
    val opacity: Float,
    val fraction: Float,
)
