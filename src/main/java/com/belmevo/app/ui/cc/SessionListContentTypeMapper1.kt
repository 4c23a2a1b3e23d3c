/*
 * Maps a lazy list index to a content type by applying the given function to that session.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCSession

class SessionListContentTypeMapper1(
    private val contentType: (CCSession) -> Any?,
    private val items: List<CCSession>,
) : Function1<Int, Any?> {
    /**
     * Indexing items throws IndexOutOfBoundsException if the index is past the list's end.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
