/*
 * Ends discovery only if no newer scan has started, then reports an empty result list as an error.
 */
package com.belmevo.app.ring

import com.belmevo.app.util.L10n

private suspend fun RingManager.finishDiscovery(generation: Long) {
    if (scanGeneration.get() == generation) {
        stopDiscovery()
        if (_found.value.isEmpty()) _scanError.value = L10n.ringScanEmpty
    }
}
