package com.belmevo.app.ui.chat

import kotlinx.coroutines.delay

internal suspend fun clearComposerErrorAfterDelay(viewModel: ChatViewModel) {
    // After five seconds, only a size error, English or Chinese, is cleared; any other error
    // stays.
    delay(5_000)
    // Only clear our own toast if it hasn't been replaced by something else in the meantime.
    when (
        val current =
            viewModel._composerError.value
    ) {
        null -> {}
        else ->
            if (current.contains(
                    "too large"
                ) || current.contains(
                    "过大"
                )
            ) {
                viewModel._composerError.value = null
            }
    }
}
