/*
 * A key function that returns null for every item it is given.
 */
package com.belmevo.app.ui.cc

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
