/*
 * Sends deleteCount press and release pairs of key 0x33 in batches of at most 16, waits for input
 * to drain after each batch, then enqueues the committed text. It returns false if the target
 * changes, enqueueing fails or draining stalls.
 */
package com.belmevo.app.ui.remote

import kotlinx.coroutines.delay

private suspend fun RemoteMediaSession.restoreDictation(
        deleteCount: Int,
        inputTarget: RemoteInputTarget,
        text: String,
    ): Boolean {
        var remaining = deleteCount.coerceAtLeast(0)
        while (remaining > 0) {
            if (this@restoreDictation.inputTarget != inputTarget) return false
            val chunk = minOf(remaining, 16)
            val events = buildList {
                repeat(chunk) {
                    addAll(gestures.key(0x33, 0, true) + gestures.key(0x33, 0, false))
                }
            }
            if (!enqueue(events)) return false
            remaining -= chunk
            // Draining may take 150 polls of 20 ms, about 3 s per batch.
            var polls = 0
            while (!input.isEmpty) {
                polls++
                if (polls > 150) return false
                delay(20)
            }
        }
        return this@restoreDictation.inputTarget == inputTarget &&
            enqueue(gestures.committedText(text))
}
