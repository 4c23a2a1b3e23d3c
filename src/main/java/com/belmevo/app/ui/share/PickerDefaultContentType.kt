/*
 * Default content-type function that ignores its item and always returns null.
 */
package com.belmevo.app.ui.share

object PickerDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
