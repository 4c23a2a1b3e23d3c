/*
 * Immutable value pairing a text with its row, column and part numbers.
 */
package com.belmevo.app.ui.codex

internal data class TableField(
    val row: Int,
    val column: Int,
    val part: Int,
    val text: String
)
