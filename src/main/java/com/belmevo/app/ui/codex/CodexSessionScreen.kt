/*
 * Renders a Codex agent session on Compose: a header with back and a skills toggle, a body that
 * turns view-model flows into a paper transcript with a sticky "current prompt" bar, banners and a
 * floating composer, plus the cards that answer pending agent requests. Nearly all state lives in
 * CodexSessionViewModel and is read through collectAsState, so any flow emission recomposes the
 * body. Child views are told to act by bumping Int counters such as scrollRequest and
 * locateRequest rather than by callbacks. Request cards parse the request's inputJson with
 * org.json and route answers back to view-model methods keyed by controlRequestId. Top-level
 * predicates classify session ids and delivery-intent states for callers elsewhere.
 */
package com.belmevo.app.ui.codex

import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cc.AgentQuoteChip
import com.belmevo.app.ui.chat.AgentComposerSessionCardPolicy
import com.belmevo.app.ui.chat.ChatPaperScale
import com.belmevo.app.ui.chat.FloatingComposerLayout
import com.belmevo.app.ui.chat.OccupyChatKeyboardOverlay
import com.belmevo.app.ui.chat.PaperHistoryLoader
import com.belmevo.app.ui.chat.PaperReadingSurface
import com.belmevo.app.ui.chat.PaperScrollOwnership
import com.belmevo.app.ui.chat.PushReadPaint
import com.belmevo.app.ui.chat.paperComposerCover
import com.belmevo.app.ui.components.AgentStickyUserBar
import com.belmevo.app.ui.session.ModelSwitchSheet
import com.belmevo.app.ui.session.NewSessionConfigCard
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 8_000L milliseconds, which is eight seconds.
 */
private const val codexOlderQuestionLookupTimeoutMs = 8_000L

/** Corner radius, in dp, of the compact fields in the schema form row. */
private const val RADIUS_COMPACT = 8

/**
 * True only for the six listed state strings. Any other value, including an unknown or empty one,
 * gives false.
 */
fun codexIntentNeedsReconciliation(state: String): Boolean =
    state in setOf("accepted", "cloudQueued", "claimed", "routing", "dispatching", "unconfirmed")

/**
 * Both conditions must hold. For example, ("failed", false) gives false, and ("failed", true)
 * gives true. States outside failed, expired and cancelled are never retryable, whatever the flag
 * says.
 */
fun codexIntentAllowsRetry(state: String, safeToRetry: Boolean): Boolean =
    safeToRetry && state in setOf("failed", "expired", "cancelled")

/**
 * Requires both the exact state and the cloud delivery owner. For example, ("cloudQueued", "mac")
 * gives false.
 */
fun codexIntentIsCloudQueued(state: String, deliveryOwner: String): Boolean =
    state == "cloudQueued" && deliveryOwner == "cloud"

// The entry floor is only known once the authoritative cursor has been confirmed.
fun codexCanonicalEntryFloor(authoritativeCursorConfirmed: Boolean, authoritativeTotal: Int): Int? =
    if (authoritativeCursorConfirmed) authoritativeTotal else null

/**
 * Full-screen session page: a header row, then either the skills list or the session body, which
 * takes the remaining height via weight(1f).
 */
