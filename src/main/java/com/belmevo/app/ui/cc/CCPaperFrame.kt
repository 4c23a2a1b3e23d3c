package com.belmevo.app.ui.cc

/** Immutable frame metrics from one source-index-keyed movable-paper layout pass. */
data class CCPaperFrame(
    val rows: Int,
    val firstRow: Int,
    val firstHidden: Int,
    val lastRow: Int,
    val lastHidden: Int,
    val averageRow: Double,
    val viewport: Double,
)
