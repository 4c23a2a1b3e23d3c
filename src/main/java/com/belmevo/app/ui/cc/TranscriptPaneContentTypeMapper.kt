/*
 * Maps a lazy list index to a content type by applying the given function to that transcript
 * entry.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCEntry

class TranscriptPaneContentTypeMapper(
    private val contentType: (CCEntry) -> Any?,
    private val items: List<CCEntry>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