@Composable
fun CodexSessionScreen(
    resumeSessionId: String,
    cwd: String,
    title: String,
    externalOpenIn: String? = null,
    onBack: () -> Unit,
    viewModel: CodexSessionViewModel = hiltViewModel(),
) {
    // Local toggle that swaps the session body for the skills list; it is not kept across process
    // death.
    var showSkills by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = QuanemexColors.background,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title gets weight(1f), so the back button stays at the left edge and the skills
            // button is pushed to the right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                IconButton(onClick = onBack) {
                    androidx.compose.material3.Icon(
                        androidx.compose.material.icons.Icons.Filled.ChevronLeft,
                        contentDescription = "Back",
                        tint = QuanemexColors.textSecondary,
                        modifier = Modifier.size(22.dp),
                    )
                }
                Text(
                    text = title,
                    color = QuanemexColors.textPrimary,
                    fontSize = 16.sp,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // Tapping the button flips the flag, so the same button both opens and closes the
                // skills list.
                TextButton(onClick = { showSkills = !showSkills }) { Text(L10n.ccCloudSkillsSkills, color = QuanemexColors.accent) }
            }
            // The folder's skills and commands; installing one asks Codex in this session.
            if (showSkills) {
                // Closing the list before sending brings the body back, so the sent prompt shows
                // up in the transcript.
                CodexCloudSkillsScreen(cwd, onInstallSkill = { prompt -> showSkills = false; viewModel.send(prompt) })
                // Leaves the Column early, so the session body is not composed at all while the
                // skills list is open.
                return@Column
            }
            CodexSessionBody(
                resumeSessionId,
                cwd,
                externalOpenIn,
                viewModel = viewModel,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// CodexSessionBody sets up the session view model, keeps the Mac presence in sync,
// and hosts the body content inside the file link host.
@Composable
fun CodexSessionBody(
    resumeSessionId: String,
    cwd: String,
    externalOpenIn: String? = null,
    sourceDeviceId: String? = null,
    viewModel: CodexSessionViewModel = hiltViewModel(),
    modifier: Modifier = Modifier,
    switcherTitle: String = "",
    onSwitcher: (() -> Unit)? = null,
    onNewSession: (() -> Unit)? = null,
    newSessionLabel: String = "",
    macCloudOnline: Boolean? = null
) {
    // Observe Mac cloud presence
    LaunchedEffect(macCloudOnline) {
        // Re-runs whenever macCloudOnline changes, including a change to or from null, so the view
        // model always holds the latest presence value.
        viewModel.noteMacPresence(macCloudOnline)
    }
    // Collected here so the file link host gets the live session id, which can change after a new
    // session is started.
    val sessionIds = viewModel.currentSessionId.collectAsState()
    val currentSessionId = sessionIds.value
    AgentFileLinkHost(
        "codex",
        currentSessionId,
        cwd
    ) {
        CodexSessionBodyContent(
            resumeSessionId,
            cwd,
            externalOpenIn,
            sourceDeviceId,
            viewModel,
            modifier,
            switcherTitle,
            onSwitcher,
            onNewSession,
            newSessionLabel
        )
    }
}

/**
 * Body of a session. It subscribes to the view-model flows, projects blocks into paper items,
 * works out which user prompt the sticky bar shows, and lays out banners, the composer and the
 * transcript. The sheets and dialogs that the body opens through local state are hosted at the
 * end.
 */
@Composable
internal fun CodexSessionBodyContent(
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
    // The footnote under a reply tells how long the goal took, so only an achieved goal anchors it.
    val goal by remember(viewModel) {
        viewModel.threadGoal.state.map { it.completedGoal }.distinctUntilChanged()
    }.collectAsState(initial = null)
    var goalEditDraft by remember { mutableStateOf<CodexGoalEditDraft?>(null) }
    val goalNoticeActive by viewModel.goalNoticeActive.collectAsState()
    // The result is discarded: collecting it only subscribes, so a new-session-config revision
    // forces a recomposition.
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
    // An active activity supplies its actionSummary, or its summary when that is null. An inactive
    // or missing activity passes null, so only the observation decides the status.
    val workStatus = observation.workStatus(
        L10n.isZh,
        activity?.takeIf { it.isActive }?.let { it.actionSummary ?: it.summary },
    )
    // A non-null value opens the subagent detail sheet near the end of this function; closing the
    // sheet sets it back to null.
    var subagentDetail by remember { mutableStateOf<CodexSubagentActivity?>(null) }
    val turnWasInterrupted by viewModel.turnWasInterrupted.collectAsState()
    val hasOlder by viewModel.hasOlder.collectAsState()
    val loadingOlder by viewModel.loadingOlder.collectAsState()
    val windowDetached by viewModel.windowDetached.collectAsState()
    val latestReanchors by viewModel.latestReanchors.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    val canSteerLive by viewModel.canSteerLive.collectAsState()
    var previewPath by remember { mutableStateOf<String?>(null) }
    // Passes under this key whether a file preview is open, derived from previewPath being
    // non-null.
    OccupyChatKeyboardOverlay("codex-file-preview", previewPath != null)
    // Queued prompt being edited: (id, text).
    var editQueued by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Keyed on the id and cwd, so changing either restarts the session. A null resume id becomes
    // "new", which shouldStartNewCodexSession treats as a request for a fresh session. The cwd is
    // applied after start.
    LaunchedEffect(resumeSessionId, cwd) {
        viewModel.start(resumeSessionId ?: "new", cwd, externalOpenIn, sourceDeviceId)
        viewModel.updateCwd(cwd)
    }

    // When this content leaves composition, the account admission notice is cleared so it does not
    // linger into the next visit.
    DisposableEffect(Unit) {
        onDispose { viewModel.dismissAccountAdmissionNotice() }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Asks the view model to refresh on every ON_RESUME. The observer is removed on dispose and
    // registered again if the lifecycle owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.requestRefresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // These four are keyed on the session id, so switching sessions resets the scroll and locate
    // counters and drops any in-flight locate target.
    var scrollRequest by remember(currentSessionId) { mutableStateOf(0) }
    var locating by remember(currentSessionId) { mutableStateOf(false) }
    var locateTarget by remember(currentSessionId) { mutableStateOf<CodexBlock?>(null) }
    var locateRequest by remember(currentSessionId) { mutableStateOf(0) }
    // One tile cache per session. The projection below is redone whenever the blocks list instance
    // changes.
    val paperTileCache = remember(currentSessionId) { CodexPaperTileCache() }
    val paperItems = remember(blocks) { paperTileCache.project(blocks) }
    // Latest settled assistant reply, used to anchor the goal notice.
    val goalAnchorId = remember(paperItems, goal) {
        if (goal != null) {
            paperItems.lastOrNull {
                it.kind == CodexBlockKind.Assistant && !it.isStreaming && !it.isTurnInProgress
            }?.id
        } else {
            null
        }
    }
    val listState = rememberLazyListState()
    PushReadPaint("codex", listState, paperItems)
    // Maps block id to list position. If an id repeats, toMap keeps the later index.
    val indexById = remember(paperItems) {
        paperItems.mapIndexed { index, block -> block.id to index }.toMap()
    }
    // User prompts with their positions, in ascending index order; ownerId below relies on this
    // order for lastOrNull.
    val userIndices = remember(paperItems) {
        paperItems.mapIndexedNotNull { index, block ->
            if (block.kind == CodexBlockKind.User) block.id to index else null
        }
    }
    // Id of the user prompt that owns the current viewport, or null above the first loaded prompt.
    val ownerId by remember(paperItems, listState, hasOlder) {
        derivedStateOf {
            val firstVisible = listState.firstVisibleItemIndex
            userIndices.lastOrNull { (_, index) -> index <= firstVisible }?.first
                ?: if (!hasOlder) {
                    blocks.firstOrNull { it.kind == CodexBlockKind.User && it.id in indexById }?.id
                } else {
                    null
                }
        }
    }
    // Read once per blocks change, so the lookup below restarts when the loaded window's start
    // index moves.
    val boundary = remember(blocks) { viewModel.historyStartIndex }
    val questionContextRevision = viewModel.questionContextRevision
    // These three reset whenever the session, the history boundary or the question-context
    // revision changes, so an old lookup result is never shown for a new window.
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
    // While locating, the bar keeps showing the tapped prompt so it does not flicker as the window
    // reloads. Otherwise it shows the owning block or, above the first prompt, the looked-up older
    // question.
    val stickyBlock: CodexBlock? = if (!locating) {
        blocks.firstOrNull { it.id == ownerId } ?: if (ownerId == null) olderQuestion else null
    } else {
        locateTarget
    }
    // Placeholder text appears only above the first prompt while older history exists and the
    // lookup has not resolved: the failure text after an error, the loading text before. A
    // resolved lookup that found no question leaves no bar.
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
                // Captured so the coroutine below keeps working on this block even if stickyBlock
                // changes during the jump.
                val target = stickyBlock
                if (target != null) {
                    locateTarget = target
                    locating = true
                    // Bumping locateRequest signals the transcript to react to the new locate
                    // target.
                    locateRequest += 1
                    coroutineScope.launch {
                        // An id of the form "e" plus a number (e.g. "e42" gives 42) moves the
                        // loaded window to that entry. Any other id skips the window move but
                        // still finishes the locate below.
                        target.id.removePrefix("e").toIntOrNull()?.let { viewModel.locateWindow(it) }
                        // Locating is cleared only after locateWindow returns, then scrollRequest
                        // is bumped so the transcript scrolls in the reloaded window.
                        locating = false
                        scrollRequest += 1
                    }
                }
            }
        }
        // The external-open notice sits above the fatal error, and both are plain text because
        // neither has a dismiss handler.
        openInNotice?.let { CodexBannerRow(it, QuanemexColors.accent) }
        error?.let { CodexBannerRow(it, QuanemexColors.textSecondary) }
        // The notice is already shown by a delivery status card in the transcript.
        val admissionShownInCard = blocks.any { block ->
            val reason = block.deliveryFailureReason
            block.deliveryStatus?.showsStatusCard == true &&
                reason != null &&
                reason.startsWith("codex_") &&
                (CodexDeliveryFailure.reasonText(reason) == admissionNotice ||
                    reason == "codex_account_unverified" &&
                    admissionNotice == L10n.codexAccountExecutionUnavailable)
        }
        // The banner shows only when no card repeats it, and it has a dismiss button wired to the
        // view model.
        if (admissionNotice != null && !admissionShownInCard) {
            CodexBannerRow(
                admissionNotice!!,
                QuanemexColors.textPrimary,
                viewModel::dismissAccountAdmissionNotice,
            )
        }
        // The composer and the paper share scrollRequest: the composer can bump it through
        // onScrollRequest, and the paper reads it to scroll.
        FloatingComposerLayout(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            composer = {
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
            paper = {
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
            },
        )
    }

    // A blank session id is sent as "new", so the sheet can configure a session that does not
    // exist yet.
    if (showModelSwitch) {
        ModelSwitchSheet(
            "codex",
            currentSessionId.ifBlank { "new" },
            viewModel.engineModels,
            viewModel.newSessionConfig,
            viewModel.modelSettings,
        ) { showModelSwitch = false }
    }

    // When the caller gives no limit, the transcript loads 80 entries.
    subagentDetail?.let { detail ->
        CodexSubagentDetail(detail, { id, from, limit -> viewModel.loadSubagentTranscript(id, from, limit ?: 80) }) { subagentDetail = null }
    }

    // An empty cwd is passed as null.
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

    // The view model is called only when the text changed; either way the dialog closes by
    // clearing editQueued.
    editQueued?.let { (id, text) ->
        CodexEditQueuedDialog(
            text,
            { newText ->
                if (newText != text) {
                    viewModel.editQueued(id, newText)
                }
                editQueued = null
            },
            { editQueued = null },
        )
    }
}


