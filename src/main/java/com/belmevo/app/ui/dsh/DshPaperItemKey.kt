/*
 * Maps a list index to a key by applying the per-row key function to that row.
 */
package com.belmevo.app.ui.dsh

class DshPaperItemKey(
    private val key: (DshPaperRow) -> Any,
    private val items: List<DshPaperRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return this.key(this.items[index])
    }
}
