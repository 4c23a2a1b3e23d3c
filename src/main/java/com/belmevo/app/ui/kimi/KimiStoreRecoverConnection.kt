/*
 * Waits wait milliseconds, then reconnects only if the ticket is still current.
 */
package com.belmevo.app.ui.kimi

import kotlinx.coroutines.delay

internal suspend fun KimiStore.recoverConnectionAfterDelay(wait: Long, ticket: Long) {
    delay(wait)
    if (current(ticket)) reconnect()
}
