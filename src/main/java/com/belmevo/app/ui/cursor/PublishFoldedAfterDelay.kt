package com.belmevo.app.ui.cursor

import kotlinx.coroutines.delay

/** Publishes stream state after the rest of a 2.5 s window, waiting at least 1 ms and at most 800 ms. */
internal suspend fun publishFoldedAfterDelay(
    viewModel: CursorConnectionViewModel,
    elapsed: Long
) {
    // For example, elapsed 2,000 waits 500 ms, elapsed 500 waits 800 ms, and elapsed 2,500 or more
    // waits 1 ms.
    delay((2_500 - elapsed).coerceAtLeast(1).coerceAtMost(800))
    viewModel.publishStreams()
}
