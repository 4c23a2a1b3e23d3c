/*
 * Default key function that ignores its item and always returns null.
 */
package com.belmevo.app.ui.share

object PickerDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
