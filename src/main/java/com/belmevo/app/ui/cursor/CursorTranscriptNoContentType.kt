/*
 * Content-type function that returns null for every transcript item.
 */
package com.belmevo.app.ui.cursor

private object CursorTranscriptNoContentType : Function1<CursorPaperItem, Nothing?> {
    override operator fun invoke(p1: CursorPaperItem): Nothing? = null
}
