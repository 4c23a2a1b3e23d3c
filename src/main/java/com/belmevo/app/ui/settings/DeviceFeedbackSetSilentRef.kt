package com.belmevo.app.ui.settings

import com.belmevo.app.ble.DeviceFeedback

// Helper: set device feedback silent mode
internal fun setDeviceFeedbackSilent(deviceFeedback: DeviceFeedback, silent: Boolean) {
    // Both true and false are passed through unchanged.
    deviceFeedback.setSilent(silent)
}
