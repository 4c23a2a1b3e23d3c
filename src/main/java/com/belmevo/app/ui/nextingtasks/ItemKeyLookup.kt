/*
 * Maps a boxed list index to the key computed for the item there.
 */
package com.belmevo.app.ui.nextingtasks

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Any?) -> Any {
    override operator fun invoke(boxedIndex: Any?): Any = key(items[(boxedIndex as Number).toInt()])
}
