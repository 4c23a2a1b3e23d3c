/*
 * Supplies a lazy-list content type for each field index, always null.
 */
package com.belmevo.app.ui.codex

private class TableReaderFieldContentType(
    private val items: List<TableField>,
) : (Int) -> Any?  {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
