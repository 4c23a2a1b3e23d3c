package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.belmevo.app.ui.chat.FloatingComposerLayout
import com.belmevo.app.ui.chat.OccupyChatKeyboardOverlay
import com.belmevo.app.ui.chat.PushReadPaint
import com.belmevo.app.ui.components.AgentStickyUserBar
import com.belmevo.app.ui.session.ModelSwitchSheet
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@Composable
private fun CodexSessionBodyContent(
    resumeSessionId: String?,
    cwd: String,
    externalOpenIn: String? = null,
    sourceDeviceId: String? = null,
    viewModel: CodexSessionViewModel = hiltViewModel(),
    modifier: Modifier = Modifier,
    switcherTitle: String = "",
    onSwitcher: (() -> Unit)? = null,
    onNewSession: (() -> Unit)? = null,
    newSessionLabel: String = "",
) {
    // Recompose when the UI language changes.
    L10n.languageFlow.collectAsState()
    val scope = rememberCoroutineScope()
    val modelSettings by viewModel.modelSettings.state.collectAsState()
    var showModelSwitch by remember { mutableStateOf(false) }
    val goal by remember(viewModel) {
        viewModel.threadGoal.state.map { it.goal }.distinctUntilChanged()
    }.collectAsState(initial = null)
    var goalEditDraft by remember { mutableStateOf<CodexGoalEditDraft?>(null) }
    val goalNoticeActive by viewModel.goalNoticeActive.collectAsState()
    // The value is unused. It is read only to recompose when the new-session config revision
    // changes.
    viewModel.newSessionConfig.revision.collectAsState()
    val engineModels by viewModel.engineModels.state("codex").collectAsState()
    val blocks by viewModel.blocks.collectAsState()
    val syncState by viewModel.syncState.collectAsState()
    val attaching by viewModel.attaching.collectAsState()
    val error by viewModel.fatalError.collectAsState()
    val sendErr by viewModel.transientError.collectAsState()
    val admissionNotice by viewModel.accountAdmissionNotice.collectAsState()
    val openInNotice by viewModel.externalOpenNotice.collectAsState()
    val controls by viewModel.controls.collectAsState()
    val drafts by viewModel.questionDrafts.collectAsState()
    val pendingTerm by viewModel.pendingTermPrompt.collectAsState()
    val activeAskId by viewModel.activeAsk.collectAsState()
    val transcriptStatus by viewModel.transcriptStatus.collectAsState()
    val sourceMissing by viewModel.sourceMissing.collectAsState()
    val upwardRetryTick by viewModel.upwardRetryTick.collectAsState()
    val currentSessionId by viewModel.currentSessionId.collectAsState()
    val isInterruptingTurn by viewModel.interruptPending.collectAsState()
    val observation by viewModel.observation.collectAsState()
    val activity by viewModel.activity.collectAsState()
    val workStatus = observation.workStatus(
        L10n.isZh,
        activity?.takeIf { it.isActive }?.let { activityCopy(it, false) },
    )
    var subagentDetail by remember { mutableStateOf<CodexSubagentActivity?>(null) }
    val turnWasInterrupted by viewModel.turnWasInterrupted.collectAsState()
    val hasOlder by viewModel.hasOlder.collectAsState()
    val loadingOlder by viewModel.loadingOlder.collectAsState()
    val windowDetached by viewModel.windowDetached.collectAsState()
    val latestReanchors by viewModel.latestReanchors.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    val canSteerLive by viewModel.canSteerLive.collectAsState()
    var previewPath by remember { mutableStateOf<String?>(null) }
    OccupyChatKeyboardOverlay("codex-file-preview", previewPath != null)
    // Queued prompt being edited: (id, text).
    var editQueued by remember { mutableStateOf<Pair<String, String>?>(null) }

    // `externalOpenIn` and `sourceDeviceId` are not keys, so a change to them alone does not
    // restart the session.
    LaunchedEffect(resumeSessionId, cwd) {
        viewModel.start(resumeSessionId, cwd, externalOpenIn, sourceDeviceId)
        viewModel.updateCwd(cwd)
    }

    // The admission notice is dismissed when this content leaves composition.
    DisposableEffect(Unit) {
        onDispose { viewModel.dismissAccountAdmissionNotice() }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.requestRefresh(
                    RefreshTrigger.Resume,
                    rehydrateHistory = true,
                )
            }
        }
        // LifecycleRegistry replays events up to the current state on addObserver. Because of
        // that, an already-resumed screen also gets a refresh right away. Removing the observer on
        // dispose stops the old owner from holding this composable's view model.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // These are keyed on the session id so that switching sessions resets scroll, locate state and
    // the tile cache.
    var scrollRequest by remember(currentSessionId) { mutableStateOf(0) }
    var locating by remember(currentSessionId) { mutableStateOf(false) }
    var locateTarget by remember(currentSessionId) { mutableStateOf<CodexBlock?>(null) }
    var locateRequest by remember(currentSessionId) { mutableStateOf(0) }
    val paperTileCache = remember(currentSessionId) { CodexPaperTileCache() }
    // The projection reruns only when a new `blocks` list arrives.
    val paperItems = remember(blocks) { paperTileCache.project(blocks) }
    // Latest settled assistant reply, used to anchor the goal notice.
    val goalAnchorId = remember(paperItems, goal) {
        if (goal != null) {
            // Streaming or in-progress replies are skipped so the goal notice anchor does not move
            // during a turn.
            paperItems.lastOrNull {
                it.kind == CodexBlockKind.Assistant && !it.isStreaming && !it.isTurnInProgress
            }?.id
        } else {
            null
        }
    }
    val listState = rememberLazyListState()
    PushReadPaint("codex", listState, paperItems)
    val indexById = remember(paperItems) {
        // With duplicate ids, toMap keeps the last index.
        paperItems.mapIndexed { index, block -> block.id to index }.toMap()
    }
    val userIndices = remember(paperItems) {
        paperItems.mapIndexedNotNull { index, block ->
            if (block.kind == CodexBlockKind.User) block.id to index else null
        }
    }
    // Id of the user prompt that owns the current viewport, or null above the first loaded prompt.
    val ownerId by remember(paperItems, listState, hasOlder) {
        // derivedStateOf recomposes only when the owning prompt changes, not on every scroll
        // frame. For example, with user prompts at indices 2 and 7 and firstVisible 5, the owner
        // is the prompt at 2. With firstVisible 1 and no older history, the owner is the first
        // loaded user prompt. If older history exists, it is null.
        derivedStateOf {
            val firstVisible = listState.firstVisibleItemIndex
            userIndices.lastOrNull { (_, index) -> index <= firstVisible }?.first
                ?: if (!hasOlder) {
                    // The `indexById` check keeps only prompts that the projection actually placed
                    // in the list.
                    blocks.firstOrNull { it.kind == CodexBlockKind.User && it.id in indexById }?.id
                } else {
                    null
                }
        }
    }
    // `historyStartIndex` is re-read only when `blocks` changes.
    val boundary = remember(blocks) { viewModel.historyStartIndex }
    val questionContextRevision = viewModel.questionContextRevision
    // Lookup results reset whenever the session, the history boundary or the question context
    // revision changes.
    var olderQuestion by remember(currentSessionId, boundary, questionContextRevision) {
        mutableStateOf<CodexBlock?>(null)
    }
    var questionFailed by remember(currentSessionId, boundary, questionContextRevision) {
        mutableStateOf(false)
    }
    var questionResolved by remember(currentSessionId, boundary, questionContextRevision) {
        mutableStateOf(false)
    }
    // Above the first loaded prompt: look up the question that precedes the loaded history.
    LaunchedEffect(currentSessionId, boundary, questionContextRevision, ownerId == null, locating) {
        // Keying on `ownerId == null` rather than `ownerId` means scrolling between loaded prompts
        // does not restart the lookup. It only runs while above the first loaded prompt with older
        // history and no locate in progress.
        if (locating || ownerId != null || !hasOlder) return@LaunchedEffect
        olderQuestion = null
        questionFailed = false
        questionResolved = false
        try {
            olderQuestion = viewModel.previousQuestionContext(boundary)
            questionResolved = true
        } catch (e: TimeoutCancellationException) {
            questionFailed = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            questionFailed = true
        }
    }
    val stickyBlock: CodexBlock? = if (!locating) {
        // While locating, the bar keeps showing the tapped block so it does not flicker as the
        // list jumps. An owner id that is not found in `blocks` hides the bar.
        blocks.firstOrNull { it.id == ownerId } ?: if (ownerId == null) olderQuestion else null
    } else {
        locateTarget
    }
    val stickyText = stickyBlock?.text
        ?: if (ownerId == null && hasOlder && !questionResolved) {
            if (questionFailed) {
                L10n.codexPreviousQuestionFailed
            } else {
                L10n.codexPreviousQuestionLoading
            }
        } else {
            null
        }

    Column(modifier = modifier.fillMaxWidth()) {
        CodexResumeCommandBar(currentSessionId, cwd)
        if (stickyText != null) {
            AgentStickyUserBar(
                stickyText,
                Color(0xFFF4F4F4),
                Color(0xFF1F2329),
                Color(0xFF777B82),
            ) {
                val target = stickyBlock
                if (target != null) {
                    // `locating` is set before the suspend call so the question lookup and owner
                    // tracking pause. `locateRequest` asks the body to jump, and `scrollRequest`
                    // is bumped once the view model has located the block.
                    locateTarget = target
                    locating = true
                    locateRequest += 1
                    coroutineScope.launch {
                        viewModel.locateBlock(target.id)
                        locating = false
                        scrollRequest += 1
                    }
                }
            }
        }
        openInNotice?.let { CodexBannerRow(it, QuanemexColors.accent) }
        error?.let { CodexBannerRow(it, QuanemexColors.textSecondary) }
        // The notice is already shown by a delivery status card in the transcript.
        val admissionShownInCard = blocks.any { block ->
            val reason = block.deliveryFailureReason
            // `&&` binds tighter than `||`. The match is either the notice text for the reason, or
            // the unverified-account reason paired with the execution-unavailable notice.
            block.deliveryStatus?.showsStatusCard == true &&
                reason != null &&
                reason.startsWith("codex_") &&
                (CodexDeliveryFailure.reasonText(reason) == admissionNotice ||
                    reason == "codex_account_unverified" &&
                    admissionNotice == L10n.codexAccountExecutionUnavailable)
        }
        if (admissionNotice != null && !admissionShownInCard) {
            CodexBannerRow(
                admissionNotice!!,
                QuanemexColors.textPrimary,
                viewModel::dismissAccountAdmissionNotice,
            )
        }
        FloatingComposerLayout(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            backgroundColor = Color.White,
            bottomBar = {
                CodexComposer(
                    viewModel = viewModel,
                    workStatus = workStatus,
                    cwd = cwd,
                    locating = locating,
                    scrollRequest = scrollRequest,
                    onScrollRequest = { scrollRequest += 1 },
                    newSessionLabel = newSessionLabel,
                    onNewSession = onNewSession,
                    switcherTitle = switcherTitle,
                    onSwitcher = onSwitcher,
                    controls = controls,
                    observation = observation,
                    questionDrafts = drafts,
                    pendingTermPrompt = pendingTerm,
                    activeAsk = activeAskId,
                    blocks = blocks,
                    attaching = attaching,
                    syncState = syncState,
                    accountAdmissionNotice = admissionNotice,
                    transientError = sendErr,
                    goalNoticeActive = goalNoticeActive,
                    onEditGoal = { goalEditDraft = it },
                    currentSessionId = currentSessionId,
                    resumeSessionId = resumeSessionId,
                    engineModels = engineModels,
                    modelSettings = modelSettings,
                    interruptPending = isInterruptingTurn,
                    turnWasInterrupted = turnWasInterrupted,
                    canSteerLive = canSteerLive,
                    onModelKebabClick = { showModelSwitch = true },
                )
            },
        ) {
            CodexBody(
                items = paperItems,
                viewModel = viewModel,
                windowDetached = windowDetached,
                listState = listState,
                locating = locating,
                latestReanchors = latestReanchors,
                locateTarget = locateTarget,
                locateRequest = locateRequest,
                scrollRequest = scrollRequest,
                questionFailed = questionFailed,
                attaching = attaching,
                blocks = blocks,
                currentSessionId = currentSessionId,
                cwd = cwd,
                onNewSession = onNewSession,
                transcriptStatus = transcriptStatus,
                onEditQueued = { id, text -> editQueued = id to text },
                onOpenFile = { previewPath = it },
                upwardRetryTick = upwardRetryTick,
                sourceMissing = sourceMissing,
                threadGoal = goal,
                goalAnchorId = goalAnchorId,
                onOpenSubagent = { subagentDetail = it },
                hasOlder = hasOlder,
                loadingOlder = loadingOlder,
            )
        }
    }

    if (showModelSwitch) {
        ModelSwitchSheet(
            "codex",
            currentSessionId.ifBlank { "new" },
            viewModel.engineModels,
            viewModel.newSessionConfig,
            viewModel.modelSettings,
        ) { showModelSwitch = false }
    }

    subagentDetail?.let { detail ->
        CodexSubagentDetail(detail, viewModel::loadSubagentTranscript) { subagentDetail = null }
    }

    previewPath?.let { path ->
        CodexFilePreviewSheet(
            path,
            cwd.ifEmpty { null },
            { previewPath = null },
            "codex",
            currentSessionId,
        )
    }

    goalEditDraft?.let { draft ->
        CodexGoalEditDialog(viewModel.threadGoal, draft) { goalEditDraft = null }
    }

    editQueued?.let { (id, text) ->
        CodexEditQueuedDialog(
            text,
            { newText ->
                if (newText != text) {
                    viewModel.editQueuedPrompt(id, newText)
                }
                editQueued = null
            },
            { editQueued = null },
        )
    }
}
