/*
 * Plain value holding row counts and indices plus average row and viewport sizes.
 */
package com.belmevo.app.ui.cursor

data class CursorPaperFrame(
    val rows: Int,
    val firstRow: Int,
    val firstHidden: Int,
    val lastRow: Int,
    val lastHidden: Int,
    val averageRow: Double,
    val viewport: Double,
)
