/*
 * Adapts a per-item key function to an index-based lookup over the given list.
 */
package com.belmevo.app.ui.codex

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
