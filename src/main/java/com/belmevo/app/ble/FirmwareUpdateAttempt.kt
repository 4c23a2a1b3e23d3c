/*
 * Tracks one firmware update for one target as a token-guarded state machine: Downloading, then
 * Uploading, optionally Confirming, then Reconnecting, ending in Completed, Failed, or Idle on
 * cancel. Every callback passes the attempt's token, and accepts ignores it once the attempt is no
 * longer active, so callbacks from another attempt cannot move this one. Completion needs a
 * DFU-complete signal plus, after an observed disconnect, an authorized link to the same device on
 * a new connection generation, and these may arrive in either order. The first reset starts a
 * 30-second reconnect deadline that tick enforces.
 */
package com.belmevo.app.ble

import java.util.UUID

class FirmwareUpdateAttempt(val target: FirmwareTarget) {
    val token: String = UUID.randomUUID().toString()
    var phase = FirmwareUpdatePhase.Downloading
        private set
    var progress = 0.0
        private set
    var pausedForRecording = false
        private set
    var failureCode: String? = null
        private set

    private var dfuCompleted = false
    private var observedDisconnect = false
    private var reconnectDeadline: Long? = null
    private var reconnectedTarget: FirmwareTarget? = null
    private var sentBytes = 0
    /**
     * Fixed by the first accepted progress report, so later reports with a different total are
     * rejected.
     */
    private var totalBytes: Int? = null
    private var active = true

    fun downloaded(callbackToken: String): Boolean =
        if (accepts(callbackToken) && phase == FirmwareUpdatePhase.Downloading) {
            phase = FirmwareUpdatePhase.Uploading
            true
        } else false

    fun uploadProgress(callbackToken: String, sent: Int, total: Int): Boolean {
        if (!accepts(callbackToken) || phase != FirmwareUpdatePhase.Uploading) return false
        // Progress may not go backwards or past the total, and a zero total is refused before the
        // division below; for example, 512 of 2048 gives 0.25.
        if (total <= 0 || sent < sentBytes || sent > total) return false
        totalBytes?.let { if (it != total) return false }
        totalBytes = total
        sentBytes = sent
        progress = sent.toDouble() / total.toDouble()
        return true
    }

    fun recordingChanged(callbackToken: String, recording: Boolean): Boolean =
        if (accepts(callbackToken) && phase == FirmwareUpdatePhase.Uploading && recording != pausedForRecording) {
            pausedForRecording = recording
            true
        } else false

    fun confirming(callbackToken: String) {
        if (accepts(callbackToken) && phase == FirmwareUpdatePhase.Uploading) {
            phase = FirmwareUpdatePhase.Confirming
        }
    }

    fun resetting(callbackToken: String, nowMillis: Long) {
        if (accepts(callbackToken) && phase in setOf(
                FirmwareUpdatePhase.Uploading,
                FirmwareUpdatePhase.Confirming,
                FirmwareUpdatePhase.Reconnecting
            )
        ) {
            phase = FirmwareUpdatePhase.Reconnecting
            pausedForRecording = false
            // Set only on the first reset, so repeated resets do not extend the 30-second window.
            if (reconnectDeadline == null) reconnectDeadline = nowMillis + 30_000L
        }
    }

    fun dfuComplete(callbackToken: String, nowMillis: Long) {
        if (accepts(callbackToken) && phase in setOf(
                FirmwareUpdatePhase.Uploading,
                FirmwareUpdatePhase.Confirming,
                FirmwareUpdatePhase.Reconnecting
            )
        ) {
            // Moving to Reconnecting and starting the deadline first means a following disconnect
            // is treated as part of the restart instead of failing the attempt.
            resetting(callbackToken, nowMillis)
            dfuCompleted = true
            completeIfReconnected()
        }
    }

    fun connectionChanged(callbackToken: String, authorized: Boolean, current: FirmwareTarget?) {
        if (!accepts(callbackToken)) return
        val reconnect = authorized && current != null && target.sameDevice(current)
        // Before the reset phase, only a report of the same authorized link the update started on
        // is ignored, and any other connection change fails the attempt.
        if (phase != FirmwareUpdatePhase.Reconnecting) {
            if (reconnect && current?.connectionGeneration == target.connectionGeneration) return
            fail(callbackToken, "connection_lost")
            return
        }
        if (!authorized) observedDisconnect = true
        // Require at least one observed disconnect and then a newly established
        // authorized link, not the generation the update started on.
        reconnectedTarget = current?.takeIf {
            reconnect && observedDisconnect &&
                it.connectionGeneration != target.connectionGeneration
        }
        // reconnectedTarget is recomputed on every call, so a later non-qualifying report clears
        // an earlier match.
        completeIfReconnected()
    }

    fun tick(callbackToken: String, nowMillis: Long) {
        if (accepts(callbackToken) && reconnectDeadline?.let { nowMillis >= it } == true) {
            fail(callbackToken, "reconnect_timeout")
        }
    }

    fun fail(callbackToken: String, code: String) {
        if (!accepts(callbackToken)) return
        active = false
        phase = FirmwareUpdatePhase.Failed
        failureCode = code
        pausedForRecording = false
    }

    /**
     * Needs no token and ends in Idle rather than Failed, and afterwards every callback is
     * ignored.
     */
    fun cancel() {
        active = false
        phase = FirmwareUpdatePhase.Idle
        progress = 0.0
        pausedForRecording = false
    }

    private fun accepts(callbackToken: String) = active && token == callbackToken

    private fun completeIfReconnected() {
        if (dfuCompleted && observedDisconnect && reconnectedTarget != null) {
            phase = FirmwareUpdatePhase.Completed
            progress = 1.0
            active = false
        }
    }
}
