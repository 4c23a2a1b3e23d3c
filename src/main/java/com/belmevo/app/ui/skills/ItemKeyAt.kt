/*
 * Adapts a per-item key function to an index-based lookup over items.
 */
package com.belmevo.app.ui.skills

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
