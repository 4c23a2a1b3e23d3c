/*
 * Turns a per-item key function into a lookup by index; an index outside items throws.
 */
package com.belmevo.app.ui.share

class PickerKeyOfItem(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
