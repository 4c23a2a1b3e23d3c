/*
 * Supplies a content-type function that ignores its argument and always returns null.
 */
package com.belmevo.app.ui.pi

private object PiScreenDefaultContentType : (Any?) -> Any? {
    override fun invoke(ignored: Any?): Any? = null
}
