/*
 * Plain value type whose seven read-only fields all take part in its generated equality.
 */
package com.belmevo.app.ui.grok

data class GrokPaperFrame(
    val rows: Int,
    val firstRow: Int,
    val firstHidden: Int,
    val lastRow: Int,
    val lastHidden: Int,
    val averageRow: Double,
    val viewport: Double,
)
