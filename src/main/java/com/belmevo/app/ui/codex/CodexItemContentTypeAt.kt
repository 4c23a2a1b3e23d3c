package com.belmevo.app.ui.codex

// Maps a lazy list index to the content type of the item at that position.
internal class CodexItemContentTypeAt(
    private val contentType: (CodexUnsentNewSession) -> Any?,
    private val items: List<CodexUnsentNewSession>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