/**
 * Calls the action when it is non-null and does nothing when it is null.
 */
private fun runOptional(action: (() -> Unit)?) {
    action?.invoke()
}

private inline fun refreshFromModel(model: CodexSessionViewModel) {
    model.manualRefresh()
}

private inline fun readPaperHistoryLoader(state: MutableState<PaperHistoryLoader?>) =
    state.value

/**
 * Plain reads and writes of an Int state; each write triggers recomposition of its readers.
 */
internal inline fun readCounter(state: MutableState<Int>): Int =
    state.value

internal inline fun writeCounter(state: MutableState<Int>, value: Int) {
    state.value = value
}

private inline fun readFlag(state: MutableState<Boolean>): Boolean =
    state.value

private inline fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The order is: the follow-tail state is set through the given lambda, the jump counter goes up by
 * one, then the local pin and the view model's pin are both cleared.
 */
private inline fun resetScrollState(
    model: CodexSessionViewModel,
    followTail: MutableState<Boolean>,
    jumpTick: MutableState<Int>,
    pinned: MutableState<Boolean>,
) {
    codexSessionBodyContentLambda71(followTail, false)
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
    // Example: a request to pin while windowDetached is true stores false.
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
    editingQueued.value = id to text
}

private inline fun onCloseQueue(model: CodexSessionViewModel) {
    model.closeQueue()
}

