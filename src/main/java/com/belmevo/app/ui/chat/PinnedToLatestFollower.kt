/*
 * Collects the view model's pinned-to-latest flow and sets tail-following to true on every
 * emission. The call stays suspended while collection runs.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PinnedToLatestFollower(
    private val viewModel: ChatViewModel,
    private val followTail: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.paperPinnedToLatest.collect(PinnedToLatestCollector(followTail))
    }
}
