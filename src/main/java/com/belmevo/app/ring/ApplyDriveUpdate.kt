/*
 * Records a finished write of an update transfer and then drives its next step, but only while the
 * caller's captured state still matches the manager's.
 */
package com.belmevo.app.ring

import kotlinx.coroutines.sync.withLock

internal suspend fun RingManager.applyDriveUpdate(
    generation: Long,
    account: String?,
    hardwareId: String?,
    transportSession: Long,
    nextWrite: RingR2Transfer.Write,
    finished: Boolean,
) {
    // The coroutine lock is taken first and updateGuard second, so the check and the recorded
    // write happen as one step.
    lock.withLock {
        synchronized(updateGuard) {
            // A mismatch here means the write belongs to an older run or session, so it is dropped
            // silently.
            if (
                updateGeneration != generation ||
                owner != account ||
                this@applyDriveUpdate.hardwareId != hardwareId ||
                this@applyDriveUpdate.transportSession != transportSession ||
                !canTransfer
            ) return
            updateTransfer.written(nextWrite.token, finished)
            driveUpdate()
        }
    }
}
