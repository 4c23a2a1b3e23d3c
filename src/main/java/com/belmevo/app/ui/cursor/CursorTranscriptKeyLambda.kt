/*
 * Maps a list index to the key of the item at that index.
 */
package com.belmevo.app.ui.cursor

private class CursorTranscriptKeyLambda(
    private val key: Function1<CursorPaperItem, Any>,
    private val items: List<CursorPaperItem>,
) : Function1<Int, Any> {
    override operator fun invoke(p1: Int): Any = key.invoke(items[p1])
}
