/*
 * Shows a session's paper rows in a lazy list and keeps the scroll position tied to a reading
 * position stored per scope. DshPaperView builds the scope from the draft scope and keys the body
 * by it. DshPaperBody keeps its flags in remembered MutableStates and starts three snapshotFlow
 * collectors: scroll ownership drives beginReading and settleReading, layout changes ask for
 * tail-growth moves, and anchor changes go to RetainAnchorCollector. Every programmatic scroll
 * goes through navigate, which cancels the previous move's job, waits for a full layout and then
 * scrolls. retain writes the current anchor to the policy and the policy's checkpoint to the
 * store.
 */
package com.belmevo.app.ui.dsh

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.belmevo.app.ui.chat.ManagedAgentPromptRow
import com.belmevo.app.ui.chat.ManagedAgentStickyPrompts
import com.belmevo.app.ui.chat.QuanemexStickyPromptState
import com.belmevo.app.ui.chat.PaperScrollOwnership
import com.belmevo.app.ui.chat.preservePaperViewport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun DshPaperView(store: DshStore, state: DshState, paper: List<DshPaperRow>, modifier: Modifier = Modifier, stickyPrompt: QuanemexStickyPromptState? = null) {
    // scope is null when there is no draft scope or its session is null or blank, and then nothing
    // is saved to the store.
    val scope = state.draftScope?.let { draftScope ->
        draftScope.session?.takeIf { it.isNotBlank() }?.let {
            DshPaperScope(draftScope.account, draftScope.device, draftScope.ownerEpoch, it)
        }
    }
    // A different reading target gets its own viewport state.
    key(scope) {
        DshPaperBody(store, state, paper, scope, modifier, stickyPrompt)
    }
}

