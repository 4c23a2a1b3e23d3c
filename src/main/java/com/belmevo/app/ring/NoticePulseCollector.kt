package com.belmevo.app.ring

import com.belmevo.app.ble.DeviceFeedback
import kotlinx.coroutines.flow.FlowCollector

// Collector started by RingManager: pulses when a notice with opcode 4 arrives for the current request account.
internal class NoticePulseCollector(private val manager: RingManager) : FlowCollector<DeviceFeedback.Notice> {
    override suspend fun emit(value: DeviceFeedback.Notice) {
        // Notices for any other account are ignored.
        if (value.opcode == 0x04 && value.account == manager.auth.requestAccount) {
            // The counter is incremented before the call, so each pulse gets a new, higher number.
            manager.pulse(manager.pulseSeq.incrementAndGet())
        }
    }
}
