/*
 * Maps a list index to the content type computed for the item at that index.
 */
package com.belmevo.app.ui.cursor

private class CursorTranscriptContentTypeLambda(
    private val contentType: Function1<CursorPaperItem, Any?>,
    private val items: List<CursorPaperItem>,
) : Function1<Int, Any?> {
    override operator fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
