/*
 * Returns key(items[p1]); an index outside items throws IndexOutOfBoundsException.
 */
package com.belmevo.app.ui.home

class ItemKeyLookupSecond(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
