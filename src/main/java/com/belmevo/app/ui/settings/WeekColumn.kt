/*
 * Holds one week's day cells, with an id and an optional month label.
 */
package com.belmevo.app.ui.settings

internal data class WeekColumn(
    val id: Int,
    val cells: List<DayCell>,
    val monthLabel: Int?,
)
