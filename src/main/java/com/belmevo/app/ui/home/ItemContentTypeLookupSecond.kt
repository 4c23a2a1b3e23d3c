/*
 * Looks up items[p1] and returns its contentType; an index out of range throws.
 */
package com.belmevo.app.ui.home

class ItemContentTypeLookupSecond(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
