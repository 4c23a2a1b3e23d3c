/*
 * Reloads sessions from whichever source is active, suspending until the reload finishes and
 * returning its Boolean result.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.State

import com.belmevo.app.ui.computer.ComputerViewModel

suspend fun reloadChatSessions(
    computerViewModel: ComputerViewModel,
    viewModel: ChatViewModel,
    computerActive: State<Boolean>,
): Boolean =
    if (computerActive.value) {
        // Computer mode reloads computer sessions instead.
        computerViewModel.reloadSessionsAndWait()
    } else {
        viewModel.refreshChatSessionsAndWait()
    }
