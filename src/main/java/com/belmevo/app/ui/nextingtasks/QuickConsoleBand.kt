package com.belmevo.app.ui.nextingtasks

/**
 * Width and vertical band (minY..maxY) available to the floating console launcher.
 */
data class QuickConsoleBand(
    val width: Float,
    val minY: Float,
    val maxY: Float,
)
