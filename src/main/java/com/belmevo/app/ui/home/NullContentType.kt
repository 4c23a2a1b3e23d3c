/*
 * Singleton function that ignores its argument and always returns null.
 */
package com.belmevo.app.ui.home

object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? = null
}
