// Left out of the build (listed in build/pending.txt): three screen pieces of a second design of
// the Codex session screen. They rest on composables and state holders that exist nowhere in the
// project (AgentComposeBar, CodexChatPaperContent, CodexSessionUiState, CodexModelChipState,
// CodexQueueState, CodexModelPicker, CodexTranscriptPaper with its scroll helpers, and the
// generated CodexSessionBodyContent lambdas). The built session screen is CodexSessionBodyContent
// with CodexComposer and CodexBody.
package com.belmevo.app.ui.codex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.cc.AgentComposeBar
import com.belmevo.app.ui.cc.AgentQuoteChip
import com.belmevo.app.ui.cc.LiveSyncInterruptedRow
import com.belmevo.app.ui.chat.AgentComposerSessionCardPolicy
import com.belmevo.app.ui.chat.ChatPaperScale
import com.belmevo.app.ui.chat.PaperHistoryLoader
import com.belmevo.app.ui.chat.PaperReadingSurface
import com.belmevo.app.ui.chat.PaperScrollOwnership
import com.belmevo.app.ui.chat.paperComposerCover
import com.belmevo.app.ui.session.NewSessionConfigCard
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// Transcript area of the Codex session, laid out above the floating composer.
@Composable
fun ColumnScope.CodexSessionTranscriptSection(
    messages: List<*>,
    model: CodexSessionViewModel,
    isActiveState: State<Boolean>,
    listState: LazyListState,
    userScrollingState: MutableState<*>,
    scrollSignalState: State<Int?>,
    lastMessageCountState: MutableState<*>,
    lastMessageKeyState: MutableState<*>,
    pendingScrollIndexState: MutableState<Int?>,
    initialScrollDoneState: MutableState<*>,
    isLoadingState: State<Boolean>,
    doneMessagesState: State<List<*>>,
    sessionIdState: State<String?>,
    workingDirectory: String,
    onStartNewSession: () -> Unit,
    transcriptNoticeState: State<String?>,
    editRequestState: MutableState<*>,
    quickReplyTextState: MutableState<String?>,
    streamingState: State<*>,
    confirmationState: State<*>,
    isSendingState: State<*>,
    sessionTitle: String,
    selectedTextState: MutableState<*>,
    pendingRunCountState: State<*>,
    timeZoneState: State<*>
) {
    // Checked before the draft card, so a loading session shows the spinner rather than the config
    // card. The spinner appears only while nothing is finished; once messages exist, loading keeps
    // the transcript on screen.
    if (isLoadingState.value && doneMessagesState.value.isEmpty()) {
        // Still loading and nothing to show yet
        Box(
            Modifier.weight(1.0f).fillMaxWidth().padding(bottom = paperComposerCover()),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = QuanemexColors.accent)
        }
    } else if (shouldShowNewSessionDraftCard(sessionIdState.value, doneMessagesState.value.isEmpty())) {
        // Fresh session: let the user configure it before starting
        Box(
            Modifier.weight(1.0f).fillMaxWidth().padding(bottom = paperComposerCover()),
            contentAlignment = Alignment.Center
        ) {
            NewSessionConfigCard(
                "codex",
                workingDirectory,
                model.engineModels,
                model.newSessionConfig,
                { onStartNewSession() }
            )
        }
    } else if (doneMessagesState.value.isEmpty()) {
        // Empty transcript: show the notice (or the default text), tappable
        Box(
            Modifier.weight(1.0f).fillMaxWidth().padding(horizontal = 32.dp).padding(bottom = paperComposerCover()),
            contentAlignment = Alignment.Center
        ) {
            // A null notice falls back to the default empty-transcript text. The notice stays
            // tappable either way.
            Text(
                text = transcriptNoticeState.value ?: L10n.codexTranscriptEmpty,
                fontSize = 13.sp,
                color = QuanemexColors.textTertiary,
                textAlign = TextAlign.Center,
                modifier = Modifier.clickable { onTranscriptNoticeClick(model) }
            )
        }
    } else {
        // The auto-scroll effect is not keyed on the message list. Reading the list through this
        // state gives it the newest list without restarting on every message.
        val latestMessages = rememberUpdatedState(messages)
        // Per-session scroll bookkeeping, reset whenever the session changes
        val restoreAnchorState = remember(sessionIdState.value) { mutableStateOf<Any?>(null) }
        val scrollGenerationState = remember(sessionIdState.value) { mutableStateOf(0) }
        // A new session starts out following the newest message until scroll ownership turns that
        // off.
        val followLatestState = remember(sessionIdState.value) { mutableStateOf(true) }
        // Re-syncs whenever following is toggled or the screen becomes active or inactive.
        LaunchedEffect(followLatestState.value, isActiveState.value) {
            syncFollowLatest(model, followLatestState, isActiveState)
        }
        // The first callback runs when the paper claims the scroll. The second reports each
        // ownership change and can toggle following.
        PaperScrollOwnership(
            listState,
            { onPaperScrollClaimed(model, userScrollingState, scrollGenerationState, followLatestState) },
            { owned: Boolean -> onPaperScrollOwnershipChanged(model, followLatestState, owned) }
        )
        // Runs once per new signal value; an unchanged value does not scroll again.
        LaunchedEffect(scrollSignalState.value) {
            scrollToSignal(listState, scrollSignalState, userScrollingState, followLatestState)
        }
        // The scroll generation is a key, so bumping it reruns auto-scroll even when the pending
        // index and session are unchanged.
        LaunchedEffect(pendingScrollIndexState.value, sessionIdState.value, scrollGenerationState.value) {
            autoScrollTranscript(
                model,
                listState,
                userScrollingState,
                restoreAnchorState,
                lastMessageCountState,
                lastMessageKeyState,
                pendingScrollIndexState,
                followLatestState,
                latestMessages,
                initialScrollDoneState
            )
        }
        // These callbacks are remembered without keys, so the transcript receives the same
        // instances on every recomposition.
        val onOpenLink: (String) -> Unit = remember { { value: String -> openTranscriptLink(model, value) } }
        val onOpenFile: (String) -> Unit = remember { { value: String -> openTranscriptFile(model, value) } }
        val onRetryMessage: (String) -> Unit = remember { { value: String -> retryTranscriptMessage(model, value) } }
        val onApproveRequest: (String) -> Unit = remember { { value: String -> approveTranscriptRequest(model, value) } }
        val onDeclineRequest: (String) -> Unit = remember { { value: String -> declineTranscriptRequest(model, value) } }
        val onEditRequest: (String, String) -> Unit = remember {
            { id: String, text: String -> requestMessageEdit(editRequestState, id, text) }
        }
        val onLoadOlder: () -> Unit = remember { { loadOlderTranscript(model) } }
        val onQuickReply: (String) -> Unit = remember { { text: String -> showQuickReply(quickReplyTextState, text) } }
        val onFork: (String) -> Unit = remember { { id: String -> forkFromMessage(model, id) } }
        // Keyed on the model, so a different model instance gets a new resolver.
        val resolveMedia = remember<suspend (String, String) -> String?>(model) {
            { source: String, mimeType: String -> resolveTranscriptMedia(model, source, mimeType) }
        }
        // Weight 1 gives the transcript all the column height the other children leave.
        ChatPaperScale(Modifier.weight(1.0f).fillMaxWidth()) {
            CodexTranscriptPaper(
                listState,
                followLatestState,
                messages,
                model,
                streamingState,
                confirmationState,
                userScrollingState,
                scrollGenerationState,
                onOpenLink,
                onOpenFile,
                onRetryMessage,
                onApproveRequest,
                onDeclineRequest,
                onEditRequest,
                onLoadOlder,
                onQuickReply,
                onFork,
                resolveMedia,
                isSendingState,
                sessionTitle,
                selectedTextState,
                pendingRunCountState,
                pendingScrollIndexState,
                sessionIdState,
                restoreAnchorState,
                transcriptNoticeState,
                timeZoneState,
                isActiveState
            )
        }
    }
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

