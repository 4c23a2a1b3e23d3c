/*
 * Builds a flow collector that, on each Unit emission, records the current session-install count,
 * resets the login form and then opens the login screen.
 */
package com.belmevo.app.ui.settings

import androidx.compose.runtime.MutableState

import com.belmevo.app.ui.chat.ChatViewModel
import com.belmevo.app.ui.login.LoginFormViewModel

import kotlinx.coroutines.flow.FlowCollector

// Helper: record session installs, reset form and show login screen
internal fun loginRequestCollector(
    chatViewModel: ChatViewModel,
    settingsLoginForm: LoginFormViewModel,
    loginOpenedAt: MutableState<Long>,
    showLogin: MutableState<Boolean>,
): FlowCollector<Unit> = FlowCollector {
    // The count is read at emission time, so it holds the installs made before this login screen
    // opened.
    loginOpenedAt.value = chatViewModel.auth.sessionInstalls.value
    settingsLoginForm.reset()
    showLogin.value = true
}
