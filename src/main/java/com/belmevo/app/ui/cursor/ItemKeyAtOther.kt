/*
 * A Number index, truncated by toInt, picks the item passed to key.
 */
package com.belmevo.app.ui.cursor

private class ItemKeyAtOther(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any = key(items[(index as Number).toInt()])
}
