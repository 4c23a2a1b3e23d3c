/*
 * Adapts a per-item key function into an index-based key lambda by reading items[index].
 */
package com.belmevo.app.ui.home

internal class HomeScreenItemKey18<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
