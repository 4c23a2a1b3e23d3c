/*
 * Bundles the snapshot results; paints line up index by index with the input days.
 */
package com.belmevo.app.ui.settings

internal data class UsageHeatmapSnapshot(
    val available: List<UsageHeatmapEngine>,
    val visible: List<UsageHeatmapEngine>,
    val maxCoding: Int,
    val paints: List<UsageHeatmapCellPaint>,
)
