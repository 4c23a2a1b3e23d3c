package com.belmevo.app.ui.codex

// Maps a lazy list index to the key of the item at that position.
internal class CodexItemKeyAt(
    private val key: (CodexUnsentNewSession) -> Any,
    private val items: List<CodexUnsentNewSession>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
