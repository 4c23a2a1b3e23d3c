/*
 * Casts the index to Number and returns key of the item there.
 */
package com.belmevo.app.ui.cursor

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any = key(items[(index as Number).toInt()])
}
