/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.belmevo.app.ui.home

internal object OpenCodeItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
