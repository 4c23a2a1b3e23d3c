/*
 * Maps a lazy list index to an item key by applying key to that transcript entry.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCEntry

class TranscriptPaneKeyMapper(
    private val key: (CCEntry) -> Any,
    private val items: List<CCEntry>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
