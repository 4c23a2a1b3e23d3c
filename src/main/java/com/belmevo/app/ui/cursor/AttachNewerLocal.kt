/*
 * Reads up to 500 locally stored frames past a detached window and appends blocks whose ids it
 * lacks. It then joins the live stream once the new end reaches the live oldest sequence, and
 * otherwise republishes.
 */
package com.belmevo.app.ui.cursor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Appends locally stored frames newer than the detached window and joins the live stream once it is reached. */
internal suspend fun attachNewerLocal(
    generation: Long,
    viewModel: CursorConnectionViewModel, target: String, detached: CursorDetachedWindow,
    account: String, liveOldest: Long?, gen: String?,
) {
    val local = withContext(Dispatchers.IO) {
        // Lower bound is the window's end minus one; no live oldest means no upper bound.
        viewModel.store.framesBetween(account, target, detached.end - 1L, liveOldest ?: Long.MAX_VALUE, 500, gen)

    }
    // The IO read suspends, so a changed generation, target or window object discards its result.
    if (generation != viewModel.streamGeneration || target != viewModel.executionTargetId() ||
        viewModel._detachedWindow.value !== detached
    ) {
        return
    }
    if (local.isNullOrEmpty()) {
        viewModel.reanchorToLatest()
        return
    }
    val displayed = viewModel.streamStates[target] ?: return
    val newer = CursorProtectedEvent.prependOlderHistory(
        CursorSessionState(displayed.session), viewModel.openStored(local, target), false,
    )
    val remote = detached.blocks.mapTo(mutableSetOf()) { it.id }
    val blocks = newer.transcript.filter { it.id !in remote }
    val end = local.last().sequence + 1L
    viewModel._detachedWindow.value = detached.copy(
        blocks = detached.blocks + blocks, end = end,
        sequences = detached.sequences + newer.blockSequences.filterKeys { it !in remote },
    )
    val liveFloor = viewModel.streamStates[target]?.oldestSequence ?: end
    // For example, end 120 with live oldest 118 joins; with 130 it only publishes.
    if (end >= liveFloor) viewModel.joinDetachedWindow(target) else viewModel.publishStreams()
}
