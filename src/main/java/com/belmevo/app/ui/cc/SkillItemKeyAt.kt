package com.belmevo.app.ui.cc

/**
 * Maps a list index to the key of the item at that index.
 */
internal class SkillItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * The index is resolved to its item first; an index outside items throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
