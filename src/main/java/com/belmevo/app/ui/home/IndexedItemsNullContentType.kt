package com.belmevo.app.ui.home

/**
 * Gives null for every index, but an out-of-range index still throws.
 */
internal class IndexedItemsNullContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only for its bounds check; every item has no content type.
        items[index]
        return null
    }
}
