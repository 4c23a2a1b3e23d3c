/*
 * Maps assembler events to receive-timer actions: Started and Data re-arm the 3-second timer,
 * Completed and Rejected cancel it, and Ignored keeps it running.
 */
package com.belmevo.app.ble

object BleAudioReceiveTimeout {
    const val TIMEOUT_MS: Long = 3_000
    enum class Action { ARM, CANCEL, KEEP }
    fun actionFor(event: BleAudioAssembler.Event): Action = when (event) {
        is BleAudioAssembler.Event.Started,
        BleAudioAssembler.Event.Data -> Action.ARM
        is BleAudioAssembler.Event.Completed,
        BleAudioAssembler.Event.Rejected -> Action.CANCEL
        BleAudioAssembler.Event.Ignored -> Action.KEEP
    }
}
