/*
 * Suspends for delayMs, then runs action; cancelling during the delay means action never runs.
 */
package com.belmevo.app.websocket

import kotlinx.coroutines.delay

internal suspend fun runAfterDelay(delayMs: Long, action: () -> Unit) {
    delay(delayMs)
    action()
}
