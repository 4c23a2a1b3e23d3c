/*
 * Suspending effect that asks the connection view model to retry the work connection and then sets
 * showCodexNewPicker to false.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState
import com.belmevo.app.ui.codex.CodexConnectionViewModel

internal class RetryCodexConnectionEffect(
    private val codexViewModel: CodexConnectionViewModel,
    private val showCodexNewPicker: MutableState<Boolean>
) : suspend () -> Unit {
    override suspend fun invoke() {
        codexViewModel.retryWorkConnection()
        // Because the retry call runs first, the flag is cleared only after that call returns.
        showCodexNewPicker.value = false
    }
}
