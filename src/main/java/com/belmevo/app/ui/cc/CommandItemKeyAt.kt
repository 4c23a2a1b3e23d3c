/*
 * Turns an item-level key function into an index-based one over items.
 */
package com.belmevo.app.ui.cc

internal class CommandItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
