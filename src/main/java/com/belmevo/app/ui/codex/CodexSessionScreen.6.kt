package com.belmevo.app.ui.codex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.cc.AgentComposeBar
import com.belmevo.app.ui.cc.AgentQuoteChip
import com.belmevo.app.ui.cc.LiveSyncInterruptedRow
import com.belmevo.app.ui.chat.AgentComposerSessionCardPolicy
import com.belmevo.app.ui.chat.ChatPaperScale
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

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
