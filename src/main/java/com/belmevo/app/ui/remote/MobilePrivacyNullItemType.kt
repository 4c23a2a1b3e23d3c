/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.belmevo.app.ui.remote

internal object MobilePrivacyNullItemType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
