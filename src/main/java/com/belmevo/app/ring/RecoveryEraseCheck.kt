package com.belmevo.app.ring

import android.os.SystemClock
import kotlinx.coroutines.delay

// RingManager.confirmRecoveryErase — once the deadline passes, an erase still armed for the same account and
// frame falls back to the erase check.
private class RecoveryEraseCheck(
    private val deadline: Long,
    private val manager: RingManager,
    private val account: String,
    private val frame: RingManager.RecoveryFrame,
    private val hardware: String,
) {
    suspend operator fun invoke() {
        // If the deadline has already passed, the check runs at once.
        delay((deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
        // An account switch, a different frame or a phase change since arming leaves the state
        // untouched.
        if (manager.owner == account && manager.recoveryFrame == frame &&
            manager._migration.value.phase == "eraseArmed"
        ) {
            manager.recoveryFrame = null
            manager._migration.value = RingMigrationState("eraseCheck", hardware = hardware)
        }
    }
}
