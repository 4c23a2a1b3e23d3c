/*
 * Waits fifteen seconds, then on the main thread clears the last status flag, unless a newer
 * heartbeat token or a different owner, hardware ID or transport session has replaced the one
 * captured at the start.
 */
package com.belmevo.app.ring

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private suspend fun RingManager.heartbeatTimeout(
    token: UUID,
    account: String?,
    hardwareId: String?,
    transportSession: Long,
) {
    // The delay is 15,000 ms and can be cancelled, so a cancelled timer never reaches the status
    // check.
    delay(15_000)
    withContext(Dispatchers.Main) {
        if (
            statusHeartbeatToken != token ||
            owner != account ||
            this@heartbeatTimeout.hardwareId != hardwareId ||
            this@heartbeatTimeout.transportSession != transportSession
        ) return@withContext
        // Heartbeat timed out: keep every status field and clear only the last flag.
        val current = _status.value
        _status.value = current.copy(
            current.component1(),
            current.component2(),
            current.component3(),
            current.component4(),
            current.component5(),
            current.component6(),
            current.component7(),
            false,
        )
    }
}
