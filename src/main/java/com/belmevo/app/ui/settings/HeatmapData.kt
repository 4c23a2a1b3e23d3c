package com.belmevo.app.ui.settings

/**
 * Pure data model for the run-frequency heat map: week columns, today's key and
 * a lookup of day cells by key.
 */
internal data class HeatmapData(
    val columns: List<WeekColumn>,
    val todayKey: String,
    val cellByKey: Map<String, DayCell>,
)
