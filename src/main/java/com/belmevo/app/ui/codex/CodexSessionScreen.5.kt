package com.belmevo.app.ui.codex

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belmevo.app.ui.chat.PaperHistoryLoader
import com.belmevo.app.ui.chat.PaperReadingSurface

/**
 * A null action is skipped, so callers can pass optional callbacks without checking them first.
 */
private inline fun runOptional(action: (() -> Unit)?) {
    action?.invoke()
}

private inline fun refreshFromModel(model: CodexSessionViewModel) {
    model.manualRefresh()
}

private inline fun readPaperHistoryLoader(state: MutableState<PaperHistoryLoader?>) =
    state.value

private inline fun readCounter(state: MutableState<Int>): Int =
    state.value

private inline fun writeCounter(state: MutableState<Int>, value: Int) {
    state.value = value
}

private inline fun readFlag(state: MutableState<Boolean>): Boolean =
    state.value

private inline fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Leaves the view unpinned in both the local flag and the model, so the two never disagree after a
 * reset.
 */
private inline fun resetScrollState(
    model: CodexSessionViewModel,
    followTail: MutableState<Boolean>,
    jumpTick: MutableState<Int>,
    pinned: MutableState<Boolean>,
) {
    `CodexSessionBodyContent$lambda$71`(followTail, false)
    // Bumping the counter gives each reset a new value, so 3 becomes 4. At Int.MAX_VALUE it wraps
    // to Int.MIN_VALUE, which still differs from the old value.
    writeCounter(jumpTick, readCounter(jumpTick) + 1)
    writeFlag(pinned, false)
    model.noteScrollPinnedToBottom(false)
}

// Counts as pinned only while the window is not detached.
private inline fun updatePinned(
    model: CodexSessionViewModel,
    pinned: MutableState<Boolean>,
    value: Boolean,
) {
    // A detached window always forces false, so true with a detached window stores false.
    writeFlag(pinned, value && !model.windowDetached.value)
}

private inline fun onRetrySend(model: CodexSessionViewModel, id: String) {
    model.retrySend(id)
}

private inline fun onDiscardFailed(model: CodexSessionViewModel, id: String) {
    model.discardFailedSend(id)
}

private inline fun onCheckDeliveryAgain(model: CodexSessionViewModel, id: String) {
    model.checkDeliveryAgain(id)
}

private inline fun onSteerQueued(model: CodexSessionViewModel, qid: String) {
    model.steerQueued(qid)
}

private inline fun onDeleteQueued(model: CodexSessionViewModel, qid: String) {
    model.deleteQueued(qid)
}

private inline fun onEditQueued(
    editingQueued: MutableState<Pair<String, String>?>,
    id: String,
    text: String,
) {
    // The id and the text are stored together as one pair.
    `CodexSessionBodyContent$lambda$57`(editingQueued, id to text)
}

private inline fun onCloseQueue(model: CodexSessionViewModel) {
    model.closeQueue()
}

private inline fun onPickPath(
    pendingAttachment: MutableState<String?>,
    path: String,
) {
    // An empty path is ignored, so any earlier pending attachment stays in place.
    if (path.isNotEmpty()) {
        `CodexSessionBodyContent$lambda$54`(pendingAttachment, path)
    }
}

private inline fun onStageQuote(model: CodexSessionViewModel, quoted: String) {
    model.stageQuote(quoted)
}

/**
 * Passes every state and callback straight through to the surface content. Reading the pinned flag
 * here means a change to it recomposes this call.
 */
@Composable
private fun CodexPaperReading(
    listState: LazyListState,
    pinnedToBottom: MutableState<Boolean>,
    collapsedPrefixIds: List<String>,
    model: CodexSessionViewModel,
    paperHistoryLoader: State<PaperHistoryLoader?>,
    paperWindowing: State<Boolean>,
    activeSessionId: MutableState<String?>,
    sessionSwitchLock: MutableState<Boolean>,
    onRetrySend: (String) -> Unit,
    onDiscardFailed: (String) -> Unit,
    onCheckDeliveryAgain: (String) -> Unit,
    onSteerQueued: (String) -> Unit,
    onDeleteQueued: (String) -> Unit,
    onEditQueued: (String, String) -> Unit,
    onCloseQueue: () -> Unit,
    onPickPath: (String) -> Unit,
    onStageQuote: (String) -> Unit,
    onReplyStruct: (String, String, String) -> Unit,
    queuedReachable: State<Boolean>,
    composerText: String,
    pendingImages: MutableState<List<PickedImage>>,
    pendingConverting: State<Boolean>,
    pendingAttachment: MutableState<String?>,
    queueState: State<CodexQueueState>,
    mode: MutableState<String>,
    modelPicker: State<CodexModelPicker>,
    modelVirtualizationInProgress: State<Boolean>,
    eventSeq: State<Long>,
) {
    // The surface receives the pinned-to-bottom flag alongside the list state.
    PaperReadingSurface(listState, readFlag(pinnedToBottom)) {
        `CodexSessionBodyContent$lambda$255$lambda$254$lambda$253$lambda$252`(
            listState,
            collapsedPrefixIds,
            model,
            paperHistoryLoader,
            paperWindowing,
            activeSessionId,
            sessionSwitchLock,
            pinnedToBottom,
            onRetrySend,
            onDiscardFailed,
            onCheckDeliveryAgain,
            onSteerQueued,
            onDeleteQueued,
            onEditQueued,
            onCloseQueue,
            onPickPath,
            onStageQuote,
            onReplyStruct,
            queuedReachable,
            composerText,
            pendingImages,
            pendingConverting,
            pendingAttachment,
            queueState,
            mode,
            modelPicker,
            modelVirtualizationInProgress,
            eventSeq,
        )
    }
}