/**
 * An empty path is ignored, so the previously picked attachment stays in place.
 */
private inline fun onPickPath(
    pendingAttachment: MutableState<String?>,
    path: String,
) {
    if (path.isNotEmpty()) {
        pendingAttachment.value = path
    }
}

private inline fun onStageQuote(model: CodexSessionViewModel, quoted: String) {
    model.stageQuote(quoted)
}



/**
 * Lists pending control requests in a scroll box capped at 320dp, then the terminal menu prompt
 * and the mobile Ask card. An MCP form elicitation gets a form, a request with no questions gets a
 * permission row, and anything else gets a question row.
 */
@Composable
internal fun codexSessionRequestPanel(
    controlState: State<CodexControlState>,
    model: CodexSessionViewModel,
    observationState: State<CodexObservationLifecycle>,
    draftsState: State<Map<String, CodexQuestionDraft>>,
    termPromptState: State<CCFrame.TermPrompt?>,
    askState: State<CCAskRequest?>,
) {
    Column(
        // 限高滚动。
        modifier = Modifier
            .heightIn(max = 320.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        controlState.value.requests.forEach { req ->
            key(req.controlRequestId) {
                val submitting = controlState.value.submittingIds.contains(req.controlRequestId)
                val rawInput = req.inputJson
                // Parsed only when the raw JSON changes.
                val params = remember(rawInput) { JSONObject(rawInput) }
                val codexControl = params.optJSONObject("codexControl")
                // Without a codexControl object, or without params inside it, an empty object is
                // used, so the optString reads below give empty strings.
                val codexParams = codexControl?.optJSONObject("params") ?: JSONObject()
                when {
                    codexControl?.optString("method") == "mcpServer/elicitation/request"
                        && codexParams.optString("mode") == "form" -> {
                        // Remembered on model and req, so the card receives the same lambda across
                        // recompositions for an unchanged request.
                        val onMcpSubmit = remember(model, req) {
                            { answers: Map<String, String> ->
                                model.answerMcpForm(req.controlRequestId, answers)
                            }
                        }
                        // Cancelling the MCP form is sent as a denied permission for the same
                        // request id.
                        val onMcpCancel = remember(model, req) {
                            { model.answerPermission(req.controlRequestId, false) }
                        }
                        CodexMcpFormRow(
                            params = codexParams,
                            submitting = submitting,
                            onSubmit = onMcpSubmit,
                            onDeny = onMcpCancel,
                        )
                    }

                    req.questions.isEmpty() -> {
                        // The message is the decision string that CodexPermissionRow passes,
                        // "accept" or "acceptForSession", sent along with approval true.
                        val onApprove = remember(model, req) {
                            { message: String ->
                                model.answerPermission(req.controlRequestId, true, message)
                            }
                        }
                        val onDeny = remember(model, req) {
                            { model.answerPermission(req.controlRequestId, false) }
                        }
                        CodexPermissionRow(
                            prompt = req,
                            submitting = submitting,
                            onAllow = onApprove,
                            onDeny = onDeny,
                        )
                    }

                    else -> {
                        // Only message-style questions get a skip action; other questions pass a
                        // null dismiss.
                        val messageQuestion = req.isCodexMessageQuestion()
                        val onAnswers = remember(model, req) {
                            { answers: Map<String, List<String>> ->
                                model.answerQuestion(req.controlRequestId, answers)
                            }
                        }
                        val onMsgDismiss = if (messageQuestion) {
                            remember(model, req) { { model.skipQuestion(req.controlRequestId) } }
                        } else {
                            null
                        }
                        // answerByProtocolId is true only for the item/tool/requestUserInput
                        // method. Whether answering is possible depends on the current observation
                        // lifecycle.
                        CodexQuestionRow(
                            questions = req.questions,
                            onSubmit = onAnswers,
                            onDismiss = onMsgDismiss,
                            dismissLabel = L10n.codexQuestionSkip,
                            answerByProtocolId = codexControl?.optString("method") == "item/tool/requestUserInput",
                            available = req.canAnswerCodexQuestion(observationState.value),
                            draft = draftsState.value[req.controlRequestId],
                            onDraftChange = remember(model, req) {
                                { draft -> model.saveQuestionDraft(req.controlRequestId, draft) }
                            },
                            submitting = submitting,
                        )
                    }
                }
            }
        }
    }
    // 终端菜单提示。
    termPromptState.value?.let { prompt ->
        val onTermSelect = remember(model) {
            { key: Int -> model.answerTermPrompt(key) }
        }
        // The callback receives the option's own index field, which is then answered through the
        // view model.
        CodexTermPromptRow(
            prompt = prompt,
            onPick = onTermSelect,
        )
    }
    // 移动端 Ask Mode 问题卡，复用同一个问题卡组件。
    askState.value?.let { ask ->
        key(ask.requestId) {
            // Multiple choices for one question are joined with ", ", e.g. ["a", "b"] becomes "a,
            // b", because answerAsk takes one string per question.
            val onAskAnswers = remember(model) {
                { answers: Map<String, List<String>> ->
                    model.answerAsk(answers.mapValues { it.value.joinToString(", ") })
                }
            }
            // Remembered only on model, but inside key(ask.requestId), so a new ask gets fresh
            // lambdas.
            val onAskDismiss = remember(model) {
                { model.dismissAsk() }
            }
            CodexQuestionRow(
                questions = ask.questions,
                onSubmit = onAskAnswers,
                onDismiss = onAskDismiss,
            )
        }
    }
}

/** Centered, full-width status line for the older-page slot; tapping it calls [onRetry]. */
@Composable
internal fun CodexOlderPageSlot(
    text: String,
    onRetry: () -> Unit,
) {
    // clickable comes before padding, so the vertical padding is part of the tap area.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onRetry)
            .padding(vertical = 10.dp),
        color = QuanemexColors.textTertiary,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}

/** Notice shown when a session is opened externally; only the terminal target has one. */
fun codexExternalOpenNotice(openIn: String?): String? {
    // Any other target, including null, gives no notice.
    val terminalNotice = L10n.codexExternalOpenNoticeTerminal
    return if (openIn == "terminal") terminalNotice else null
}

/**
 * Only the exact string "new" counts. An empty id does not, unlike isLocalNewSessionDraft.
 */
fun shouldStartNewCodexSession(sessionId: String): Boolean = sessionId == "new"

/**
 * Both a draft id ("new" or empty) and an empty transcript are required; one block hides the card.
 */
fun shouldShowNewSessionDraftCard(sessionId: String, blocksEmpty: Boolean): Boolean =
    (sessionId == "new" || sessionId.isEmpty()) && blocksEmpty

/** A session id of "new" or an empty id marks a local draft that has no server session yet. */
fun isLocalNewSessionDraft(sessionId: String): Boolean =
    sessionId == "new" || sessionId.isEmpty()

/** Ids of the pending attempts flagged as failed, only while the session is still a local draft. */
fun failedNewSessionDraftAttemptIds(
    sessionId: String,
    pending: List<Pair<String, Boolean>>,
): List<String> {
    // For a real session id, the result is empty whatever the flags say.
    if (!isLocalNewSessionDraft(sessionId)) return emptyList()
    // Example: [("a", true), ("b", false)] gives ["a"], in input order.
    return pending.mapNotNull { (id, failed) -> id.takeIf { failed } }
}

/**
 * A null adoption gives false, because null never equals the non-null token. Both the token and
 * the cwd must match.
 */
fun codexDraftAdoptionMatches(
    token: String,
    cwd: String,
    adoption: AgentDisplayMode.CodexDraftAdoption?,
): Boolean = adoption?.token == token && adoption?.cwd == cwd

/**
 * Dialog for editing a queued user message. Pre-fills the original text
 * with the cursor at its end; the caller decides what to do with the result.
 */
@Composable
internal fun CodexEditQueuedDialog(
    original: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered without a key, so the field starts once from the original text with the cursor
    // placed after its last character.
    var draft by remember { mutableStateOf(TextFieldValue(text = original, selection = TextRange(original.length))) }
    // Save passes the text untrimmed; tapping outside the dialog counts as cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(draft.text) }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("编辑队列消息") },
        text = {
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.fillMaxWidth(),
            )
        },
    )
}

