/*
 * When the effect is disposed, clears the shared retry state by setting its value to null.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class ChatScreenRetryDisposable(
    private val retryFailedOlderFill: MutableState<Any?>
) : DisposableEffectResult {
    override fun dispose() {
        retryFailedOlderFill.value = null
    }
}