@Composable
private fun DshPaperBody(store: DshStore, state: DshState, paper: List<DshPaperRow>, scope: DshPaperScope?, modifier: Modifier, stickyPrompt: QuanemexStickyPromptState?) {
    val list = rememberLazyListState()
    // Seeded once per keyed body from the stored reading position, so a new scope rebuilds the
    // policy from the store.
    val policy = remember { DshViewportPolicy(scope?.let(store::readingPosition)) }
    val followingState = remember { mutableStateOf(policy.followLatest) }
    var following by followingState
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    val navigatingState = remember { mutableStateOf(false) }
    val navigating by navigatingState
    val manualScrollState = remember { mutableStateOf(false) }
    var manualScroll by manualScrollState
    val navigationJobState = remember { mutableStateOf<Job?>(null) }
    val ui = rememberCoroutineScope()
    // Uses the same "paper:" prefix as the item keys below, so anchor keys and list keys compare
    // equal; a row with id 42 becomes "paper:42".
    val visibleKeys = remember(paper) { paper.map { "paper:${it.id}" } }
    // The collectors below are started once per list, so they read keys and rendered rows through
    // these states to see the latest values.
    val keysState = rememberUpdatedState(visibleKeys)
    // Holds only row keys, so the header and footer items can never become a reading anchor.
    val renderedKeys = remember(visibleKeys) { visibleKeys.toSet() }
    val renderedState = rememberUpdatedState(renderedKeys)
    val rendered by renderedState
    // At a density of 2.0 this is 192 px.
    val nearEdge = with(LocalDensity.current) { 96.dp.roundToPx() }

    fun navigate(move: DshViewportMove?) =
        navigate(ui, navigationJobState, policy, list, keysState, navigatingState, scope, renderedState, store, move)

    fun beginReading() = beginReading(policy, navigationJobState, manualScrollState, followingState, scope, list, renderedState, store)

    fun settleReading() =
        settleReading(policy, list, nearEdge, manualScrollState, followingState, scope, renderedState, store, ui, navigationJobState, keysState, navigatingState)

    // beginReading and settleReading are passed as callbacks, and gesture.value is read below to
    // tell whether the current scroll is owned.
    val gesture = PaperScrollOwnership(list, ::beginReading) { settleReading() }
    // Each new paper list asks the policy for a move for the new keys, then copies its follow flag
    // into the UI.
    LaunchedEffect(paper) {
        navigate(policy.content(visibleKeys))
        following = policy.followLatest
    }
    LaunchedEffect(list) {
        // While a programmatic move runs, its own scrolling is ignored so it is not mistaken for
        // reading. manualScroll ensures one gesture starts reading only once, and reading settles
        // once scrolling stops.
        snapshotFlow { Triple(list.isScrollInProgress, navigating, gesture.value) }.collect { (scrolling, moving, owned) ->
            if (moving) return@collect
            if (scrolling && owned && !manualScroll) beginReading() else if (!scrolling && manualScroll) settleReading()
        }
    }
    LaunchedEffect(list) {
        // The list changes when the viewport end, the last visible row or its size, or the item
        // count changes, which is how growth at the tail is noticed.
        snapshotFlow {
            val layout = list.layoutInfo
            val last = layout.visibleItemsInfo.lastOrNull()
            listOf(layout.viewportEndOffset, last?.index ?: -1, last?.size ?: 0, layout.totalItemsCount)
        }.collect {
            // Tail growth is ignored while the user is reading or a move is already running.
            if (!manualScroll && !navigating) navigate(policy.tailGrowth())
        }
    }
    // Each change of the first visible row anchor is passed to RetainAnchorCollector.
    LaunchedEffect(list) { snapshotFlow { list.anchor(rendered) }.collect(RetainAnchorCollector(policy, scope, list, renderedState, store)) }
    // Its dispose result runs when the scope changes or the body leaves composition.
    DisposableEffect(scope) { DshReadingDisposable(navigationJobState, policy, scope, list, renderedState, store) }
    if (stickyPrompt != null) {
        // Rows with one of the three user roles count as prompts. A "local:" id drops its last
        // segment, so "local:abc:3" becomes "local:abc".
        val promptRows = remember(paper) { paper.map { ManagedAgentPromptRow("paper:${it.id}", setOf("user", "user_message", "user_message_chunk").contains(it.role), it.text, if (it.id.startsWith("local:")) it.id.substringBeforeLast(':') else it.id) } }
        // A null scope gives the key "null".
        ManagedAgentStickyPrompts(stickyPrompt, scope.toString(), list, promptRows, state.hasMoreBefore, 1) { beginReading() }
    }
    Box(modifier = modifier.fillMaxWidth().preservePaperViewport(list, following), contentAlignment = Alignment.TopStart) {
        LazyColumn(modifier = Modifier.fillMaxSize(), state = list, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item(key = "dsh-history") {
                Column(modifier = Modifier) {
                    // The paging anchor is recorded before loading starts, and following and any
                    // pending move are dropped, so a move cannot override the anchor.
                    TextButton(
                        onClick = {
                            policy.beginPaging(list.anchor(rendered))
                            following = false
                            currentNavigationJob(navigationJobState)?.cancel()
                            retain(policy, scope, list, renderedState, store)
                            if (!state.hasMoreBefore) {
                                // When no older page is known, the same button refreshes the
                                // history.
                                store.history()
                            } else {
                                // loadOlder clears loading even if the read throws or is
                                // cancelled, so the button becomes usable again.
                                ui.launch { loadOlder(store, loadingState) }
                            }
                        },
                        enabled = state.online && state.sessionId.isNotBlank() && !loading,
                    ) {
                        // The loading label takes precedence over the earlier and refresh labels.
                        Text(
                            if (loading) copy("\u6b63\u5728\u8bfb\u53d6\u2026", "Loading\u2026")
                            else if (state.hasMoreBefore) copy("\u66f4\u65e9\u5386\u53f2", "Earlier history")
                            else copy("\u5237\u65b0\u5386\u53f2", "Refresh history")
                        )
                    }
                    if (!state.historyComplete) Text(copy("\u8f83\u65e9\u5386\u53f2\u6682\u4e0d\u53ef\u7528", "Earlier history is not available"))
                }
            }
            if (paper.isEmpty()) item(key = "dsh-empty") { Text("No messages yet") }
            // Row items sit one position after their paper index because the header item comes
            // first.
            items(paper.size, key = { "paper:${paper[it].id}" }) { index -> DshPaperRowItem(paper, store)(this, index) }
            item(key = "dsh-latest") { Text("Latest") }
        }
        // Only offered while not following and there is at least one row.
        if (!following && paper.isNotEmpty()) FilledTonalButton(onClick = {
            navigate(policy.jumpToLatest())
            following = true
            manualScroll = false
            retain(policy, scope, list, renderedState, store)
        }, modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp)) { Text("Jump to latest") }
    }
}

/**
 * Takes the first visible item whose key is a rendered row. The offset is negated to match
 * scrollToItem, so a row whose top is 30 px above the viewport gives scrollOffset 30.
 */
private fun LazyListState.anchor(rendered: Set<String>): DshReadAnchor? {
    val item = layoutInfo.visibleItemsInfo.firstOrNull { it.key in rendered } ?: return null
    return DshReadAnchor(item.key as String, -item.offset)
}

/**
 * Returns false when nothing is visible; otherwise the last item's bottom edge is offset plus
 * size.
 */
private fun LazyListState.nearLatest(nearEdge: Int): Boolean {
    val layout = layoutInfo
    val last = layout.visibleItemsInfo.lastOrNull() ?: return false
    return DshViewportPolicy.nearLatest(layout.totalItemsCount, last.index, last.offset + last.size, layout.viewportEndOffset, nearEdge)
}

