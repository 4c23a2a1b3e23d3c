/*
 * Connects a Codex session view model to a Compose list. Lifecycle resume and pause events are
 * forwarded to the model. Locating a block first pages older history in a coroutine when the
 * block's "e<index>" id lies before the loaded start, then records the result in shared
 * MutableState counters. List items show either a subagent row, a block with a goal footnote, or
 * the plain block. An "older" slot leads the list and picks between a manual refresh and a loader
 * retry. The remaining helpers forward window requests and resets to the model and the history
 * loader.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.belmevo.app.ui.cc.CCPaperWindowRequest
import com.belmevo.app.ui.chat.PaperHistoryLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each getter below returns the wrapped state's current value, and each setter replaces it, so the
 * callers read and write shared state through these helpers only.
 */
private fun codexSessionBodyContentLambda12(state: MutableState<Boolean>): Boolean = state.value
private fun codexSessionBodyContentLambda13(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun codexSessionBodyContentLambda18(state: MutableState<CodexGoalEditDraft>): CodexGoalEditDraft = state.value

private fun codexSessionBodyContentLambda44(state: MutableState<CodexSubagentActivity>): CodexSubagentActivity = state.value
private fun codexSessionBodyContentLambda53(state: MutableState<String>): String = state.value
private fun codexSessionBodyContentLambda56(state: MutableState<Pair<String, String>>): Pair<String, String> = state.value

/**
 * Registers a lifecycle observer that forwards foreground and background changes to [model],
 * and removes it again when the effect is disposed.
 */
internal fun codexSessionBodyContentLambda65Lambda64(owner: LifecycleOwner, model: CodexSessionViewModel, disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
    // The observer holds [model], so events reach the same view model instance for as long as the
    // observer stays registered.
    val observer = LifecycleEventObserver { source, event -> codexSessionBodyContentLambda65Lambda64Lambda62(model, source, event) }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops a discarded composition from still receiving
    // lifecycle events and calling into the model.
    return disposableEffectScope.onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * Only ON_RESUME and ON_PAUSE act; ON_START, ON_STOP, ON_DESTROY and the rest fall through to
 * Unit.
 */
internal fun codexSessionBodyContentLambda65Lambda64Lambda62(model: CodexSessionViewModel, owner: LifecycleOwner, event: Lifecycle.Event) {
    when (event) {
        Lifecycle.Event.ON_RESUME -> model.onForeground()
        Lifecycle.Event.ON_PAUSE -> {
            // Release both clients before the model moves to the background.
            model.modelSettings.disconnected()
            model.threadGoal.disconnected()
            model.onBackground()
        }
        else -> Unit
    }
}

internal fun codexSessionBodyContentLambda67(state: MutableState<Int>): Int = state.value
private fun codexSessionBodyContentLambda68(state: MutableState<Int>, value: Int) { state.value = value }
internal fun codexSessionBodyContentLambda70(state: MutableState<Boolean>): Boolean = state.value
internal fun codexSessionBodyContentLambda71(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun codexSessionBodyContentLambda73(state: MutableState<CodexBlock?>): CodexBlock? = state.value
internal fun codexSessionBodyContentLambda76(state: MutableState<Int>): Int = state.value
private fun codexSessionBodyContentLambda77(state: MutableState<Int>, value: Int) { state.value = value }

private fun codexSessionBodyContentLambda95(state: MutableState<CodexBlock?>): CodexBlock? = state.value
private fun codexSessionBodyContentLambda98(state: MutableState<Boolean>): Boolean = state.value
internal fun codexSessionBodyContentLambda99(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun codexSessionBodyContentLambda101(state: MutableState<Boolean>): Boolean = state.value
private fun codexSessionBodyContentLambda102(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Locates [block]. Blocks with an "e<index>" id that lies before the loaded history are located after
 * older history has been loaded; all others are located right away.
 */
internal fun codexSessionBodyContentLambda255Lambda108Lambda107Lambda106(block: CodexBlock?, model: CodexSessionViewModel, scope: CoroutineScope, locatedBlockId: MutableState<CodexBlock?>, translationRevision: MutableState<Int>, historyHasMore: MutableState<Boolean>, locateRequestTick: MutableState<Int>): Unit {
    // Ids parse as "e" plus an integer: "e42" gives 42, while "e", "ex12", "m3" or a null block
    // give null, and those are located at once.
    val targetId = block?.id?.takeIf { it.startsWith("e") }?.drop(1)?.toIntOrNull()
    // With historyStartIndex 100 and target 42, older pages are loaded in a coroutine before
    // locating; a target at or after the start needs no loading.
    if (targetId != null && targetId < model.historyStartIndex) scope.launch {
        // The index test runs first, so no extra page is requested once the start reaches the
        // target. A false result from loadHistoryPage ends the loop, and the block is still
        // located even if its page never loaded.
        while (targetId < model.historyStartIndex && model.loadHistoryPage()) Unit
        codexSessionBodyContentLambda255Lambda108Lambda107Lambda106Locate(block, model, locatedBlockId, translationRevision, historyHasMore, locateRequestTick)
    } else codexSessionBodyContentLambda255Lambda108Lambda107Lambda106Locate(block, model, locatedBlockId, translationRevision, historyHasMore, locateRequestTick)
    return Unit
}

/** Records [block] as located together with the current history start, and bumps the locate request counter. */
internal fun codexSessionBodyContentLambda255Lambda108Lambda107Lambda106Locate(block: CodexBlock?, model: CodexSessionViewModel, locatedBlockId: MutableState<CodexBlock?>, translationRevision: MutableState<Int>, historyHasMore: MutableState<Boolean>, locateRequestTick: MutableState<Int>) {
    // All four writes happen together, so the located block, the saved history start, the
    // more-history flag and the tick stay in step.
    locatedBlockId.value = block
    codexSessionBodyContentLambda77(translationRevision, model.historyStartIndex)
    codexSessionBodyContentLambda71(historyHasMore, true)
    // The tick goes from, say, 3 to 4 on each call, so its value changes even when the same block
    // is located twice in a row.
    codexSessionBodyContentLambda68(locateRequestTick, codexSessionBodyContentLambda67(locateRequestTick) + 1)
}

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
    // Keyed on [model], the retry lambda stays the same across recompositions until the model
    // itself changes.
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
    // The goal is attached only to the block whose id equals goalSurfaceItemId; a null id or a
    // null goal gives no footnote.
    val achievedGoal = goalState.value?.takeIf { b.id == goalSurfaceItemId }
    // A subagent block shows only its row, never its content or a goal footnote, even if it is the
    // goal surface item.
    if (b.subagent != null) {
        val activity = b.subagent
        // Keyed on the block, the click handler writes that block's subagent into the shared
        // activity state.
        val openSubagentActivity = remember(b) {
            {
                subagentActivity.value = b.subagent
                Unit
            }
        }
        CodexSubagentRow(
            activity = activity,
            onOpen = openSubagentActivity,
        )
    } else if (achievedGoal != null) {
        // The footnote is stacked directly under the block's own content.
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
    // Takes the range start of the first block that has one: ranges null, 10..19, 20..29 give 10;
    // an empty list or no ranges give null.
    val tail = state.firstNotNullOfOrNull { it.historyRange?.first }
    model.noteLatestWindowPublished(tail)
}

/**
 * The older slot is emitted only when hasMoreHistory is true, and historyCursor must then be
 * non-null, or the !! below throws.
 */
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
        item(key = "codex-older") {
            // While local paging is pending, a tap asks the model for a manual refresh; otherwise
            // it retries the history loader.
            val loadOlder = remember(localPagingPending, model, historyLoader) {
                {
                    if (localPagingPending.value) {
                        model.manualRefresh()
                    } else {
                        historyLoader.retry()
                    }
                    Unit
                }
            }
            CodexOlderPageSlot(historyCursor!!, loadOlder)
        }
    }
    // Block ids serve as item keys, so they must be unique within [state]; LazyList rejects
    // duplicate keys.
    items(state, key = { it.id }) { b ->
        blockContent(b)
    }
    // A trailing 8dp spacer item with no key ends the list.
    item {
        Box(Modifier.height(8.dp))
    }
}

/**
 * Clears the pending flag, moves the load generation from n to n+1 and cancels the loader, in that
 * order.
 */
private inline fun resetWindowLoad(
    localPagingPending: MutableState<Boolean>,
    loadGeneration: MutableState<Int>,
    historyLoader: PaperHistoryLoader,
) {
    localPagingPending.value = false
    writeCounter(loadGeneration, readCounter(loadGeneration) + 1)
    historyLoader.cancel()
}

/**
 * Sets the acknowledged flag to true; nothing here clears it again.
 */
private inline fun markReanchorRequested(acknowledged: MutableState<Boolean>) {
    acknowledged.value = true
}

private fun CodexSessionViewModel.reanchor(): Boolean = reanchorToLatest()

private fun CodexSessionViewModel.canAttachOlder(): Boolean = canAttachOlderLocal

/**
 * Each request kind maps to one model call; UnloadHead passes its before bound and UnloadTail its
 * from bound.
 */
private fun CodexSessionViewModel.handleWindowRequest(request: CCPaperWindowRequest) {
    when (request) {
        CCPaperWindowRequest.AttachOlder -> attachOlderLocal()
        CCPaperWindowRequest.AttachNewer -> attachNewerLocal()
        is CCPaperWindowRequest.UnloadHead -> unloadWindowHead(request.before)
        is CCPaperWindowRequest.UnloadTail -> unloadWindowTail(request.from)
    }
}

/**
 * Passes start and end to the model unchanged.
 */
private fun CodexSessionViewModel.shrinkWindowTo(start: Int, end: Int) {
    shrinkWindow(start, end)
}
