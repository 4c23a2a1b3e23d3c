package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.belmevo.app.ui.connectedapps.ConnectedAppsState

/**
 * When the connected-apps state asks to be shown after a callback, consume
 * that flag and, in cloud mode only, open the quick-console apps chooser.
 */
suspend fun consumeShowAfterCallback(
    viewModel: ChatViewModel,
    isCloudMode: Boolean,
    connectedAppsState: State<ConnectedAppsState>,
    showQuickConsoleApps: MutableState<Boolean>,
) {
    if (connectedAppsState.value.showAfterCallback) {
        // The flag is consumed even outside cloud mode, so it will not trigger on later calls.
        viewModel.connectedApps.consumeShowAfterCallback()
        if (isCloudMode) showQuickConsoleApps.value = true
    }
}
