/*
 * Builds each row's lazy-list key by passing index and row fields to key.
 */
package com.belmevo.app.ui.codex

private class TableReaderRowKey(
    private val items: List<List<TableField>>,
    private val key: (Int, List<TableField>) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
