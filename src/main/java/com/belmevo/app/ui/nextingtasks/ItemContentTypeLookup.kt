/*
 * Maps a boxed list index to the content type of the item at that index.
 */
package com.belmevo.app.ui.nextingtasks

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override operator fun invoke(boxedIndex: Any?): Any? = contentType(items[(boxedIndex as Number).toInt()])
}
