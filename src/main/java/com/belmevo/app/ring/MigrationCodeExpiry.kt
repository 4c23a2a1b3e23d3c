package com.belmevo.app.ring

import android.os.SystemClock
import kotlinx.coroutines.delay
import java.util.UUID

// RingManager.createMigrationCode — marks the code expired at the deadline if the account and token are unchanged.
private class MigrationCodeExpiry(
    private val deadline: Long,
    private val manager: RingManager,
    private val account: String,
    private val token: UUID,
    private val hardware: String,
) {
    suspend operator fun invoke() {
        // A deadline that has already passed means no wait.
        delay((deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
        // If the account or token changed since creation, this timer leaves the newer state alone.
        if (manager.owner == account && manager.migrationToken == token) {
            manager._migration.value = RingMigrationState("expired",
                hardware = hardware)
        }
    }
}
