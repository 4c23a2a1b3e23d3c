/*
 * One rendered page of a transcript row, built by CursorPaperTilePolicy.paperItems.
 */
package com.belmevo.app.ui.cursor

data class CursorPaperItem(
    val id: String,
    val row: CursorTranscriptRow,
    val pageText: String,
    val showActions: Boolean,
)
