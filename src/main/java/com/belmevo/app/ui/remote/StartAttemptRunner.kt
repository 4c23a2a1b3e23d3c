/*
 * Runs one connection attempt once the previous and gate jobs finish, any delay passes and the app
 * is in the foreground, then turns a non-cancellation failure into a code dispatched as
 * AttemptFailed.
 */
package com.belmevo.app.ui.remote

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal class StartAttemptRunner(
    private val previous: Job?,
    private val gate: Job?,
    private val delayMillis: Long,
    private val controller: RemoteSessionController,
    private val ticket: Long,
    private val hostId: String,
    private val requested: RemoteQualityProfile,
    private val serial: Long,
) {
    suspend operator fun invoke() {
        previous?.join()
        gate?.join()
        // A zero or negative delay skips the controller's sleep hook.
        if (delayMillis > 0) controller.sleep.invoke(delayMillis)
        // Only connect once the app is back in the foreground.
        while (!controller.recovery.foreground) {
            delay(250)
            // The ticket is rechecked on each 250 ms poll while waiting.
            controller.check(ticket)
        }
        controller.check(ticket)
        try {
            controller.runAttempt(
                hostId,
                requested,
                ticket,
                serial,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is never reported as a failed attempt.
            throw error
        } catch (error: Exception) {
            // A failure from an attempt that lost its ticket or was replaced is dropped, leaving
            // newer state alone.
            if (!controller.owns(ticket) || serial != controller.attemptSerial) return
            val api = error as? RemoteApiException
            val code = when {
                // Example: a 403 whose reason is an occupancy reason becomes
                // remote_session_forbidden rather than that reason.
                api != null && api.status in setOf(401, 403) && RemoteFailureExplanation.isOccupancy(api.reason) ->
                    "remote_session_forbidden"
                api != null -> api.reason
                error is RemoteWireException -> error.code
                else -> "remote_connection_failed"
            }
            controller.attempt = null
            controller.attemptMedia = null
            controller.dispatch(RemoteRecoveryEvent.AttemptFailed(code, controller.terminal(error, code)))
            // Only occupancy codes not already turned into remote_session_forbidden, such as one
            // from a wire error, call observeFailedHost.
            if (
                RemoteFailureExplanation.isOccupancy(code) &&
                (api == null || api.status !in setOf(401, 403))
            ) controller.observeFailedHost(code)
        }
    }
}
