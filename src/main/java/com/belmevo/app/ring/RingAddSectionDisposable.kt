/*
 * Stops ring discovery and then cancels pointer calibration when the owning Compose effect is
 * disposed.
 */
package com.belmevo.app.ring

import androidx.compose.runtime.DisposableEffectResult

internal class RingAddSectionDisposable(private val vm: RingViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.ring.stopDiscovery()
        vm.ring.cancelPointerCalibration()
    }
}
