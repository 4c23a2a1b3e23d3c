package com.belmevo.app.ui.chat

import androidx.compose.runtime.State

/**
 * Forward the active computer source and session id to the ChatViewModel;
 * the source is null while the computer is inactive.
 */
internal fun observeComputerSources(
    viewModel: ChatViewModel,
    computerActive: State<Boolean>,
    computerSourceForPush: State<String?>,
    computerSessionId: State<String?>,
) {
    viewModel.observeRailComputerSource(
        if (computerActive.value) computerSourceForPush.value else null,
    )
    // Only the source is nulled while inactive; the session id is passed through unchanged either
    // way.
    viewModel.observeComputerDraft(
        if (computerActive.value) computerSourceForPush.value else null,
        computerSessionId.value.orEmpty(),
    )
}
