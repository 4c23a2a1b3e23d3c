package com.belmevo.app.ui.components

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Publishes the current time every 15 seconds while the producer is active.
internal suspend fun ProduceStateScope<Long>.engineUsageNow() {
    while (isActive) {
        // Set before delaying, so the first timestamp appears at once rather than after 15
        // seconds.
        value = System.currentTimeMillis()
        delay(15_000)
    }
}
