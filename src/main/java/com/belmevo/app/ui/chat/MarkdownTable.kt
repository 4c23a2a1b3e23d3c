/*
 * Holds one table's raw cell text before inline styling.
 */
package com.belmevo.app.ui.chat

internal data class MarkdownTable(
    val header: List<String>,
    val rows: List<List<String>>
) {
    /**
     * Widest of header and rows, capped at MAX_COLUMNS: a 3-cell header and a 20-cell row give 16.
     */
    val columnCount: Int
        get() = minOf(MarkdownTables.MAX_COLUMNS, maxOf(header.size, rows.maxOfOrNull { it.size } ?: 0))
}