/**
 * The policy is updated only when a row anchor is visible, and the store only when there is a
 * scope.
 */
internal fun retain(policy: DshViewportPolicy, scope: DshPaperScope?, list: LazyListState, rendered: State<Set<String>>, store: DshStore) {
    list.anchor(rendered.value)?.let(policy::observed)
    scope?.let { store.retainReading(it, policy.checkpoint()) }
}

internal fun currentNavigationJob(navigation: MutableState<Job?>): Job? = navigation.value
internal fun isManualScrolling(manualScroll: MutableState<Boolean>): Boolean = manualScroll.value
internal fun isNavigating(navigating: MutableState<Boolean>): Boolean = navigating.value
internal fun currentKeyList(keys: State<List<String>>): List<String> = keys.value

/** Runs one programmatic move of the paper, unless the user or a newer move owns the list. */
internal fun navigate(
    ui: CoroutineScope,
    navigation: MutableState<Job?>,
    policy: DshViewportPolicy,
    list: LazyListState,
    keys: State<List<String>>,
    navigating: MutableState<Boolean>,
    scope: DshPaperScope?,
    rendered: State<Set<String>>,
    store: DshStore,
    move: DshViewportMove?,
) {
    // A null move leaves any running move untouched.
    if (move == null) return
    // A newer move replaces an older one, so only the latest request can scroll.
    navigation.value?.cancel()
    navigation.value = ui.launch {
        // Waits until the list has laid out the header, the footer and every current row, so an
        // index means the current rows; after 2 s with no such layout the move is dropped.
        val painted = withTimeoutOrNull(2_000L) { awaitPainted(list, keys) } ?: false
        // Ownership is checked again because the policy may have moved on while waiting for
        // layout.
        if (!painted || !policy.owns(move)) return@launch
        val explicitLatest = move is DshViewportMove.Latest && move.explicit
        // Moves that are not an explicit jump to latest give way to any scroll in progress,
        // including a fling.
        if (!explicitLatest && list.isScrollInProgress) return@launch
        navigating.value = true
        try {
            // stopScroll suspends, so ownership is checked again right after it.
            if (explicitLatest) list.stopScroll(MutatePriority.PreventUserInput)
            if (!policy.owns(move)) return@launch
            // The last item is the "dsh-latest" footer, and coerceAtLeast keeps an empty list at
            // index 0.
            when (move) {
                is DshViewportMove.Latest -> list.scrollToItem((list.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
                is DshViewportMove.Anchor -> {
                    // If the anchor row is gone the move ends without scrolling and without
                    // calling didMove.
                    val index = currentKeyList(keys).indexOf(move.anchor.key)
                    if (index < 0) return@launch
                    // The index is shifted by one for the header, so the key at position 3 is
                    // scrolled to list item 4.
                    list.scrollToItem(index + 1, move.anchor.scrollOffset)
                }
            }
            // Marked done only after a scroll has actually happened.
            policy.didMove(move)
            retain(policy, scope, list, rendered, store)
        } finally {
            // Cleared even on cancel or timeout; otherwise both collectors above would keep
            // skipping their work.
            navigating.value = false
        }
    }
}

/** A user scroll cancels any pending programmatic move and stops following the latest row. */
internal fun beginReading(
    policy: DshViewportPolicy,
    navigation: MutableState<Job?>,
    manualScroll: MutableState<Boolean>,
    following: MutableState<Boolean>,
    scope: DshPaperScope?,
    list: LazyListState,
    rendered: State<Set<String>>,
    store: DshStore,
) {
    // The pending move is cancelled before the policy changes, so a queued move cannot land on top
    // of the user's scroll.
    currentNavigationJob(navigation)?.cancel()
    policy.beginUserScroll()
    manualScroll.value = true
    following.value = false
    retain(policy, scope, list, rendered, store)
}

/**
 * When a gesture ends, tells the policy whether the list rests near the latest row, copies the
 * resulting follow flag into the UI, saves the position, then asks for a tail-growth move.
 */
internal fun settleReading(
    policy: DshViewportPolicy,
    list: LazyListState,
    nearEdge: Int,
    manualScroll: MutableState<Boolean>,
    following: MutableState<Boolean>,
    scope: DshPaperScope?,
    rendered: State<Set<String>>,
    store: DshStore,
    ui: CoroutineScope,
    navigation: MutableState<Job?>,
    keys: State<List<String>>,
    navigating: MutableState<Boolean>,
) {
    policy.settleUserScroll(list.nearLatest(nearEdge))
    manualScroll.value = false
    following.value = policy.followLatest
    retain(policy, scope, list, rendered, store)
    // If tailGrowth returns null, navigate does nothing.
    navigate(ui, navigation, policy, list, keys, navigating, scope, rendered, store, policy.tailGrowth())
}