// Composer area of the Codex session screen: quote chip, banners, persistent work row,
// goal bar and the compose bar itself.
@Composable
internal fun ColumnScope.CodexFloatingComposerContent(
    model: CodexSessionViewModel,
    status: CodexTurnWorkStatus,
    folder: String,
    draftState: MutableState<String>,
    draftSelectionState: MutableState<String>,
    workspaceLabel: String,
    onOpenFiles: () -> Unit,
    folderLabel: String,
    onOpenFolder: () -> Unit,
    chatItemsState: State<*>,
    uiState: State<CodexSessionUiState>,
    chatScrollState: State<*>,
    chatQuoteState: State<*>,
    chatFooterState: State<*>,
    blocksState: State<List<CodexBlock>>,
    historyLoadingState: State<Boolean>,
    syncState: State<CodexSyncState>,
    pendingNoticeState: State<String?>,
    noticeTextState: State<String?>,
    canRetryNoticeState: State<Boolean>,
    goalDraftState: MutableState<CodexGoalEditDraft?>,
    sessionIdState: State<String>,
    fallbackSessionId: String,
    draftCustomModelState: State<String?>,
    modelChipState: State<CodexModelChipState>,
    isSendingState: State<Boolean>,
    isUploadingState: State<Boolean>,
    hasAttachmentsState: State<Boolean>,
    modelPickerVisibleState: MutableState<Boolean>,
) {
    ChatPaperScale {
        CodexChatPaperContent(chatItemsState, model, uiState, chatScrollState, chatQuoteState, chatFooterState)
    }
    val quotedText = model.quotedText.collectAsState().value
    quotedText?.let { quote ->
        val onDismissQuote = remember(model) { { dismissQuote(model) } }
        AgentQuoteChip(
            quote,
            Color(0xFF005F87),
            Color(0xFF777B82),
            onDismissQuote,
            Modifier.padding(bottom = 4.dp),
        )
    }
    val canInterruptCurrentTurn = uiState.value.canInterruptCurrentTurn
    // Banners only show while no blocks are loaded yet; the interrupted banner wins over the sync banner.
    val showsInterruptedBanner = blocksState.value.isEmpty() && !historyLoadingState.value &&
        codexShowsInterruptedBanner(syncState.value)
    val showsSyncBanner = blocksState.value.isEmpty() && !historyLoadingState.value &&
        !showsInterruptedBanner && codexShowsSyncBanner(syncState.value, status.visible)
    // The notice strip stays hidden while a pending notice exists. The policy also sees whether
    // any block currently shows a delivery status card.
    val showsNoticeStrip = pendingNoticeState.value == null &&
        !noticeTextState.value.isNullOrBlank() &&
        CodexComposerNoticePolicy.shouldShowStrip(
            noticeTextState.value,
            blocksState.value.any { it.deliveryStatus?.showsStatusCard == true },
        )
    // The background column is emitted only when at least one row will show, so it takes no space
    // otherwise.
    if (showsSyncBanner || showsInterruptedBanner || showsNoticeStrip) {
        Column(
            modifier = Modifier.fillMaxWidth().background(QuanemexColors.background),
        ) {
            if (showsInterruptedBanner) {
                val onReconnect = remember(model) { model::reconnectLive }
                LiveSyncInterruptedRow(onReconnect)
            }
            if (showsSyncBanner) {
                CodexBannerRow(L10n.codexSyncing, QuanemexColors.textTertiary)
            }
            if (showsNoticeStrip) {
                // The strip is only shown when the notice text is non-blank, so the text is
                // non-null inside this branch.
                val noticeText = noticeTextState.value!!
                val textColor = QuanemexColors.textPrimary
                // A null retry callback is passed when the notice cannot be retried. Otherwise the
                // callback is remembered per model so it stays stable across recompositions.
                val onRetry = if (canRetryNoticeState.value) {
                    remember(model) { model::retryNotice }
                } else {
                    null
                }
                CodexBannerRow(noticeText, textColor, onRetry)
            }
        }
    }
    CodexPersistentWorkRow(status)
    val threadGoal = model.threadGoal
    val onEditGoal = remember { { draft: CodexGoalEditDraft -> editGoalDraft(goalDraftState, draft) } }
    CodexThreadGoalBar(threadGoal, onEditGoal)
    // A blank live session id falls back to the given id. The compose bar and the ring
    // conversation are both keyed on this same resolved id.
    val composerSessionId = sessionIdState.value.ifBlank { fallbackSessionId }
    val conversation = model.ringConversation(sessionIdState.value.ifBlank { fallbackSessionId })
    val codexComposePlaceholder = L10n.codexComposePlaceholder
    val codexCommands = L10n.codexCommands
    // A local new-session draft takes its chip label from the new-session config and the draft
    // custom model. An existing session uses the chip state's label.
    val modelChipLabel = if (isLocalNewSessionDraft(sessionIdState.value)) {
        ModelChipPolicy.codexDraft(
            model.newSessionConfig.codexModel(),
            model.newSessionConfig.codexEffort(),
            model.newSessionConfig.codexServiceTier(),
            draftCustomModelState.value,
            L10n.modelChipDefault,
            L10n.isZh,
        )
    } else {
        modelChipState.value.chipLabel()
    }
    // Sending is disabled while the model chip state blocks send, for example during a model
    // change.
    val canSend = !modelChipState.value.blocksSend
    val changing = modelChipState.value.changing
    val codexSend = L10n.codexSend
    // The compose bar's working flag reuses status.visible, the same flag that gates the sync
    // banner.
    val working = status.visible
    val isSending = isSendingState.value
    val isUploading = isUploadingState.value
    val observing = uiState.value.observing
    val hasAttachments = hasAttachmentsState.value
    val draftRestores = model.draftRestores
    val restoreRequests = model.restoreRequests
    val deliveredDrafts = model.deliveredDrafts
    val displayFolder = AgentComposerSessionCardPolicy.displayFolder(folder)
    // Keyed on the draft states and the model so the submit callback is rebuilt if any of them is
    // replaced.
    val onSubmitText = remember(draftState, draftSelectionState, model) {
        { text: String -> submitComposerText(model, draftState, draftSelectionState, text) }
    }
    val onClearDraft = remember(draftState) { { clearComposerDraft(draftState) } }
    val onModelChipClick = remember(model) { { openModelPicker(model, modelPickerVisibleState) } }
    val onStop = remember(model) { { stopComposerTurn(model) } }
    val onResume = remember(model) { { resumeComposerTurn(model) } }
    val onCommand = remember(model) { { command: String -> runComposerCommand(model, command) } }
    // The explicit suspend function type lets the remembered lambda be typed as suspending for the
    // upload call.
    val onUploadAttachment: suspend (String, ByteArray, String) -> Unit = remember(model) {
        { name, bytes, mimeType -> model.uploadAttachment(name, bytes, mimeType) }
    }
    AgentComposeBar(
        "codex",
        composerSessionId,
        folder,
        codexComposePlaceholder,
        codexCommands,
        codexSend,
        onSubmitText,
        onClearDraft,
        modelChipLabel,
        onModelChipClick,
        canSend,
        changing,
        working,
        isSending,
        canInterruptCurrentTurn,
        isUploading,
        observing,
        onStop,
        onResume,
        hasAttachments,
        onCommand,
        draftRestores,
        restoreRequests,
        deliveredDrafts,
        workspaceLabel,
        onOpenFiles,
        folderLabel,
        displayFolder,
        onOpenFolder,
        onUploadAttachment,
        ringConversation = conversation,
    )
}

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

