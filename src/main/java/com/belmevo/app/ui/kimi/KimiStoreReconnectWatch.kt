/*
 * Runs the Kimi watch stream for a ticket until it ends or fails, then clears controls and starts
 * connection recovery.
 */
package com.belmevo.app.ui.kimi

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun KimiStore.reconnectWatch(ticket: Long) {
    // Non-cancellation errors are swallowed so the clean-up and recovery below still run.
    try { api.kimiWatch(state.value.deviceId, engine).collect(KimiStoreReconnectCollector(this, ticket)) } catch (exc: CancellationException) { throw exc } catch (exc: Exception) {}
    if (current(ticket)) mutable.update { it.copy(controls = emptyList(), activeOperationId = null) }
    recoverConnection(ticket)
}
