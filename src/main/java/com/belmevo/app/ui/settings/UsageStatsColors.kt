/*
 * Groups the colors used by the usage stats UI, together with a dark flag.
 */
package com.belmevo.app.ui.settings

import androidx.compose.ui.graphics.Color

internal data class UsageStatsColors(
    val dark: Boolean,
    val surface: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val divider: Color,
    val emptyCell: Color,
    val legendSelected: Color,
)
