/*
 * Retries a failed paper history load only when the shared revalidation request count is above
 * zero.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.runtime.State
import com.belmevo.app.ui.chat.PaperHistoryLoader

internal class RevalidateHistory(
    private val historyLoader: PaperHistoryLoader,
    private val revalidateRequestsState: State<Int>
) {
    suspend fun run() {
        if (revalidateRequestsState.value > 0 && historyLoader.failed) {
            historyLoader.retry()
        }
    }
}
