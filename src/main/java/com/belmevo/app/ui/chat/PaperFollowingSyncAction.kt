/*
 * Copies the current tail-following flag into the view model as the paper's following state. The
 * flag is read once per call.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PaperFollowingSyncAction(
    private val viewModel: ChatViewModel,
    private val followTail: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.setPaperFollowing(followTail.value)
    }
}
