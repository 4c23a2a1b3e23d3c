/*
 * Supplies a lazy-list content type for each row index, always null.
 */
package com.belmevo.app.ui.codex

private class TableReaderRowContentType(
    private val items: List<List<TableField>>,
) : (Int) -> Any?  {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
