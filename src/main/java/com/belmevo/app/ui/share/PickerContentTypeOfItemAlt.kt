/*
 * Adapts a per-item content-type function into a lookup by list index over a fixed list.
 */
package com.belmevo.app.ui.share

class PickerContentTypeOfItemAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
