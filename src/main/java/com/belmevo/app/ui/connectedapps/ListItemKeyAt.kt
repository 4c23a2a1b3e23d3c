/*
 * Maps an index to its list item's key through the supplied function.
 */
package com.belmevo.app.ui.connectedapps

private class ListItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
