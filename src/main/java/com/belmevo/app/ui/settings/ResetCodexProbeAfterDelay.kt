package com.belmevo.app.ui.settings

import kotlinx.coroutines.delay

/** Reset timer is account+generation gated so it cannot flip another account/attempt's flag. */
internal suspend fun SettingsViewModel.resetCodexProbeAfterDelay(userId: String, generation: Long) {
    // 60_000 ms is one minute; cancelling the coroutine skips the reset.
    delay(60_000)
    if (auth.currentUserId == userId && bridgeProbeGeneration == generation) {
        _codexProbeReachedServer.value = false
    }
}
