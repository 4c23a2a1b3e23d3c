/*
 * Builds each field's lazy-list key by passing index and field to key.
 */
package com.belmevo.app.ui.codex

private class TableReaderFieldKey(
    private val items: List<TableField>,
    private val key: (Int, TableField) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
