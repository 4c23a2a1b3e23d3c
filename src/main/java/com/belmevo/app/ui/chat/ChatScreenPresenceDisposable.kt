/*
 * On disposal, stops presence observation by passing the same observer object to observePresence
 * with false.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.belmevo.app.ui.cc.CcConnectionViewModel

private class ChatScreenPresenceDisposable(
    private val ccViewModel: CcConnectionViewModel,
    private val presenceObserver: Any
) : DisposableEffectResult {
    override fun dispose() {
        ccViewModel.observePresence(presenceObserver, false)
    }
}
