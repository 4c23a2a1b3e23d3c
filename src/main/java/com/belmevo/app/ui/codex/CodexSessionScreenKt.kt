package com.belmevo.app.ui.codex

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val observer = LifecycleEventObserver { source, event -> codexSessionBodyContentLambda65Lambda64Lambda62(model, source, event) }
    owner.lifecycle.addObserver(observer)
    // Without removal, the observer stays attached to the owner's lifecycle after the effect
    // leaves and keeps calling into the model.
    return disposableEffectScope.onDispose { owner.lifecycle.removeObserver(observer) }
}

internal fun codexSessionBodyContentLambda65Lambda64Lambda62(model: CodexSessionViewModel, owner: LifecycleOwner, event: Lifecycle.Event) {
    // Only resume and pause are forwarded; every other lifecycle event is ignored.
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

/**
 * Finds the question being read: the last visible indexed item at or above the viewport centre,
 * else the index before the first visible indexed item. With nothing laid out, the last user block.
 */
internal fun codexSessionBodyContentLambda91Lambda90(listState: LazyListState, blocks: List<CodexBlock>, blocksState: State<List<CodexBlock>>, indexByItemKey: Map<Any, Int>, userScrolledState: State<Boolean>): String? {
    val info = listState.layoutInfo
    // Midpoint of the viewport in layout offsets: a start of 0 and an end of 1000 give 500.
    val viewportCentre = (info.viewportStartOffset + info.viewportEndOffset) / 2
    val visible = info.visibleItemsInfo
    // Nothing is laid out, so there is no position to measure; it falls back to the last user
    // block, or null when there is none.
    if (visible.isEmpty()) return codexSessionBodyContentLambda23(blocksState).lastOrNull { it.kind == CodexBlockKind.User }?.id
    // Takes the lowest item on screen whose top edge is at or above the centre, skipping items
    // with no entry in indexByItemKey.
    val pivot = visible.lastOrNull { item -> item.offset <= viewportCentre && indexByItemKey.containsKey(item.key) }
    val pivotIndex = pivot?.let { item -> indexByItemKey[item.key] }
        ?: (visible.firstNotNullOfOrNull { item -> indexByItemKey[item.key] }?.minus(1) ?: -1)
    return CodexTranscriptSyncPolicy.readingQuestionId(
        blocks,
        pivotIndex,
        codexSessionBodyContentLambda47(userScrolledState)
    )
}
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
    // Parses ids of the form "e<number>": "e12" gives 12, while a null block, an id not starting
    // with "e", or "e" followed by a non-number gives null and is located right away.
    val targetId = block?.id?.takeIf { it.startsWith("e") }?.drop(1)?.toIntOrNull()
    if (targetId != null && targetId < model.historyStartIndex) scope.launch {
        // Loads older pages until the target index falls inside the loaded history or
        // loadOlderHistory returns false; the block is located either way once the loop ends.
        while (targetId < model.historyStartIndex && model.loadHistoryPage()) Unit
        codexSessionBodyContentLambda255Lambda108Lambda107Lambda106Locate(block, model, locatedBlockId, translationRevision, historyHasMore, locateRequestTick)
    } else codexSessionBodyContentLambda255Lambda108Lambda107Lambda106Locate(block, model, locatedBlockId, translationRevision, historyHasMore, locateRequestTick)
    return Unit
}

/** Records [block] as located together with the current history start, and bumps the locate request counter. */
internal fun codexSessionBodyContentLambda255Lambda108Lambda107Lambda106Locate(block: CodexBlock?, model: CodexSessionViewModel, locatedBlockId: MutableState<CodexBlock?>, translationRevision: MutableState<Int>, historyHasMore: MutableState<Boolean>, locateRequestTick: MutableState<Int>) {
    codexSessionBodyContentLambda74(locatedBlockId, block)
    codexSessionBodyContentLambda77(translationRevision, model.historyStartIndex)
    codexSessionBodyContentLambda71(historyHasMore, true)
    // The counter changes on every call, so locating the same block twice still produces a new
    // state value.
    codexSessionBodyContentLambda68(locateRequestTick, codexSessionBodyContentLambda67(locateRequestTick) + 1)
}
