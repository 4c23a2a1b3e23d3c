/*
 * Item key function that returns null for every item, whatever its value.
 */
package com.belmevo.app.ui.cc

internal object NullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
