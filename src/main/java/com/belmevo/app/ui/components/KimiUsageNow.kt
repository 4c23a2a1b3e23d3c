package com.belmevo.app.ui.components

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Publishes the current time every 15 seconds while the producer is active.
internal suspend fun ProduceStateScope<Long>.kimiUsageNow() {
    while (isActive) {
        // Published before each delay; consumers see updates at most every 15 seconds.
        value = System.currentTimeMillis()
        delay(15_000)
    }
}
