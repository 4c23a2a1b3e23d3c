package com.belmevo.app.ui.cc

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Follows the latest only while tailing and the window is not detached. */
internal fun updateFollowingLatest(
    viewModel: CCSessionViewModel,
    followTail: MutableState<Boolean>,
    windowDetached: State<Boolean>,
) {
    // Computed only when called; a later change to either state needs another call.
    viewModel.setFollowingLatest(followTail.value && !windowDetached.value)
}
