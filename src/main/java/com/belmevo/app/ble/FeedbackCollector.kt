/*
 * Collects a flow of notices, handing each one in turn to BleManager.sendFeedback.
 */
package com.belmevo.app.ble

import kotlinx.coroutines.flow.FlowCollector

private class FeedbackCollector(private val manager: BleManager) : FlowCollector<DeviceFeedback.Notice> {
    override suspend fun emit(value: DeviceFeedback.Notice) {
        manager.sendFeedback(value)
    }
}
