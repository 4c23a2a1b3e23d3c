/*
 * Maps a list index to the key the key function gives that item.
 */
package com.belmevo.app.ui.home

// ★ 按索引取条目，再交给 key 函数
class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
