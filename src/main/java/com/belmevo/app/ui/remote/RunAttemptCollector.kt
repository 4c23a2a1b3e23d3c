/*
 * Collects media states for one attempt: a stale ticket or serial stops it, Failed and Ended
 * become wire errors, and other non-idle states are stored then announced.
 */
package com.belmevo.app.ui.remote

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

private class RunAttemptCollector(
    private val controller: RemoteSessionController,
    private val ticket: Long,
    private val serial: Long,
) : FlowCollector<RemoteMediaState> {
    override suspend fun emit(value: RemoteMediaState) {
        controller.check(ticket)
        // A newer attempt raised attemptSerial, so this one stops by cancellation.
        if (serial != controller.attemptSerial) throw CancellationException("remote_attempt_replaced")
        // Idle leaves attemptMedia unchanged.
        if (value.phase == RemoteControllerPhase.Idle) return
        if (value.phase == RemoteControllerPhase.Failed) {
            throw RemoteWireException(value.failureCode ?: "remote_connection_failed")
        }
        if (value.phase == RemoteControllerPhase.Ended) {
            throw RemoteWireException("remote_transport_ended")
        }
        controller.attemptMedia = value
        // Viewing or Controlling marks the attempt live; other phases only republish.
        if (value.phase in setOf(RemoteControllerPhase.Viewing, RemoteControllerPhase.Controlling)) {
            controller.dispatch(RemoteRecoveryEvent.AttemptLive)
        } else controller.publish()
    }
}
