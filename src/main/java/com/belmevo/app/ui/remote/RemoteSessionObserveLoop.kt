/*
 * Keeps a controller's agent observation active by sending true once a second until the coroutine
 * is cancelled, then sends false; when observing is off, it sends false once and returns.
 */
package com.belmevo.app.ui.remote

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun observeAgentLoop(
    observing: Boolean,
    active: RemoteSessionEntry,
) {
    if (!observing) {
        // NonCancellable lets the false call run even if the calling coroutine is already
        // cancelled.
        withContext(NonCancellable) {
            active.controller.observeAgent(false)
        }
        return
    }
    try {
        while (true) {
            active.controller.observeAgent(true)
            delay(1000)
        }
    } finally {
        // Stop observing even when the loop is cancelled.
        withContext(NonCancellable) {
            active.controller.observeAgent(false)
        }
    }
}
