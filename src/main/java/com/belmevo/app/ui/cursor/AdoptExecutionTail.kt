package com.belmevo.app.ui.cursor

/** Show cached execution context, then fetch the history tail. */
internal suspend fun adoptExecutionTail(
    model: CursorConnectionViewModel,
    source: CursorSession,
) {
    // Cached paper is restored first so context shows before the tail fetch returns.
    model.restoreCachedPaper(source)
    model.fetchHistoryTail(source, true)
}
