/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.belmevo.app.ui.grok

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) =
        key(items[index])
}
