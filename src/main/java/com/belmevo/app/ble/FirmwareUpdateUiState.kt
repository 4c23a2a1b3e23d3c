/*
 * Immutable snapshot of update state for the UI, where busy is true exactly while an update is in
 * flight.
 */
package com.belmevo.app.ble

data class FirmwareUpdateUiState(
    val hardwareId: String? = null,
    val phase: FirmwareUpdatePhase = FirmwareUpdatePhase.Idle,
    val info: FirmwareUpdateInfo? = null,
    val progress: Double = 0.0,
    val pausedForRecording: Boolean = false,
    val errorCode: String? = null,
    val block: FirmwareBlock? = null,
) {
    /**
     * Checking, Available and the end states all count as not busy.
     */
    val busy: Boolean
        get() = phase in setOf(
            FirmwareUpdatePhase.Downloading,
            FirmwareUpdatePhase.Uploading,
            FirmwareUpdatePhase.Confirming,
            FirmwareUpdatePhase.Reconnecting
        )
}