// Confirm button of the queued-message edit dialog: hands the trimmed text to onSave.
@Composable
private fun codexEditQueuedDialogSaveButton(
    onSave: (String) -> Unit,
    messageState: MutableState<TextFieldValue>,
) {

    // The lambda reads messageState at click time, so the latest typed text is saved, trimmed: "
    // hi " becomes "hi".
    TextButton(
        onClick = remember(onSave) { { onSave(messageState.value.text.trim()) } },
    ) {
        Text("Save")
    }
}

@Composable
private fun codexEditQueuedCancelButton(onCancel: () -> Unit) {

    TextButton(
        onClick = onCancel,
    ) {
        Text("Cancel")
    }
}

/**
 * The RowScope receiver limits callers to a Row, as in CodexBannerRow.
 */
@Composable
private fun RowScope.codexBannerActionText(
    action: String,
) {

    Text(
        text = action,
        color = QuanemexColors.accent,
        fontSize = 13.sp,
    )
}

// Without a dismiss handler or action label the banner is plain text; otherwise a row
// with the optional action button and the optional dismiss button.
@Composable
internal fun CodexBannerRow(
    text: String,
    color: Color,
    onDismiss: (() -> Unit)? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {

    // The plain-text branch is used only when there is neither a dismiss handler nor a label. A
    // label without onAction still takes the row branch, but without an action button.
    if (onDismiss == null && actionLabel == null) {
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 3.dp),
            color = color,
            fontSize = 11.sp,
        )
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 4.dp, top = 3.dp, bottom = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {

            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = color,
                fontSize = 13.sp,
            )

            // An action button needs both a label and a handler.
            if (actionLabel != null && onAction != null) {
                TextButton(onClick = onAction) {

                    codexBannerActionText(action = actionLabel)
                }
            }

            if (onDismiss != null) {

                IconButton(
                    onClick = onDismiss,
                ) {
                    Icon(Icons.Filled.Close, contentDescription = "Dismiss")
                }
            }
        }
    }
}

