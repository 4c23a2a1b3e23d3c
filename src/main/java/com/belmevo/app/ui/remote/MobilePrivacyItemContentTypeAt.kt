/*
 * Turns a per-item content-type function into an index-based one by applying it to the item at
 * that index.
 */
package com.belmevo.app.ui.remote

internal class MobilePrivacyItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
