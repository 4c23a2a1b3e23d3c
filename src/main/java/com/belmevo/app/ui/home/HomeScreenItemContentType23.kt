/*
 * Adapts a per-item content-type function into the index-based lambda by reading items[index]
 * first.
 */
package com.belmevo.app.ui.home

internal class HomeScreenItemContentType23<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
