/*
 * Retries a failed upward history load, but only after the retry tick has been bumped at least
 * once.
 */
package com.belmevo.app.ui.codex

import androidx.compose.runtime.State
import com.belmevo.app.ui.chat.PaperHistoryLoader

internal suspend fun retryUpwardLoad(
    historyLoader: PaperHistoryLoader,
    upwardRetryTick: State<Int>,
) {
    if (upwardRetryTick.value > 0 && historyLoader.failed) {
        historyLoader.retry()
    }
}