/**
 * Card for an approval request: a title from the request method, detail lines taken from known
 * params keys, and allow, optional allow-for-session, and deny buttons.
 */
@Composable
internal fun CodexPermissionRow(
    prompt: CCFrame.ControlRequest,
    submitting: Boolean,
    onAllow: (String) -> Unit,
    onDeny: () -> Unit
) {
    // Parsed once per inputJson. The lookups below fall back to the whole input when there is no
    // codexControl wrapper.
    val input = remember(prompt.inputJson) { JSONObject(prompt.inputJson) }
    val codexControl = input.optJSONObject("codexControl")
    val params = codexControl?.optJSONObject("params") ?: input
    // An absent method becomes "", which matches none of the known methods and so falls through to
    // the tool name.
    val method = codexControl?.optString("method", "").orEmpty()
    val isMcpElicitation = method == "mcpServer/elicitation/request"
    val isCommandApproval = method == "item/commandExecution/requestApproval"
    val isPermissionApproval = method == "item/permissions/requestApproval"
    val hasGrantRoot = params.has("grantRoot")
    // MCP elicitation uses the server name, falling back to the tool name; the known approval
    // methods get fixed labels; anything else shows the tool name.
    val commandSummary = when {
        isMcpElicitation -> params.optString("serverName", prompt.toolName)
        isCommandApproval -> "Command approval"
        isPermissionApproval -> "Permission approval"
        method == "item/fileChange/requestApproval" -> "File change approval"
        else -> prompt.toolName
    }
    // Keys are taken in this fixed order. JSON null and blank values are skipped, and every key
    // except command is prefixed with its name. Example: command "ls" and cwd "work" give
    // "ls\ncwd: work".
    val detail = listOf("command", "cwd", "reason", "grantRoot", "message", "url")
        .mapNotNull { key ->
            params.opt(key)?.takeIf { it != JSONObject.NULL }?.toString()?.takeIf { it.isNotBlank() }?.let { value ->
                if (key == "command") value else "$key: $value"
            }
        }
        .joinToString("\n")
    val availableDecisions = params.optJSONArray("availableDecisions")
    fun decisionAllowed(value: String): Boolean {
        // A missing availableDecisions array allows nothing, so the session button then depends
        // only on the other two conditions.
        if (availableDecisions == null) return false
        return (0 until availableDecisions.length()).any { idx -> availableDecisions.optString(idx) == value }
    }
    // Session-wide acceptance is offered for permission requests, grant-root requests, or when the server lists it
    val showAcceptForSession = isPermissionApproval || hasGrantRoot || decisionAllowed("acceptForSession")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(QuanemexColors.textTertiary.copy(alpha = 0.08f))
            .padding(12.dp)
    ) {
        Text(
            L10n.codexPermissionTitle + " · " + commandSummary,
            color = QuanemexColors.textPrimary,
            fontSize = 13.sp
        )
        if (detail.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(detail, color = QuanemexColors.textTertiary, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // All buttons are disabled while this request is submitting, which prevents a second
            // answer.
            Button(onClick = { onAllow("accept") }, enabled = !submitting) { Text(L10n.codexPermissionAllow) }
            if (showAcceptForSession) {
                OutlinedButton(onClick = { onAllow("acceptForSession") }, enabled = !submitting) { Text(L10n.codexPermissionAlwaysSession) }
            }
            OutlinedButton(onClick = onDeny, enabled = !submitting) { Text(L10n.codexPermissionDeny) }
        }
    }
}

