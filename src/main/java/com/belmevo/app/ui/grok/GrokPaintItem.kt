package com.belmevo.app.ui.grok

/**
 * One renderer row item: the [row] of a [turn], keyed by [id].
 */
data class GrokPaintItem(
    val id: String,
    val turnId: String,
    val turn: GrokTUITurn,
    val row: GrokTUIRow,
)
