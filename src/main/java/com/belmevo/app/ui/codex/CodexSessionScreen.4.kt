package com.belmevo.app.ui.codex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ChatPaperScale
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