// Draws one prompt row: its title, an optional detail line, and a clickable list of options.
@Composable
internal fun CodexTermPromptRow(
    prompt: CCFrame.TermPrompt,
    onPick: (Int) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(QuanemexColors.textTertiary.copy(alpha = 0.08f))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = prompt.title,
            color = QuanemexColors.textPrimary, fontSize = 13.sp
        )
        prompt.detail?.let { d ->
            Text(
                text = d,
                color = QuanemexColors.textTertiary, fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(6.dp))
        // Each option is a full-width tappable line that reports opt.index, not its position in
        // the list.
        for (opt in prompt.options) {
            Text(
                text = "▸ ${opt.label}",
                color = QuanemexColors.accent, fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPick(opt.index) }
                    .padding(vertical = 6.dp)
            )
        }
    }
}

// Form row for an MCP input request. It builds one text field per required property of the
// requested JSON schema and offers submit and deny actions.
@Composable
private fun CodexMcpFormRow(
    params: JSONObject,
    submitting: Boolean,
    onSubmit: (Map<String, String>) -> Unit,
    onDeny: () -> Unit,
) {
    // A missing schema, properties object or required array becomes empty, so a request without
    // them shows only the message and the buttons.
    val schema = params.optJSONObject("requestedSchema") ?: JSONObject()
    val properties = schema.optJSONObject("properties") ?: JSONObject()
    val required = schema.optJSONArray("required") ?: JSONArray()
    // Fields come only from the required array, in its order. Properties that are not required get
    // no input.
    val fields = remember(schema.toString()) {
        (0 until required.length()).map { required.optString(it) }
    }
    // Entered values reset whenever the schema text changes.
    val values = remember(schema.toString()) { mutableStateMapOf<String, String>() }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp)).background(QuanemexColors.accent.copy(alpha = 0.08f)).padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(params.optString("message", "Codex requests input"), color = QuanemexColors.textPrimary, fontSize = 14.sp)
        for (key in fields) {
            val field = properties.optJSONObject(key) ?: JSONObject()
            val fType = field.optString("type", "string")
            // Numeric types only change the keyboard; the value is still kept and submitted as a
            // string.
            val kvt = when (fType) {
                "number", "integer" -> KeyboardType.Decimal
                else -> KeyboardType.Text
            }
            // Only format "password" is masked.
            val isPassword = field.optString("format") == "password"
            OutlinedTextField(
                value = values[key] ?: "",
                onValueChange = { values[key] = it },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                enabled = !submitting,
                label = { Text(field.optString("title", key)) },
                visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(keyboardType = kvt),
                singleLine = true,
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Submitting is only possible once every required field has a non-blank value.
            val canSubmit = !submitting && fields.all { !values[it].isNullOrBlank() }
            // Submits a copy of the map, which holds just the keys the user typed into.
            Button(onClick = { onSubmit(values.toMap()) }, enabled = canSubmit) {
                Text("Submit", softWrap = false, maxLines = 1)
            }
            OutlinedButton(onClick = onDeny, enabled = !submitting) { Text("Deny", softWrap = false, maxLines = 1) }
        }
    }
}

