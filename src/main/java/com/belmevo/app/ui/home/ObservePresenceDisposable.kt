/*
 * Disposal hook for a presence-observing effect: when the effect leaves composition, it calls
 * observePresence with false for the stored observer.
 */
package com.belmevo.app.ui.home

import androidx.compose.runtime.DisposableEffectResult
import com.belmevo.app.ui.cc.CcConnectionViewModel

internal class ObservePresenceDisposable(
    private val ccViewModel: CcConnectionViewModel,
    private val ccPresenceObserver: Any,
) : DisposableEffectResult {

    override fun dispose() {
        ccViewModel.observePresence(ccPresenceObserver, false)
    }
}
