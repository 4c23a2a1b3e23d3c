package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Open the connect chooser once one is pending and the mode picker is closed.
 */
internal fun updateConnectChooser(
    pendingChooser: MutableState<Boolean>,
    showModePicker: MutableState<Boolean>,
    showConnectChooser: MutableState<Boolean>,
) {
    if (pendingChooser.value && !showModePicker.value) {
        // Cleared first, so each pending request opens the chooser only once rather than on every
        // call.
        pendingChooser.value = false
        showConnectChooser.value = true
    }
}