// Form row built from a requested schema object itself: one field per property (dropdowns for
// enums, masked fields for secrets), with cancel and confirm.
@Composable
private fun CodexMcpSchemaFormRow(
    `object`: JSONObject,
    expanded: Boolean,
    onSubmit: (Map<String, String>) -> Unit,
    onCancel: () -> Unit,
) {
    // Local model for one rendered field, built from one entry of the schema's properties.
    data class McpItem(
        val key: String,
        val label: String,
        val desc: String,
        val type: String,
        val required: Boolean,
        val isPassword: Boolean,
        val enum: List<String>?,
    )
    // Example: "api_key" becomes "Api key".
    fun displayLabel(raw: String): String {
        return raw.replace("_", " ").replaceFirstChar { it.uppercase() }
    }
    // Builds one form field per entry of the "properties" schema object
    val items = remember(`object`) {
        val props = `object`.optJSONObject("properties") ?: return@remember emptyList<McpItem>()
        val reqArr = `object`.optJSONArray("required")
        // With no required array, reqKeys is empty and every field is optional.
        val reqKeys = (0 until (reqArr?.length() ?: 0)).map { i -> reqArr!!.getString(i) }.toSet()
        // Fields follow the order in which the JSONObject iterates its keys.
        props.keys().asSequence().map { k ->
            val s = props.optJSONObject(k) ?: JSONObject()
            McpItem(
                k,
                displayLabel(k),
                s.optString("description"),
                s.optString("type", "string"),
                k in reqKeys,
                k.contains("token", true) || k.contains("key", true) || k.contains("pwd", true) || k.contains("password", true),
                if (s.has("enum")) s.getJSONArray("enum").let { a -> (0 until a.length()).map { a.getString(it) } } else null,
            )
        }.toList()
    }
    // Holds only values the user changed; untouched fields have no entry.
    val values = remember { mutableStateMapOf<String, String>() }
    val fallbackTitle = "MCP server needs additional input."
    // Scrolling is added only when expanded is true; otherwise the column takes its full content
    // height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(16.dp))
            .border(BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant), RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHighest)
            .then(if (expanded) Modifier.verticalScroll(rememberScrollState()) else Modifier)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Header with MCP server name and description
        val title = `object`.optString("title").ifBlank { `object`.optString("description", fallbackTitle) }
        // The description is shown separately only when a title key exists, since without one it
        // already serves as the title.
        val desc = if (`object`.has("title")) `object`.optString("description") else ""
        Text(title)
        if (desc.isNotBlank()) {
            Text(desc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        // Dynamic fields
        items.forEach { item ->
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Required fields are marked with a trailing asterisk.
                val labelText = if (item.required) "${item.label} *" else item.label
                Text(labelText, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurface)
                if (item.enum != null) {
                    // Select field (dropdown)
                    var expandedDD by remember { mutableStateOf(false) }
                    val bd = MaterialTheme.colorScheme.outlineVariant
                    // The first enum value is displayed when nothing is picked yet, but it is
                    // stored in values only after an explicit pick.
                    val default = (item.enum.firstOrNull() ?: "")
                    val selected = values[item.key] ?: default
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(RADIUS_COMPACT.dp))
                            .border(BorderStroke(1.3.dp, bd), RoundedCornerShape(RADIUS_COMPACT.dp))
                            .clickable { expandedDD = true }
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                    ) {
                        Text(selected, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                        DropdownMenu(expandedDD, { expandedDD = false }) {
                            item.enum.forEach { opt ->
                                DropdownMenuItem(text = { Text(opt) }, onClick = { values[item.key] = opt; expandedDD = false })
                            }
                        }
                    }
                } else {
                    // Input field
                    val inputStyle = MaterialTheme.typography.bodyMedium
                    OutlinedTextField(
                        value = values[item.key] ?: "",
                        onValueChange = { values[item.key] = it },
                        textStyle = inputStyle,
                        singleLine = true,
                        placeholder = { Text(item.desc.ifBlank { if (item.required) "Required" else "Optional" }, style = inputStyle) },
                        visualTransformation = if (item.isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                        keyboardOptions = KeyboardOptions(keyboardType = if (item.isPassword) KeyboardType.Password else KeyboardType.Text),
                        shape = RoundedCornerShape(RADIUS_COMPACT.dp),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }

        // Cancel + confirm buttons, right-aligned
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = onCancel) { Text("Cancel") }
            Spacer(Modifier.width(8.dp))
            // Confirm is always enabled and sends only the entered values, with no check of
            // required fields.
            Button(onClick = { onSubmit(values.toMap()) }) { Text("Confirm") }
        }
    }
}
