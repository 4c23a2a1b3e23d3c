package com.belmevo.app.ring

import kotlinx.coroutines.sync.withLock

// RingManager.deliver — records the delivery state under the lock and drops the audio once delivered.
internal class RecordingStateUpdate(
    private val manager: RingManager,
    private val account: String,
    private val id: RecordingId,
    private val ok: Boolean,
) {
    suspend operator fun invoke() {
        // The state change, audio drop and refresh apply as one step for other holders of the
        // lock.
        manager.lock.withLock {
            manager.store.setState(account, id,
                if (ok) "delivered" else "pending")
            // Pending recordings keep their audio.
            if (ok) manager.store.dropAudio(account, id)
            manager.refreshOffline()
        }
    }
}
