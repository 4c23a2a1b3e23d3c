package com.belmevo.app.ui.chat

internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * The index must be within items, or List.get throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
