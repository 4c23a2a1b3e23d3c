package com.belmevo.app.ui.cursor

/** Normal transport closure. */
private class CursorStreamClosed : Exception("cursor_stream_closed")
