/*
 * Reports the list's pinned-to-bottom state to the view model.
 */
package com.belmevo.app.ui.codex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** 记录贴底状态。 */
fun notePinnedToBottom(
    viewModel: CodexSessionViewModel,
    followLatestState: MutableState<Boolean>,
    windowDetachedState: State<Boolean>,
) {
    // True only when following latest and the window is not detached.
    viewModel.noteScrollPinnedToBottom(
        followLatestState.value && !windowDetachedState.value,
    )
}
