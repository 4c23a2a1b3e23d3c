package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.cc.CCPaperWindowRequest
import com.belmevo.app.ui.chat.PaperHistoryLoader

// Item builders for the codex block list and the older-page slot,
// plus small state and model helpers. The members below are declared elsewhere
// in this file and are used here:
//   fun setPendingFlag(state: MutableState<Boolean>, value: Boolean)
//   fun readCounter(state: MutableState<Int>): Int
//   fun writeCounter(state: MutableState<Int>, value: Int)
//   fun setAcknowledgedFlag(state: MutableState<Boolean>, value: Boolean)
//   @Composable fun CodexOlderPageSlot(cursor: String, onLoadMore: () -> Unit)
//   fun currentGoal(state: State<CodexThreadGoal?>): CodexThreadGoal?
//   fun isManualRefresh(state: State<Boolean>): Boolean
//   fun setSubagentActivity(state: MutableState<CodexSubagentActivity?>, activity: CodexSubagentActivity?)
@Composable
private fun codexRichBlockItem(
    model: CodexSessionViewModel,
    b: CodexBlock,
    onOpenCommand: (String) -> Unit,
    onOpenFileChanges: (String) -> Unit,
    onOpenDiffInbox: (String) -> Unit,
    onOpenTool: (String) -> Unit,
    onOpenPlan: (String) -> Unit,
    onOpenFilePath: (path: String, lineStart: Int) -> Unit,
    onLoadMore: () -> Unit,
    onHandleCcSheetLink: (String) -> Unit,
    onOpenLink: (String) -> Unit,
    progressContent: @Composable (CodexBlock) -> Unit,
) {
    // Remembered per model so CodexRichBlock gets the same retry lambda on every recomposition; a
    // new one is built only when the model changes.
    val retryImage = remember(model) { { itemId: String -> model.retryImage(itemId) } }
    CodexRichBlock(
        b = b,
        onOpenCommand = onOpenCommand,
        onOpenFileChanges = onOpenFileChanges,
        onOpenDiffInbox = onOpenDiffInbox,
        onOpenTool = onOpenTool,
        onOpenPlan = onOpenPlan,
        onOpenFilePath = onOpenFilePath,
        onLoadMore = onLoadMore,
        onHandleCcSheetLink = onHandleCcSheetLink,
        onOpenLink = onOpenLink,
        progressContent = progressContent,
        onRetryImage = retryImage,
    )
}

@Composable
private fun codexBlockWithGoal(
    b: CodexBlock,
    goalState: State<CodexThreadGoal?>,
    goalSurfaceItemId: String?,
    subagentActivity: MutableState<CodexSubagentActivity?>,
    content: @Composable (CodexBlock) -> Unit,
) {
    // Null unless a goal exists and this block is the goal surface item, so at most one block, the
    // one whose id matches, gets the footnote.
    val achievedGoal = currentGoal(goalState)?.takeIf { b.id == goalSurfaceItemId }
    // A subagent block shows only its row: the block content and the goal footnote are skipped
    // even when the id matches the goal surface item.
    if (b.subagent != null) {
        val activity = b.subagent
        val openSubagentActivity = remember(b) {
            {
                setSubagentActivity(subagentActivity, b.subagent)
                // The explicit Unit gives the lambda the () -> Unit type the row's onClick
                // expects.
                Unit
            }
        }
        CodexSubagentRow(
            subagent = activity,
            onClick = openSubagentActivity,
        )
    } else if (achievedGoal != null) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content(b)
            CodexGoalAchievedFootnote(goal = achievedGoal)
        }
    } else {
        content(b)
    }
}

private val CodexBlock.codexBlockKeyId: String get() = id

private val CodexBlock.codexBlockHistoryRangeKey: IntRange? get() = historyRange

/** Reports the start of the first block that carries a history range. */
private fun noteLatestWindow(model: CodexSessionViewModel, state: List<CodexBlock>) {
    // Scans in list order and takes the start of the first non-null range; if no block carries a
    // range, null is reported.
    val tail = state.firstNotNullOfOrNull { it.historyRange?.first }
    model.noteLatestWindowPublished(tail)
}

fun LazyListScope.codexSessionLazyContent(
    state: List<CodexBlock>,
    model: CodexSessionViewModel,
    hasMoreHistory: Boolean,
    historyCursor: String?,
    historyLoader: PaperHistoryLoader,
    localPagingPending: State<Boolean>,
    blockContent: @Composable (CodexBlock) -> Unit,
) {
    if (hasMoreHistory) {
        // Fixed key keeps the slot's state across recompositions; no block id may equal it.
        item(key = "codex-older") {
            val loadOlder = remember(localPagingPending, model, historyLoader) {
                {
                    // A pending local page switches the action to a manual refresh instead of
                    // retrying the history loader.
                    if (isManualRefresh(localPagingPending)) {
                        model.manualRefresh()
                    } else {
                        historyLoader.retry()
                    }
                    Unit
                }
            }
            // Callers must supply a non-null cursor whenever hasMoreHistory is true, or this
            // throws.
            CodexOlderPageSlot(cursor = historyCursor!!, onLoadMore = loadOlder)
        }
    }
    // Keys are block ids, so state must not hold two blocks with the same id or the lazy list
    // throws.
    items(state, key = { it.id }) { b ->
        blockContent(b)
    }
    item {
        Box(Modifier.height(8.dp))
    }
}

private inline fun resetWindowLoad(
    localPagingPending: MutableState<Boolean>,
    loadGeneration: MutableState<Int>,
    historyLoader: PaperHistoryLoader,
) {
    // Clears the pending flag, moves the generation up by one (3 becomes 4), then cancels the
    // loader.
    setPendingFlag(localPagingPending, false)
    writeCounter(loadGeneration, readCounter(loadGeneration) + 1)
    historyLoader.cancel()
}

private inline fun markReanchorRequested(acknowledged: MutableState<Boolean>) {
    setAcknowledgedFlag(acknowledged, true)
}

private fun CodexSessionViewModel.reanchor(): Boolean = reanchorToLatest()

private fun CodexSessionViewModel.canAttachOlder(): Boolean = canAttachOlderLocal

private fun CodexSessionViewModel.handleWindowRequest(request: CCPaperWindowRequest) {
    when (request) {
        CCPaperWindowRequest.AttachOlder -> attachOlderLocal()
        CCPaperWindowRequest.AttachNewer -> attachNewerLocal()
        is CCPaperWindowRequest.UnloadHead -> unloadWindowHead(before = request.before)
        is CCPaperWindowRequest.UnloadTail -> unloadWindowTail(from = request.from)
    }
}

private fun CodexSessionViewModel.shrinkWindowTo(start: Int, end: Int) {
    shrinkWindow(start, end)
}
