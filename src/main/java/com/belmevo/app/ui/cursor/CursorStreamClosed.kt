package com.belmevo.app.ui.cursor

/** Normal transport closure. */
internal class CursorStreamClosed : Exception("cursor_stream_closed")
