/*
 * Scrolls the lazy list to a user question block, loading older history pages until that block
 * appears. The revision, interrupt generation and nonce are captured first. Before the search
 * starts, and again after each page load, the search stops if locating was cleared or either the
 * revision or the generation changed. loadUpward waits until the paper reflects the newest loaded
 * page before each search, and awaitListFilled waits for layout before locateScrollToItem runs. A
 * timeout marks the question as failed.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.belmevo.app.ui.chat.PaperHistoryLoader
import com.belmevo.app.ui.chat.locateScrollToItem
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

internal suspend fun locateQuestionEffect(
    viewModel: CodexSessionViewModel,
    listState: LazyListState,
    locating: MutableState<Boolean>,
    historyController: MutableState<PaperHistoryLoader?>,
    locateQuestion: MutableState<CodexBlock?>,
    locateBoundary: MutableState<Int>,
    locateNonce: MutableState<Int>,
    followLatest: MutableState<Boolean>,
    currentPaper: State<List<CodexBlock>>,
    questionFailed: MutableState<Boolean>,
) {
    if (!locating.value) return
    historyController.value?.beginNavigation()
    val targetId = locateQuestion.value?.id
    val boundary = locateBoundary.value
    val locateContextRevision = viewModel.questionContextRevision
    val locateGeneration = CodexInterruptStore.generation
    // The nonce identifies this request, so the finally block clears locating only if no newer
    // request has replaced it.
    val nonce = locateNonce.value
    // Turned off before any scrolling, so the list no longer follows the latest block while the
    // question is being located.
    followLatest.value = false
    try {
        // Stop quietly once locating was cancelled or the question context changed.
        if (
            !locating.value ||
            viewModel.questionContextRevision != locateContextRevision ||
            CodexInterruptStore.generation != locateGeneration
        ) {
            return
        }
        var range = viewModel.blocks.value.firstOrNull()?.historyRange
        withTimeout(15_000L) { loadUpward(range, currentPaper) }
        while (true) {
            // lastOrNull keeps the latest match. For example, with boundary 40 and user blocks
            // whose ranges start at 10 and 30, the block starting at 30 is chosen.
            val found =
                currentPaper.value.lastOrNull { block ->
                    block.kind == CodexBlockKind.User &&
                        if (targetId != null) {
                            block.id == targetId
                        } else {
                            // Without an id, match a user block whose history range starts
                            // before the boundary.
                            val source = block.historyRange
                            source != null && source.first < boundary
                        }
                }
            if (found != null) {
                locateQuestion.value = found
                // Ends the navigation that beginNavigation opened, once a target exists.
                historyController.value?.commitNavigation()
                withTimeout(15_000L) {
                    awaitListFilled(listState, currentPaper)
                }
                // A leading status slot shifts every block index by one.
                val offset =
                    if (
                        CodexOlderPagePresentation.shouldShowSlot(
                            viewModel.hasOlder.value,
                            false,
                        ) && !viewModel.transcriptStatus.value.isNullOrBlank()
                    ) {
                        1
                    } else 0
                // The index is recomputed on each call because the paper can change during
                // scrolling, and -1 reports that the block is gone.
                fun blockIndex(): Int {
                    val base = currentPaper.value.indexOf(found)
                    if (base < 0) return -1
                    return base + offset
                }
                listState.locateScrollToItem({ blockIndex() })
                return
            }
            // With no older history left, the search ends without flagging a failure.
            if (!viewModel.hasOlder.value) return
            // The failure flag is set only when the page load itself reports failure.
            if (!viewModel.loadHistoryPage()) {
                questionFailed.value = true
                return
            }
            if (
                !locating.value ||
                viewModel.questionContextRevision != locateContextRevision ||
                CodexInterruptStore.generation != locateGeneration
            ) {
                return
            }
            range = viewModel.blocks.value.firstOrNull()?.historyRange
            withTimeout(15_000L) { loadUpward(range, currentPaper) }
        }
    } catch (_: TimeoutCancellationException) {
        questionFailed.value = true
    } finally {
        if (locateNonce.value == nonce) locating.value = false
    }
}

/**
 * Waits until the paper shows the history loaded up to [range]: its first ranged block starts at
 * or before the range's start. A null range (nothing ranged loaded) has nothing to wait for.
 */
private suspend fun loadUpward(range: IntRange?, currentPaper: State<List<CodexBlock>>) {
    if (range == null) return
    // For example, with range 20..39 and the first ranged block starting at 50, this keeps waiting
    // until a block starting at 20 or earlier appears.
    snapshotFlow { currentPaper.value.firstNotNullOfOrNull { it.historyRange?.first } }
        .first { it != null && it <= range.first }
}
