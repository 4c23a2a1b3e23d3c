/*
 * Runs when the effect leaves composition or its keys change, and resets the push view model's
 * visibility to null.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.belmevo.app.ui.navigation.PushNavigationViewModel

internal class ChatScreenPushVisibilityDisposable(
    private val pushViewModel: PushNavigationViewModel
) : DisposableEffectResult {
    override fun dispose() {
        pushViewModel.visibility.update(null)
    }
}
