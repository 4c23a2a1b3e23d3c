/*
 * Runs one agent session screen for the "cc" engine. It keeps a window of committed transcript
 * entries indexed by absolute position, sometimes with a detached tail of the newest rows, and
 * rebuild() turns these, pending send bubbles and streaming buffers into the published block list.
 * Live data arrives as frames through applyFrame() from the stream loop in startSync(). History
 * reads run through reconcile(), which reconcileMutex serializes and which checks session, account
 * and historySourceRevision so that results from an older read are dropped. Sends go either
 * straight to delivery or through an on-disk outbox, and each PendingBubble keeps its sending,
 * waiting, failed and retry state until a matching user_text row is committed. start() must run
 * first, and detach(), onForeground() and a repeated start() stop and re-arm the stream, watchdog,
 * keepalive and push-health jobs.
 */
package com.belmevo.app.ui.cc

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.accessory.QuanemexAccessoryManager
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.NewSessionConfigStore
import com.belmevo.app.data.media.PhoneMediaRefusalLedger
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCSubagentRosterAgent
import com.belmevo.app.data.model.CCTodoList
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ring.RingConversation
import com.belmevo.app.ui.components.EngineModelStore
import com.belmevo.app.util.AgentSendRetryTicker
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.SortedMap
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import com.belmevo.app.util.AgentSessionAdoptedEvents
import com.belmevo.app.util.isCanonicalSessionUuid
import kotlinx.coroutines.flow.SharedFlow
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.remote.CCBridgeOfflineException
import com.belmevo.app.ui.codex.CodexWatchLeases
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import com.belmevo.app.data.media.PhoneMediaSendFailure
import com.belmevo.app.util.L10n
import kotlinx.coroutines.withTimeoutOrNull
import com.belmevo.app.util.indicatesUnresumableSession
import com.belmevo.app.util.isClaudeApiErrorNotice
import org.json.JSONObject
import com.belmevo.app.util.PhoneNetworkReachability
import kotlinx.coroutines.sync.withLock
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.service.PushReadEvidence
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.CoroutineStart
import com.belmevo.app.ui.cc.AgentOlderPagePresentation.Slot
import com.belmevo.app.ui.chat.PendingAttachment
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.ui.codex.CodexMediaRecoveryPolicy
import java.util.UUID
import androidx.compose.runtime.mutableStateListOf
import com.belmevo.app.util.AgentSendDeliveryTimeout
import android.util.AtomicFile
import com.belmevo.app.data.model.CCOption
import com.belmevo.app.data.model.CCQuestion
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import org.json.JSONArray
import com.belmevo.app.accessory.AccessoryAgentSource
import com.belmevo.app.accessory.AccessoryAgentState
import kotlinx.coroutines.NonCancellable
import android.app.Application
import com.belmevo.app.data.model.CCTodoDeriveResult
import dagger.hilt.android.lifecycle.HiltViewModel

// ---- from CCSessionViewModel.10.kt


// Upper bound on the entries kept in the detached tail.
private const val TAIL_WINDOW = 512
// ---- from CCSessionViewModel.18.kt


private const val DiscardedAskRetentionMs = 24L * 60 * 60 * 1000

/**
 * Compile-time string tags naming replayed record kinds: user and assistant text and thinking,
 * tool use and result, terminal input and output, permission and ask-user exchanges, terminal
 * prompts, errors, compaction and meta.
 */
private object CCReplayWire {
    const val UserText = "ccUserText"
    const val AssistantText = "ccAssistantText"
    const val AssistantThinking = "ccAssistantThinking"
    const val ToolUse = "ccToolUse"
    const val ToolResult = "ccToolResult"
    const val TerminalOutput = "terminalOutput"
    const val TerminalInput = "terminalInput"
    const val Permission = "ccPermission"
    const val PermissionResolution = "ccPermissionResolution"
    const val PermissionResultCheck = "ccPermissionResultCheck"
    const val PermissionResult = "ccPermissionResultReport"
    const val AskUser = "ccAskUser"
    const val AskUserResult = "ccAskUserResult"
    const val AskUserResolution = "ccAskUserResolution"
    const val AskUserResultCheck = "ccAskUserResultCheck"
    const val AskUserTermPrompt = "ccTermPromptAsk"
    const val AskUserTermResolution = "ccTermPromptAnswer"
    const val TermPromptResolved = "ccTermPromptResolved"
    const val AskUserResultReport = "ccTermPromptResult"
    const val Error = "ccError"
    const val Compaction = "ccCompactionOverlap"
    const val Meta = "ccMeta"
}

private fun makeFinalTerminalDraft(
    baseline: StringBuilder,
    snapshotDraft: StringBuilder?,
): StringBuilder {
    // The elvis return covers both a null and an empty snapshot, because takeIf turns an empty
    // string into null before any mapping runs; the caller then gets a plain copy of baseline.
    val draft = snapshotDraft?.toString()
        ?.takeIf { it.isNotEmpty() }
        ?.asIterable()
        ?.joinToString("") { ch ->
            when (ch) {
                '\r' -> "\n"
                '\n', '\b', '\u007f', '\u001b' -> ch.toString()
                else -> if (ch.code < 32) "" else ch.toString()
            }
        }
        ?: return StringBuilder(baseline)
    return StringBuilder(baseline).apply { append(draft) }
}




/**
 * Hilt supplies every constructor dependency. The application context serves transcript cache
 * setup, reachability, the outbox store and the ask-draft files.
 */
@HiltViewModel
class CCSessionViewModel @Inject constructor(
    @ApplicationContext internal val appContext: Context,
    internal val api: QuanemexCloudAPI,
    private val e2eCodec: E2ECodec,
    private val e2eKeyStore: E2EKeyStore,
    private val agentDisplayMode: AgentDisplayMode,
    private val presenceStore: CcPresenceStore,
    private val accessoryManager: QuanemexAccessoryManager,
    /** Engine model list + last choice. */
    val engineModels: EngineModelStore,
    val newSessionConfig: NewSessionConfigStore,
    private val workDevices: AgentWorkDeviceStore,
) : ViewModel() {
    /**
     * One extra buffer slot lets tryEmit succeed without suspending while a collector is behind.
     * With no collector attached the value is not kept, because the flow has no replay.
     */
    private val _draftRestores = MutableSharedFlow<String>(extraBufferCapacity = 1)

    val draftRestores = _draftRestores.asSharedFlow()

    /**
     * applyMediaRefusalToBubble depends on tryEmit's result here: only a successful emit leads to
     * waiting for the composer's confirmation and then discarding the failed bubble.
     */
    private val _restoreRequests = MutableSharedFlow<AgentDraftRestore>(extraBufferCapacity = 1)

    val restoreRequests = _restoreRequests.asSharedFlow()

    /**
     * Carries text and attachments handed back to the composer when a send is discarded or cannot
     * be written to the outbox.
     */
    private val _deletedSends = MutableSharedFlow<AgentDeletedSend>(extraBufferCapacity = 1)

    val deletedSends = _deletedSends.asSharedFlow()

    /**
     * Lazy, so the outbox store is looked up from the application context only on first use,
     * normally the restoreOutbox() call in start().
     */
    private val outbox: CCOutboxStore by lazy { CCOutboxStore.get(appContext) }

    // ── Live state ──────────────────────────────────────────────────────────

    private val _isWorking = MutableStateFlow(false)

    /**
     * Mirrors isWorkingTurn on every rebuild(); interruptTurn() also writes the backing flow
     * directly after the server answers.
     */
    val isWorking = _isWorking.asStateFlow()

    /**
     * True only while an interrupt request is in flight. interruptTurn() returns early while it is
     * set, so repeated taps send one request.
     */
    private val _interruptPending = MutableStateFlow(false)

    val interruptPending = _interruptPending.asStateFlow()

    /**
     * Set after the server reports "interrupted"; send(), sendMessage() and
     * continueAfterInterrupt() clear it again.
     */
    private val _turnWasInterrupted = MutableStateFlow(false)

    val turnWasInterrupted = _turnWasInterrupted.asStateFlow()

    /** The engine token for this transcript. */
    internal val engine = "cc"

    /**
     * Started by start(), onForeground() and resumeAfterReturn(), and stopped by detach() and
     * onCleared(). Its callback is built from this view model by accessoryCallback().
     */
    private val accessoryAdapter = CCAccessoryAdapter(accessoryManager, accessoryCallback())

    /**
     * Configures the transcript cache here, before start() or persistCache() can load or save
     * through it.
     */
    init {
        AgentTranscriptCache.configure(appContext)
    }

    // ── State ───────────────────────────────────────────────────────────────

    internal val entries = mutableListOf<CCEntry>()

    /**
     * Highest entry total seen from appends, raised with maxOf. reconcileLocked() instead sets it
     * to the slice total exactly, which is how a shrunken transcript lowers it.
     */
    private var total = 0

    /**
     * Together with the other committedMemo fields, records the inputs of the last
     * committedBlocks() run; any difference forces the rows to be rebuilt.
     */
    private var committedMemoCarry = false

    /**
     * Absolute transcript index of entries[0]. The window covers committedStartIndex until
     * committedStartIndex + entries.size, and 0 means nothing older exists.
     */
    internal var committedStartIndex = 0

    private var committedMemo: List<CCBlock> = emptyList()

    /**
     * Starts at -1 while entriesVersion starts at 0, so the first committedBlocks() call always
     * builds rows instead of returning the empty memo.
     */
    private var committedMemoVersion: Int = -1

    private var committedMemoStart: Int = -1

    /**
     * Backoff scheduler for catch-up reads. Its attached flag also decides whether a read failure
     * counts against the Mac path.
     */
    private val catchUpRetries = CCCatchUpRetryScheduler(viewModelScope)

    /**
     * Row count of the first tail read, used when nothing is held and the window is not anchored.
     * The fallback read after a big gap uses the same count.
     */
    private val kInitialWindow = 40

    /**
     * Streaming assistant text keyed by content index; the sorted map makes rebuild() show the
     * parts in index order. It is cleared when committed assistant_text arrives, on an idle status
     * and whenever the window is replaced.
     */
    private val streamText: SortedMap<Int, StringBuilder> = sortedMapOf()

    /**
     * Same keying and clearing as streamText, for thinking deltas.
     */
    private val streamThinking: SortedMap<Int, StringBuilder> = sortedMapOf()

    /**
     * Local sends not yet seen in the transcript, in send order. clearMatchedPending() removes
     * each one once a committed user_text row carries its text or outbox marker.
     */
    private val pending = mutableListOf<PendingBubble>()

    /**
     * Rendered block list; only rebuild() assigns it.
     */
    private val _blocks = MutableStateFlow<List<CCBlock>>(emptyList())

    val blocks = _blocks.asStateFlow()

    /**
     * Starts as Syncing. A successful read or a WatchOk frame makes it Live, and
     * AgentLiveSyncPolicy moves it to Interrupted after repeated stream failures.
     * reconcileLocked() leaves Interrupted alone, while a live frame, WatchOk or retryLiveSync()
     * ends it.
     */
    private val _syncState = MutableStateFlow<CCSyncState>(CCSyncState.Syncing)

    val syncState = _syncState.asStateFlow()

    private val _catchUpCaption = MutableStateFlow<CCCatchUpCaption>(CCCatchUpCaption.Hidden)

    val catchUpCaption = _catchUpCaption.asStateFlow()

    /**
     * Set true once a cached transcript has been painted during start().
     */
    private var restoredCachedPaper by mutableStateOf(false)

    /**
     * Starts true. It is cleared once entries are shown, a read succeeds or the source is known to
     * be missing.
     */
    private val _attaching = MutableStateFlow(true)

    val attaching = _attaching.asStateFlow()

    /**
     * Bumped on every change to entries; committedBlocks() and refreshTodoList() compare it to
     * skip work.
     */
    internal var entriesVersion: Int = 0

    /**
     * Bumped by retryImage() when recovery had given up, so the memoized committed rows are
     * rebuilt even though entries did not change.
     */
    internal var mediaGiveUpVersion: Int = 0

    /**
     * Bumped whenever the detached tail is created, grown or trimmed; refreshTodoList() keys on it
     * as well as on entriesVersion.
     */
    private var detachedVersion: Int = 0

    /**
     * Newest committed rows kept aside while the window shows an older range. While it is set,
     * committedEnd is its end, appendCommitted() adds to it instead of entries, and rebuild()
     * hides pending bubbles and streaming buffers.
     */
    private var detachedTail: DetachedTail? = null

    /**
     * Set by detach() and cleared by resumeAfterReturn(); while it is true, resumeWaiting() does
     * nothing.
     */
    private var detached = false

    /**
     * Whether rows hidden on the official window come right before entries[0]. It is passed to the
     * row builder and recomputed whenever the window start moves.
     */
    private var windowHiddenCarry = false

    /**
     * Holds the single running window read. launchWindowRead() stores it and its completion
     * handler clears it; the attach and unload calls refuse to run while it is set.
     */
    private var windowJob: Job? = null

    /**
     * Bumped by resetHistorySource(). Every read captures it and drops its result if it changed,
     * so rows from a rewritten source never mix with an older read.
     */
    internal var historySourceRevision: Int = 0

    /**
     * True while a history read is requested or running; remoteHeldBeyondGap() reads it to decide
     * whether live appends are held.
     */
    private var historyReadPending = false

    /**
     * Partially received history batch and the scope key it belongs to. It is kept across a failed
     * read so the next attempt resumes from its end, and discarded when the key or start index
     * differs.
     */
    private var stagedHistoryRead: Pair<String, CCHistoryReadBatch<CCEntry>>? = null

    /**
     * Latest entry count from WatchOk, appends or slices. It is null until the first report and
     * again after resetHistorySource().
     */
    private var lastKnownEntryCount: Int? = null

    /**
     * Window start at which the local archive had no page ending there; canAttachOlderLocal stays
     * false until the start moves.
     */
    private var localOlderMissingAt: Int? = null

    /**
     * Set by the UI through setReadingPosition.
     */
    private var readingPosition: CCReadingPosition? = null
    internal fun setReadingPosition(position: CCReadingPosition) { readingPosition = position }

    /**
     * True after a reconcile failed and until the next one succeeds; it feeds the catch-up
     * caption.
     */
    private var catchUpReconcileFailed = false

    /**
     * Consecutive live-stream failures as counted by AgentLiveSyncPolicy; a live frame or
     * retryLiveSync() resets it to 0.
     */
    private var liveSyncFailures = 0

    /**
     * Set only when a read fails while no entries are shown, classified from the error and
     * connectivity.
     */
    private val _readFailure = MutableStateFlow<CCTranscriptReadFailure?>(null)

    val readFailure = _readFailure.asStateFlow()

    /**
     * Raised when a read returns notFound after the transcript had been seen; a successful read
     * clears it.
     */
    private val _sourceMissing = MutableStateFlow(false)

    val sourceMissing = _sourceMissing.asStateFlow()

    /**
     * Emitted by manualRefresh() after its read, whatever the outcome.
     */
    private val _historyRetryRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    val historyRetryRequests = _historyRetryRequests.asSharedFlow()

    /**
     * Null when no turn is working. Otherwise it holds the tokens, start time, running tool, verb
     * and tip that rebuild() computed.
     */
    private val _working = MutableStateFlow<CCWorking?>(null)

    val working = _working.asStateFlow()

    /**
     * 0 means no working clock is running; rebuild() resets it to 0 when the turn stops.
     */
    private var workingSinceMs: Long = 0L

    /**
     * Cleared by retry() and by a BridgeOnline frame. clearFatal(L10n.transcriptLoadFailed) also
     * clears it after a successful read or an in-step WatchOk.
     */
    private val _fatalError = MutableStateFlow<String?>(null)

    val fatalError = _fatalError.asStateFlow()

    /**
     * Holds a single notice. showNotice() overwrites it, and clearNotice() clears it only while it
     * still shows the given text, so clearing an old notice never hides a newer one.
     */
    private val _transientError = MutableStateFlow<String?>(null)

    val transientError = _transientError.asStateFlow()

    /**
     * Permission or question request waiting for an answer from the phone. Answering clears it
     * first, and restorePendingQuestion() puts it back on failure.
     */
    private val _pendingQuestion = MutableStateFlow<CCFrame.ControlRequest?>(null)

    val pendingQuestion = _pendingQuestion.asStateFlow()

    /**
     * Terminal prompt with options that is not an ask-user question; it is answered through
     * answerTermPrompt() or the accessory.
     */
    private val _pendingTermPrompt = MutableStateFlow<CCFrame.TermPrompt?>(null)

    val pendingTermPrompt = _pendingTermPrompt.asStateFlow()

    /**
     * Ask-user question currently shown. Runner asks are also written to disk by persistAskDraft()
     * and restored in start().
     */
    internal val _activeAsk = MutableStateFlow<CCAskRequest?>(null)

    val activeAsk = _activeAsk.asStateFlow()

    /**
     * Whether older history exists before the window, as AgentOlderPagePresentation decides from
     * the window start.
     */
    private val _hasOlder = MutableStateFlow(false)

    val hasOlder = _hasOlder.asStateFlow()

    /**
     * True while loadEarlier() runs; it blocks a second page load and any local older attach.
     */
    private val _loadingOlder = MutableStateFlow(false)

    val isLoadingOlder = _loadingOlder.asStateFlow()

    /**
     * Set when an older page could not be loaded or did not line up with the window start.
     */
    private val _olderPageFailed = MutableStateFlow(false)

    val olderPageFailed = _olderPageFailed.asStateFlow()

    /**
     * Status text for the older-history slot, managed by refreshOlderPageStatus().
     */
    private val _olderPageStatus = MutableStateFlow<String?>(null)

    val olderPageStatus = _olderPageStatus.asStateFlow()

    // ── Task list ───────────────────────────────────────────────────────────
    private val _todoList = MutableStateFlow<CCTodoList?>(null)

    val todoList = _todoList.asStateFlow()

    /**
     * Starts collapsed; toggleTaskListPanel() flips it.
     */
    val taskListPanelCollapsed: MutableStateFlow<Boolean> = MutableStateFlow(true)

    // ── Subagent roster ─────────────────────────────────────────────────────
    private val _subagentRoster = MutableStateFlow<List<CCSubagentRosterAgent>>(emptyList())

    val subagentRoster = _subagentRoster.asStateFlow()

    /** Default-COLLAPSED. */
    val subagentRosterExpanded = MutableStateFlow(false)

    // ── File preview ────────────────────────────────────────────────────────
    private val _filePreviewSessionId = MutableStateFlow("")

    /**
     * Follows sessionId through setSessionId().
     */
    val filePreviewSessionId: StateFlow<String> = _filePreviewSessionId.asStateFlow()

    /**
     * Empty before start(), "new" for a thread with no real id yet, and the real id after
     * adoptSession().
     */
    internal var sessionId: String = ""

    /**
     * Terminal that typed input goes to. It is learned from ccTermStart() or from a live-session
     * lookup in deliver().
     */
    private var termId: String? = null

    /**
     * Working directory passed to terminal starts and outbox records; set in start().
     */
    private var cwd: String = ""

    /**
     * Time of the last progress signal; armDeliveryTimeout() compares it with the send time.
     */
    private var lastProgressAt = now()

    /**
     * Time of the last frame or stream sequence; the watchdog restarts the stream once it is more
     * than 45 s old.
     */
    private var lastFrameAt = now()

    private var watchdogJob: Job? = null

    private var keepaliveJob: Job? = null

    private var streamJob: Job? = null

    /**
     * Raw working flag from engine signals. The working row and accessory state also require
     * !runnerPresumedDead and !turnEndedExternally.
     */
    private var isWorkingTurn = false

    /**
     * Serializes reconcile() so that two history reads never change entries at the same time.
     */
    internal val reconcileMutex = Mutex()

    /**
     * Consecutive failed first reads counted in start(); AgentTranscriptOpenPolicy uses it to
     * decide whether to report a failed Mac path.
     */
    private var reconcileMisses = 0

    /**
     * True after WatchOk and false after WatchFailed. Degraded polling stops itself when it finds
     * this true.
     */
    private var pushHealthy = false

    private var watchOkWatchdogJob: Job? = null

    /**
     * Production push-health timings: the deadline before degraded polling, the poll interval and
     * the WatchOk silence window.
     */
    private val pushHealthTiming = CCPushHealthTiming.production

    /**
     * Output tokens from Usage frames. send() and sendMessage() reset it to 0 so each turn counts
     * from zero.
     */
    private var liveUsageTokens = 0

    /** Official-TUI status labels. */
    private var officialTuiVerb: String? = null

    /**
     * When true, the working clock comes from the official TUI's elapsed seconds, and
     * armWorkingFromEngineSignal() does not start a local one.
     */
    private var officialTuiElapsed = false

    /**
     * Only positive token counts from TuiStatus are stored; rebuild() clears it when the turn
     * stops.
     */
    private var officialTuiTokens: Int? = null

    private var officialTuiTip: String? = null

    // ── Media retrieval ─────────────────────────────────────────────────────

    internal val mediaRefreshJobs = mutableMapOf<Int, Job>()

    /**
     * Indices whose refresh was requested again while a job for them was still running, so the
     * refresh can be replayed.
     */
    internal val pendingMediaRefreshes = mutableSetOf<Int>()

    /**
     * Bumped by cancelMediaRefreshes(). Jobs and the delayed recovery pass compare it and stop if
     * it changed.
     */
    internal var mediaRefreshGeneration: Long = 0L

    /**
     * For each absolute index, the number of recovery attempts and the time of the last one; each
     * recoverLoadedMedia() pass prunes it to the current window.
     */
    private val mediaRecoveryAttempts = mutableMapOf<Int, Pair<Int, Long>>()

    /**
     * The single delayed follow-up run of recoverLoadedMedia(), 5 s after a pass left media
     * missing.
     */
    private var mediaRecoveryJob: Job? = null

    /**
     * Keys of tool images the user opened; tool images not in this set are skipped by recovery.
     */
    private val _openedToolImages = MutableStateFlow<Set<String>>(emptySet())

    val openedToolImages = _openedToolImages.asStateFlow()

    /**
     * Bubbles that already had their one stalled-first-inject retry; retryStalledFirstInject()
     * passes membership to the policy.
     */
    private val retriedFirstInjectIds = mutableSetOf<String>()

    /** This install's permanent media-restore decisions. */
    private val mediaRefusals = PhoneMediaRefusalLedger()

    /**
     * Absolute ranges changed since the last cache save; persistCache() hands them over together
     * with the held windows.
     */
    internal val archiveDirty = CCArchiveDirtyRanges()

    /**
     * Links send request ids to bubble ids so a terminal refusal detail can be attached to the
     * right bubble.
     */
    private val refusals = CCRefusalBinding()

    private val _windowDetached = MutableStateFlow(false)

    val windowDetached = _windowDetached.asStateFlow()

    /**
     * Set by the UI. While it is true, unloadWindowTail() does nothing; reconcile() allows the
     * big-gap swap only while it is true.
     */
    private var followingLatest = true
    internal fun setFollowingLatest(following: Boolean) { followingLatest = following }

    /**
     * Counter bumped on every re-anchor, so observers see each one even when the window ends up
     * with the same rows.
     */
    private val _latestReanchors = MutableStateFlow(0)

    internal val latestReanchors = _latestReanchors.asStateFlow()

    /**
     * At most one active outbox delivery job per bubble id; each job removes itself when it ends.
     */
    private val outboxJobs = mutableMapOf<String, Job>()

    /**
     * Lazy, so the reachability flow is created on first use, which is the collector started in
     * init.
     */
    private val reachability: StateFlow<Boolean> by lazy { reachabilityFlow() }

    /**
     * The ticker gets hasNetworkRetryWork() as its condition and runNetworkRetry() as its action;
     * rebuild() kicks it whenever a bubble is waiting.
     */
    private val networkRetryTicker = AgentSendRetryTicker(
        viewModelScope,
        { hasNetworkRetryWork() },
        { runNetworkRetry() },
    )

    private fun accessoryCallback(): (CCFrame.TermPrompt, Int) -> Unit = CCSessionViewModelAccessoryAdapter(this)

    private fun reachabilityFlow(): StateFlow<Boolean> = PhoneNetworkReachability.online(appContext)

    /** Bubbles waiting for the network keep the retry ticker going. */
    private fun hasNetworkRetryWork(): Boolean = pending.any { it.waiting }

    private fun runNetworkRetry() = resumeWaiting()

    /** A StateFlow repeats no value, so a later true is the way back online. */
    private fun onReachabilityChanged(reachable: Boolean, firstEmission: Boolean) {
        // The first value only reports the state at subscription, so it triggers nothing. For
        // emissions true, false, true, only the third calls resumeWaiting().
        if (reachable && !firstEmission) resumeWaiting()
    }

    init {
        // Follows network reachability for the life of the view model; the first emission is flagged.
        viewModelScope.launch {
            var firstEmission = true
            reachability.collect { reachable ->
                onReachabilityChanged(reachable, firstEmission)
                firstEmission = false
            }
        }
    }

    private var todoDerivedFrom: Triple<Int, Int, CCTodoList?>? = null

    /**
     * rebuild() latches this true once entries are non-empty. sourceRecordWasSeen() then treats a
     * notFound read as a missing source.
     */
    private var sawSourceContent = false

    /**
     * Set when a TermTurn frame reports the turn stopped. It hides the working row until a send or
     * a running TermTurn clears it.
     */
    private var turnEndedExternally = false

    /**
     * Makes start() initialize only once; later calls go through resumeAfterReturn().
     */
    private var started = false

    /**
     * Terminal started ahead of the first message of a new session. prewarmConsumed becomes true
     * once a message is typed into it; otherwise reapIfAbandoned() stops it.
     */
    private var prewarmTermId: String? = null

    private var prewarmConsumed = false

    private var prewarmJob: Job? = null

    /**
     * Real session UUID learned for a "new" thread before adoption; streamSessionId() and
     * new-thread sends use it.
     */
    private var pendingRealSessionId: String? = null

    /**
     * Last stream sequence seen. At 0, startSync() asks for -1; otherwise the stream resumes from
     * this value.
     */
    private var lastSeq: Long = 0

    /**
     * True once a read or a cached slice fixed the absolute position of entries; window operations
     * and older-page lookups require it.
     */
    private var anchored = false

    private var askCheckJob: Job? = null

    /**
     * Account active at start(). Answers and verifications are refused under another account, and
     * the account is part of the ask-draft file name.
     */
    private var askAccountId: String? = null

    /**
     * Lets only one verifyAskResult() request run at a time.
     */
    private var verifyingAsk = false

    /**
     * Set when the runner is presumed dead. It turns off the working row and shows the error
     * accessory state until progress arrives or retry() runs.
     */
    private var runnerPresumedDead = false

    private var degradedPollJob: Job? = null

    private var degradedDeadlineJob: Job? = null

    private var paperPresented = false
    internal fun setPaperPresented(presented: Boolean) { paperPresented = presented }

    /**
     * True while entries came from the cache and no live read has replaced them. reconcileLocked()
     * then reads from one row before the end and checks the overlap for drift.
     */
    private var paintedFromCache = false

    /**
     * Row builder for committed entries; it also answers whether the rows after a given index are
     * hidden.
     */
    private val committedRows = CCCommittedRows()

    private var committedMemoGiveUp = -1

    /**
     * Starts at -1 so the first refreshTodoList() never matches detachedVersion, which starts at
     * 0.
     */
    private var todoDerivedDetached = -1

    // ── Core ────────────────────────────────────────────────────────────────

    fun ringConversation(key: String): RingConversation =
        RingConversation("claudecode", key, api.workDevices.context(engine)?.workDeviceId ?: "")

    // A detached tail, when present, defines where the committed history ends.
    private val committedEnd: Int
        get() = detachedTail?.end ?: (committedStartIndex + entries.size)
    // Local archive rows can be attached only for an anchored, idle window that
    // has not already found the archive missing at the current start index.
    val canAttachOlderLocal: Boolean
        get() = anchored &&
            committedStartIndex > 0 &&
            localOlderMissingAt != committedStartIndex &&
            windowJob == null &&
            !_loadingOlder.value
    /**
     * Newest committed rows: the detached tail when present, else the window.
     */
    private val newestCommitted: List<CCEntry>
        get() = detachedTail?.entries ?: entries
    val windowStart: Int get() = committedStartIndex
    private var sessionAccountId: String? = null
    private val publishedActiveAsk: CCAskRequest?
        get() = _activeAsk.value
    private val accountSwitched: Boolean
        get() = sessionAccountId != api.currentUserIdForStorage()
    private var isReplaying = false
    private var pendingAskRequest: CCAskRequest? = null
    private var pendingPermission: CCFrame.ControlRequest? = null
    private var terminalDraft = StringBuilder()
    private var seen = mutableSetOf<String>()

    /**
     * NEW equals the "new" literal used elsewhere in the class; deliver() compares against it.
     */
    private companion object {
        const val NEW: String = "new"
    }

    /**
     * Newest committed rows kept aside while the window shows older ones. start is the absolute
     * index of entries[0], and hiddenBefore is the carry flag for rows before it.
     */
    private class DetachedTail(
        var start: Int,
        val entries: MutableList<CCEntry>,
        var hiddenBefore: Boolean,
    ) {
        val end: Int get() = start + entries.size
        /**
         * Drops up to amount rows from the front and advances start by the number actually
         * dropped. The last user_text row among the dropped ones sets hiddenBefore. Example: start
         * 100 with 5 rows and amount 7 drops all 5, leaving start 105 and an empty list.
         */
        fun dropFirst(amount: Int) {
            val count = amount.coerceAtMost(entries.size)
            // The last dropped user row decides whether hidden rows precede the tail.
            repeat(count) { entries[it].takeIf { entry -> entry.kind == "user_text" }?.let { entry -> hiddenBefore = entry.hiddenOnOfficialWindow } }
            entries.subList(0, count).clear()
            start += count
        }
    }

    // State of one pending chat bubble: its text, send and retry flags, outbox data, failure
    // details and delivery receipt.
    private data class PendingBubble(
        val id: String,
        val text: String,
        var failed: Boolean,
        var retryAllowed: Boolean = true,
        var sending: Boolean = true,
        var queued: Boolean = false,
        var outboxId: String? = null,
        var outboxSession: String? = null,
        val attachments: List<CCOutboxAttachment> = emptyList(),
        var waiting: Boolean = false,
        var failureCause: CCOutboxFailureReason? = null,
        var failureReason: String? = null,
        var failureDetail: String? = null,
        val sentAt: Long = System.currentTimeMillis(),
        val receipt: CcDeliveryReceiptState = CcDeliveryReceiptState()
    )

    /**
     * True when live appends must not be applied: CCReadHold decides this from the pending read,
     * the staged batch, and cached rows painted before anchoring. applyAppend() then only records
     * the count, and rebuild() hides streaming buffers.
     */
    private fun remoteHeldBeyondGap(): Boolean = CCReadHold.holdsRemote(
        historyReadPending,
        stagedHistoryRead?.second,
        paintedFromCache && !anchored && entries.isNotEmpty(),
    )

    /**
     * Any sign that the transcript existed: content seen, entries held, a committed end above 0 or
     * a known count above 0. With such a sign, a notFound read counts as a missing source.
     */
    private fun sourceRecordWasSeen(): Boolean =
        sawSourceContent || entries.isNotEmpty() || committedEnd > 0 ||
            (lastKnownEntryCount ?: 0) > 0

    /**
     * Bumping the revision makes every in-flight read fail its scope check. The staged batch and
     * known count are dropped because they belong to the old source.
     */
    private fun resetHistorySource() {
        historySourceRevision++
        historyReadPending = true
        stagedHistoryRead = null
        lastKnownEntryCount = null
    }

    /**
     * A forced read resets the history source first. Errors are swallowed here because reconcile()
     * has already recorded the failure and scheduled a retry before rethrowing.
     */
    private fun scheduleHistoryRead(forceFull: Boolean = false) {
        if (forceFull) resetHistorySource() else historyReadPending = true
        viewModelScope.launch { runCatching { reconcile(forceFull = forceFull) } }
    }

    fun toggleTaskListPanel() {
        taskListPanelCollapsed.value = !taskListPanelCollapsed.value
    }

    fun toggleSubagentRoster() {
        subagentRosterExpanded.value = !subagentRosterExpanded.value
    }

    /**
     * Keeps the file-preview flow in step with every session id change.
     */
    private fun setSessionId(value: String) { sessionId = value; _filePreviewSessionId.value = value }

    // Tool images the user opened, keyed "<sessionId>|<blockId>"; any other tool image stays closed.
    fun toolImageKey(blockId: String): String = "$sessionId|$blockId"

    /**
     * Builds the open-state key from the same block id form that committed rows use, stable id
     * plus absolute index, so openToolImage() and this check agree.
     */
    fun toolImageClosed(e: CCEntry, absoluteIndex: Int) = CCUserAttachmentPolicy.isToolImage(e) &&
        toolImageKey(ccCommittedBlockId(e.stableId, absoluteIndex)) !in _openedToolImages.value

    /**
     * Opening the same image again does nothing; the first open also calls retryImage(), which
     * starts loading the media.
     */
    fun openToolImage(blockId: String) {
        val key = toolImageKey(blockId)
        if (key in _openedToolImages.value) return
        _openedToolImages.value = _openedToolImages.value + key
        retryImage(blockId)
    }

    private fun now(): Long = System.currentTimeMillis()

    /**
     * Id used for streaming, watching and decryption, computed from sessionId and
     * pendingRealSessionId, so a "new" thread can follow its real session before adoption.
     */
    private fun streamSessionId() = ccNewSessionStreamId(sessionId, pendingRealSessionId)

    // Switches to the real session id once the adopt policy accepts the proof, then restarts sync.
    private fun maybeAdoptDraft(proof: CCNewSessionAdoptProof) {
        val real = pendingRealSessionId
        // Adoption needs the policy's approval for this proof and a pending real id; a missing or
        // non-canonical id leaves the thread as "new".
        if (!ccShouldAdoptNewSessionDraft(
                sessionId,
                real != null && isCanonicalSessionUuid(real),
                proof,
            ) || real == null
        ) return
        adoptSession(real)
        // The sequence restarts from 0 because the stream now runs under the adopted id; the
        // degraded deadline is armed now that a real id exists.
        lastSeq = 0L
        startSync()
        armDegradedDeadline()
        AgentSessionAdoptedEvents.emit("claudecode", real, true)
    }

    /**
     * The first call sets up the session: identity and ask draft, outbox, then either a fresh
     * "new" thread or a restore-and-read of an existing one. Every call with a real id opens the
     * watch lease, and later calls then go through resumeAfterReturn().
     */
    fun start(resumeSessionId: String, cwd: String) {
        if (resumeSessionId.isNotEmpty() && resumeSessionId != "new") {
            CodexWatchLeases.shared.opened(engine, resumeSessionId)
        }
        if (started) {
            /* Already started: this is a return to the session. */
            resumeAfterReturn()
            return
        }
        started = true
        accessoryAdapter.start()
        setSessionId(resumeSessionId)
        // Must run before restoreAskDraft(), whose file name is derived from this account and the
        // session id set just above.
        askAccountId = api.currentUserIdForStorage()
        restoreAskDraft()
        // Set before restoreOutbox(), which for a "new" session keeps only records owned by this
        // cwd and computer.
        this.cwd = cwd
        restoreOutbox(resumeSessionId)

        // New session: nothing to restore.
        if (resumeSessionId == "new") {
            _attaching.value = false
            _syncState.value = CCSyncState.Live
            // Paints the empty thread; prewarm() then starts a terminal ahead of the first message
            // when cwd is known.
            rebuild()
            prewarm()
            /* Consume a prompt queued for auto-send on the cc engine and send it. */
            val staged = agentDisplayMode.pendingAutoSend.value
            if (staged != null && staged.engine == "cc") {
                agentDisplayMode.consumeAutoSend()
                send(staged.prompt)
            }
        } else {
            /* Show a cached checklist immediately. */
            val seededTodos = AgentTranscriptCache.loadTodoList(engine, resumeSessionId)
            if (seededTodos != null) _todoList.value = seededTodos

            // The restore runs in the background: the cached transcript on IO, then key setup, the
            // live jobs and the first history read.
            viewModelScope.launch {
                /* Account at launch; the restore is dropped if the session or
                 * the account changed while it was loading. */
                val generation = api.currentUserIdForStorage()
                // Filled in by restoreTranscript() on the IO dispatcher; when a slice was
                // restored, its value becomes windowHiddenCarry.
                val usedKeychainInstantPaper = Ref.BooleanRef()
                val history = withContext(Dispatchers.IO) {
                    restoreTranscript(resumeSessionId, usedKeychainInstantPaper, this@CCSessionViewModel)
                }
                // A different session or account now owns the screen, so nothing loaded is
                // applied.
                if (sessionId != resumeSessionId || api.currentUserIdForStorage() != generation) return@launch

                val restoredSlice = history.first
                val initial = history.second
                val restoredEntries = initial?.takeIf { it.isNotEmpty() }
                // Only a non-empty cached transcript is painted. With a slice, the window is
                // anchored at its absolute start; without one, the rows are shown unanchored.
                if (restoredEntries != null) {
                    entries.clear(); entries.addAll(restoredEntries)
                    entriesVersion += 1
                    restoredSlice?.let {
                        val dropped = restoredEntries.size - restoredEntries.size
                        committedStartIndex = it.startIndex + dropped
                        windowHiddenCarry = usedKeychainInstantPaper.element
                        total = it.total
                        anchored = true
                        _hasOlder.value = AgentOlderPagePresentation.hasOlder(committedStartIndex)
                    }
                    // Cached rows show as Syncing until a live read confirms them, and
                    // paintedFromCache makes that read check them for drift.
                    _syncState.value = CCSyncState.Syncing
                    paintedFromCache = true
                    restoredCachedPaper = true
                    rebuild(refreshTasks = seededTodos == null)
                }
                /* Stay in the attaching state while nothing was restored. */
                if (restoredEntries != null) _attaching.value = false else _attaching.value = true
                // Marked before the read starts, so remoteHeldBeyondGap() already sees a read in
                // progress when live appends arrive.
                historyReadPending = true
                /* Bind the session key before reading history; a failure is ignored. */
                runCatching {
                    e2eKeyStore.ensureSessionKey(api, engine, resumeSessionId)
                }
                // The live jobs start after the cached paint and before the first read;
                // armDegradedDeadline() starts the wait for a WatchOk.
                startSync(); startWatchdog(); startKeepalive()
                armDegradedDeadline()

                val loaded = runCatching { reconcile() }
                val ok = loaded.getOrDefault(false)
                // Counts consecutive failed first reads; a success resets it to 0.
                if (!ok) reconcileMisses += 1 else reconcileMisses = 0
                // Passed to the open policy: true when the read failed with
                // CCBridgeOfflineException.
                val relayAcceptedProbe = loaded.exceptionOrNull() is CCBridgeOfflineException

                /* Keep attaching only while the read failed, nothing is shown
                 * and the source is not known to be missing. */
                _attaching.value = if (ok || entries.isNotEmpty() || _sourceMissing.value) false else true

                /* cc sessions: mark the session live when history proves the
                 * channel, otherwise report a failed Mac path when the open
                 * policy says so. Other engines go live on a successful read. */
                if (resumeSessionId != "new" && resumeSessionId.isNotBlank() && engine == "cc") {
                    val destinationReady = ccHistoryProvesChannel(ok)
                    if (destinationReady) {
                        agentDisplayMode.markSessionLive("cc")
                    } else if (
                        catchUpRetries.attached &&
                        loaded.exceptionOrNull() !is CCHistoryScopeChanged &&
                        AgentTranscriptOpenPolicy.shouldPaintLoadFailed(
                            entries.isEmpty(), relayAcceptedProbe, false, reconcileMisses,
                        )
                    ) {
                        // Reported only while catch-up is attached and the failure was not a scope
                        // change such as the session or account moving during the read.
                        agentDisplayMode.markCcMacPathFailed()
                    }
                } else if (ok && resumeSessionId != "new" && resumeSessionId.isNotBlank()) {
                    agentDisplayMode.markSessionLive(engine)
                }
            }
        }
    }

    /* Persists the newest 240 committed rows together with the dirty archive
     * ranges. No-op for an empty snapshot or the "new" id. */
    internal fun persistCache() {
        // Nothing is written for an empty window or without a real session id.
        if (sessionId.isEmpty() || sessionId == "new" || entries.isEmpty()) {
            /* Without a session id there is nothing to persist the dirty set against. */
            if (sessionId.isEmpty() || sessionId == "new") archiveDirty.clear()
            return
        }
        // The known server count takes precedence over total as the saved total.
        val remote = lastKnownEntryCount ?: total
        val detached = detachedTail
        /* Newest 240 committed rows. */
        val held = newestCommitted.takeLast(240)
        // Both held ranges go along with the dirty set, so changed rows can be resolved from
        // whichever list holds them.
        val held2 = if (detached == null)
            listOf(committedStartIndex to entries) else
            listOf(committedStartIndex to entries, detached.start to detached.entries)
        // The saved slice ends at committedEnd, so its start is committedEnd minus its size.
        // Example: a window 0..300 with no tail saves rows 60..300 with start 60, and a tail
        // 500..700 saves its 200 rows with start 500.
        AgentTranscriptCache.saveCCWindow(
            sessionId = sessionId,
            page = CCTranscriptSlice(
                entries = held,
                startIndex = committedEnd - held.size,
                total = remote,
            ),
            changed = archiveDirty.take(held2, remote),
        )
    }

    /**
     * Marks committedStartIndex up to committedEnd. With a detached tail this spans the gap too:
     * window 100..150 and tail 300..400 mark 100..<400.
     */
    private fun markHeldWindowDirty() {
        if (entries.isNotEmpty()) archiveDirty.mark(committedStartIndex..<committedEnd)
    }

    /**
     * Drops older archived pages and re-marks the held window so the next save rewrites it.
     */
    private fun invalidateArchive() {
        AgentTranscriptCache.invalidateOlderPages(engine, sessionId)
        markHeldWindowDirty()
    }

    /* Manual retry: clears the fatal error, restarts the stream and re-reads history. */
    fun retry() {
        _fatalError.value = null
        runnerPresumedDead = false
        // The fatal error and dead-runner flag clear even for a new thread; only real sessions
        // restart the stream and read.
        if (sessionId.isEmpty() || sessionId == "new") return
        streamJob?.cancel()
        startSync()
        retryReadsNow()
    }

    /* Resets the catch-up backoff and schedules a history read right away. */
    fun retryReadsNow() {
        if (sessionId.isEmpty()) return
        if (sessionId == "new") return
        catchUpRetries.reset()
        scheduleHistoryRead()
    }

    /* Schedules a reconciliation through the catch-up retry scheduler. */
    private fun scheduleCatchUpRetry() {
        if (sessionId.isEmpty() || sessionId == "new") return
        catchUpRetries.schedule {
            runCatching { reconcile() }
        }
    }

    private fun catchUpConverged() {
        catchUpRetries.reset()
    }

    //  ── Live streaming ──

    suspend fun manualRefresh(): Boolean {
            if (sessionId.isEmpty()) return false
            if (sessionId == "new") return false
        // Clearing the attempt counts gives every missing media item fresh recovery attempts.
        mediaRecoveryAttempts.clear()
        catchUpRetries.reset()
        // A failed read counts as false; media recovery and the retry signal run either way.
        val refreshed = runCatching { reconcile() }.getOrDefault(false)
        recoverLoadedMedia()
        _historyRetryRequests.tryEmit(Unit)
        // Reports whether the refresh reached the transcript end, from the read result, the
        // committed end and the known count.
        return CCRefreshCoverage.covers(
            refreshed,
            committedEnd,
            lastKnownEntryCount
        )
    }

    fun retryLiveSync() {
        // Only an interrupted live sync can be retried here; the failure count restarts at 0.
        if (_syncState.value != CCSyncState.Interrupted) return
        liveSyncFailures = 0
        _syncState.value = CCSyncState.Syncing
        startSync()
        if (sessionId != "new") {
            scheduleHistoryRead()
        }
    }

    /**
     * Any live frame proves the stream works: the failure count resets, and an Interrupted state
     * returns to Live.
     */
    internal fun onLiveFrame() {
        liveSyncFailures = 0
        if (_syncState.value == CCSyncState.Interrupted) {
            _syncState.value = CCSyncState.Live
        }
    }

    /**
     * Keeps one stream connection loop running and replaces any earlier one. Failures back off 1
     * s, 2 s, 4 s and so on up to 30 s. A normal end resets the delay to 1 s, so even a clean
     * close waits 1 s before reconnecting.
     */
    private fun startSync() {
        streamJob?.cancel()
        streamJob = viewModelScope.launch {
            var backoffMs = 1_000L
            while (true) {
                val streamStarted = Ref.BooleanRef()
                var streamFailed = false
                try {
                    // -1 is sent when no sequence has been seen yet; otherwise the stream is asked
                    // from lastSeq.
                    api.ccStream(streamSessionId(), if (lastSeq > 0) lastSeq else -1L, engine) { seq ->
                        if (seq >= 0) { lastSeq = seq }
                        lastFrameAt = now()
                        // The first sequence of each connection triggers one reconcile, which
                        // picks up entries committed while the stream was down.
                        if (!streamStarted.element) {
                            streamStarted.element = true
                            viewModelScope.launch { runCatching { reconcile() } }
                        }
                    }.collect(LiveFrameCollector(streamStarted, this@CCSessionViewModel))
                    backoffMs = 1_000L  // normal completion
                }
                catch (error: CancellationException) {
                    // Rethrown so that cancelling streamJob ends the loop instead of counting as a
                    // failure.
                    throw error
                }
                catch (error: Exception) { streamFailed = true }
                // The policy updates the count from whether this connection started and whether it
                // failed; past its limit the sync shows as Interrupted.
                liveSyncFailures = AgentLiveSyncPolicy.failures(
                    liveSyncFailures,
                    streamStarted.element,
                    streamFailed
                )
                if (AgentLiveSyncPolicy.isInterrupted(liveSyncFailures)) {
                    _syncState.value = CCSyncState.Interrupted
                }
                delay(backoffMs)
                // Example: three failed connections wait 1 s, 2 s and 4 s. From the sixth failure
                // on, each wait is 30 s.
                backoffMs = minOf(backoffMs * 2, 30_000L)
            }
        }
    }

    //  ── Keepalive & Watchdog ──

    private fun startKeepalive() {
        // Every 4 minutes, re-registers the watch and reconciles, whether or not frames arrived.
        keepaliveJob?.cancel()
        keepaliveJob = viewModelScope.launch {
            while (true) {
                delay(240_000)   // 4 minutes
                watchStream()
                runCatching { reconcile() }
            }
        }
    }

    /**
     * Checks every 15 s. After more than 45 s without a frame it restarts the stream and
     * reconciles, so a silent stream is noticed 45 to 60 s after its last frame. A "new" stream id
     * is skipped.
     */
    private fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = viewModelScope.launch {
            while (true) {
                delay(15_000)
                refreshCatchUpCaption()
                val stale = now() - lastFrameAt > 45_000
                if (stale && streamSessionId() != "new") {
                    streamJob?.cancel()
                    startSync()
                    runCatching { reconcile() }
                    // Resetting the clock makes the next restart wait another 45 s instead of
                    // firing on every tick.
                    lastFrameAt = now()
                }
            }
        }
    }

    /**
     * Waits for a WatchOk; if push is still unhealthy when the deadline passes, degraded polling
     * starts. Only real sessions arm it.
     */
    private fun armDegradedDeadline() {
        if (sessionId.isEmpty() || sessionId == "new") return
        degradedDeadlineJob?.cancel()
        degradedDeadlineJob = viewModelScope.launch {
            delay(pushHealthTiming.missingWatchOkDeadlineMs)
            if (!pushHealthy) { startDegradedPolling() }
        }
    }

    /** While push is unhealthy, reconcile the session on a fixed interval. */
    private fun startDegradedPolling() {
        if (sessionId.isEmpty()) return
        if (sessionId == "new") return
        // At most one polling loop runs at a time.
        if (degradedPollJob?.isActive == true) return
        degradedPollJob = viewModelScope.launch {
            while (true) {
                delay(pushHealthTiming.degradedPollIntervalMs)
                // A healthy push ends the loop before its next reconcile.
                if (pushHealthy) return@launch
                runCatching { reconcile() }
            }
        }
    }

    /** After a silence window, re-open the watch stream and reconcile once. */
    private fun armWatchOkWatchdog(periodic: Boolean) {
        // Only periodic WatchOk frames arm the silence watchdog, and each one restarts the wait.
        if (!periodic) return
        watchOkWatchdogJob?.cancel()
        watchOkWatchdogJob = viewModelScope.launch {
            delay(pushHealthTiming.watchOkSilenceMs)
            watchStream()
            runCatching { reconcile() }
        }
    }

    private fun cancelPushHealthJobs() {
        degradedDeadlineJob?.cancel()
        degradedDeadlineJob = null
        degradedPollJob?.cancel()
        degradedPollJob = null
        watchOkWatchdogJob?.cancel()
        watchOkWatchdogJob = null
    }

    /**
     * Marks a working turn from a stream or status signal and counts the signal as progress.
     */
    private fun armWorkingFromEngineSignal() {
        isWorkingTurn = true
        markProgress()
        // Start the working clock only if none is running and the elapsed time
        // is not taken from the official TUI.
        if (workingSinceMs == 0L && !officialTuiElapsed) workingSinceMs = now()
    }

    private fun markProgress() {
        lastProgressAt = now()
        // Progress means the runner is alive again; its earlier warning is stale.
        if (runnerPresumedDead) {
            runnerPresumedDead = false
            _transientError.value = null
        }
    }

    private fun showNotice(message: String) {
        // A new notice replaces the previous one.
        _transientError.value = message
    }

    internal fun clearNotice(ifEquals: String?) {
        if (_transientError.value == ifEquals) _transientError.value = null
    }

    private fun clearFatal(ifEquals: String?) {
        if (_fatalError.value == ifEquals) _fatalError.value = null
    }

    /**
     * Marks the runner as not working and rebuilds. The working row stays off until progress
     * arrives or retry() runs.
     */
    private fun markRunnerDead(message: String?) {
        runnerPresumedDead = true
        isWorkingTurn = false
        if (message != null) showNotice(message)
        rebuild()
    }

    /**
     * Returns true only when the code is a media refusal and a pending bubble holds this request
     * id. The ledger records the receipt before the bubble is updated.
     */
    private fun applyMediaRefusal(code: String?, requestId: String?): Boolean {
        if (requestId == null || !PhoneMediaSendFailure.isRefusal(code)) return false
        val bubble = pending.firstOrNull { it.receipt.requestId == requestId } ?: return false
        mediaRefusals.noteReceipt(requestId)
        applyMediaRefusalToBubble(code.orEmpty(), bubble.id)
        return true
    }

    /**
     * A cancellation fails the bubble and tries to hand its content back to the composer. Any
     * other code the policy classifies fails it with a localized detail, and an unclassified code
     * changes nothing.
     */
    private fun applyMediaRefusalToBubble(code: String, bubbleId: String) {
        val bubble = pending.firstOrNull { it.id == bubbleId } ?: return
        if (PhoneMediaSendFailure.isCancellation(code)) {
            bubble.failed = true
            bubble.sending = false
            bubble.retryAllowed = true
            rebuild()

            // On cancellation, hand the outbox text and attachments back to the composer;
            // once the composer confirms the restore, drop the failed bubble.
            val accountId = api.currentUserIdForStorage()
            val record = outboxRecordFor(bubble)
            // An empty list means there are no attachments to restore. Null means stored
            // attachment bytes are missing, and the bubble then stays failed without a restore.
            val restored = if (record != null && accountId != null) outboxAttachments(accountId, record) else emptyList()
            if (restored != null) {
                val draft = AgentDraftRestore(record?.content ?: bubble.text, restored)
                // If the composer takes the draft within 3 s, the failed bubble is discarded
                // without a second composer restore; otherwise it stays failed for a manual retry
                // or discard.
                if (_restoreRequests.tryEmit(draft)) {
                    viewModelScope.launch {
                        val ok = withTimeoutOrNull(3_000) { draft.awaitRestored() } == true
                        if (ok) discardFailedSend(bubbleId, restoreComposer = false)
                    }
                    return
                }
            }
            return
        }

        val failure = PhoneMediaSendFailure.classify(code) ?: return
        failPendingSendForMedia(bubble, failure.message(L10n.isZh(), true))
    }

    private fun failPendingSendForMedia(bubble: PendingBubble, detail: String) {
        bubble.failed = true
        bubble.sending = false
        bubble.retryAllowed = true
        bubble.failureDetail = detail
        rebuild()
    }

    /**
     * Maps the request id to its bubble through the refusal binding; without a bubble nothing
     * changes.
     */
    private fun attachLiveTuiRefusal(detail: String, requestId: String?) {
        val bubbleId = refusals.detail(requestId, detail) { rid ->
            pending.firstOrNull { it.receipt.requestId == rid }?.id
        } ?: return
        pending.firstOrNull { it.id == bubbleId }?.failureDetail = detail
        rebuild()
    }

    /** The persisted session for this engine cannot be resumed: forget it and settle
     *  into a retry-able state with no working turn, showing the invalid-session notice. */
    private fun selfHealUnresumable() {
        agentDisplayMode.forgetPersistedSession(engine)
        runnerPresumedDead = true
        isWorkingTurn = false
        showNotice(L10n.sessionIdInvalid)
        rebuild()
    }

    /**
     * Routes one stream frame to its handler. Every frame first refreshes lastFrameAt, which the
     * watchdog and the catch-up caption read; unlisted frame kinds are ignored.
     */
    fun applyFrame(frame: CCFrame) {
        lastFrameAt = now()
        when (frame) {
            CCFrame.StreamOpen -> {
                // Runs in order: check a pending ask answer, re-register the watch, read history
                // for a real session, then resume waiting sends.
                viewModelScope.launch {
                    verifyAskResult()
                    watchStream()
                    if (sessionId != "new") {
                        retryReadsNow()
                    }
                    resumeWaiting()
                }
            }
            is CCFrame.SystemInit -> {
                val realSessionId = frame.sessionId
                // Only a canonical UUID for a "new" thread is recorded; restarting sync moves the
                // stream to that id.
                if (sessionId == "new" && realSessionId != null && isCanonicalSessionUuid(realSessionId)) {
                    pendingRealSessionId = realSessionId
                    startSync()
                }
            }
            is CCFrame.ModelInfo -> {
                engineModels.applyModel("cc", frame.model, frame.effort, frame.serviceTier, sessionId)
            }
            is CCFrame.TranscriptAppend -> {
                applyAppend(frame)
                markProgress()
            }
            is CCFrame.TranscriptHint -> {
                // A media_ready hint refreshes the entry at its start index, replaying the refresh
                // if one is already running.
                if (frame.reason == "media_ready") {
                    frame.startIndex?.let { refreshMediaEntry(it, true) }
                }
            }
            CCFrame.TranscriptReset -> {
                invalidateTodoGeneration()
                invalidateArchive()
                scheduleHistoryRead(true)
            }
            is CCFrame.WatchOk -> {
                recoverLoadedMedia()
                // A healthy push cancels the degraded deadline and polling.
                pushHealthy = true
                degradedDeadlineJob?.cancel()
                degradedDeadlineJob = null
                degradedPollJob?.cancel()
                degradedPollJob = null
                armWatchOkWatchdog(frame.periodic)
                // The frame's count replaces the known count as is, even when it is lower.
                lastKnownEntryCount = frame.entryCount
                _syncState.value = CCSyncState.Live
                refreshCatchUpCaption()
                if (engine == "cc" && sessionId != "new" && sessionId.isNotBlank()) {
                    agentDisplayMode.markSessionLive("cc")
                }
                // A different count means a read is needed, and a count below what is held forces
                // a full read. Example: with committed end 120, a count of 100 forces a full read
                // and a count of 130 reads the rest.
                if (frame.entryCount != committedEnd) {
                    // A server transcript shorter than what is committed locally needs a full re-read.
                    scheduleHistoryRead(frame.entryCount < committedEnd)
                } else if (anchored) {
                    // At equal counts an anchored window is in step, so a transcript load error is
                    // cleared.
                    clearFatal(L10n.transcriptLoadFailed)
                }
            }
            CCFrame.WatchFailed -> {
                // Push failed: the state goes back to Syncing and fixed-interval polling starts.
                _syncState.value = CCSyncState.Syncing
                pushHealthy = false
                startDegradedPolling()
            }
            is CCFrame.StreamTextDelta -> {
                // Deltas are decrypted under the stream id and appended to the buffer for their
                // content index, so parts for different indices grow separately.
                val text = e2eCodec.decryptDelta(streamSessionId(), frame.text)
                streamText.getOrPut(frame.index) { StringBuilder() }.append(text)
                armWorkingFromEngineSignal()
                rebuild()
            }
            is CCFrame.StreamThinkingDelta -> {
                val text = e2eCodec.decryptDelta(streamSessionId(), frame.text)
                streamThinking.getOrPut(frame.index) { StringBuilder() }.append(text)
                armWorkingFromEngineSignal()
                rebuild()
            }
            is CCFrame.Assistant -> markProgress()
            is CCFrame.ToolUse -> markProgress()
            is CCFrame.ToolResult -> markProgress()
            is CCFrame.ToolProgress -> markProgress()
            is CCFrame.Status -> {
                // Idle ends the turn, drops the streaming buffers and reads history to get the
                // committed form; any other state counts as working.
                if (frame.state == "idle") {
                    isWorkingTurn = false
                    clearStreaming()
                    scheduleHistoryRead()
                } else {
                    armWorkingFromEngineSignal()
                }
                rebuild()
            }
            is CCFrame.Usage -> {
                // The output token count replaces the previous value rather than adding to it.
                liveUsageTokens = frame.outputTokens
                markProgress()
                rebuild()
            }
            is CCFrame.SubagentRoster -> {
                // Publishes only a changed roster; a roster the policy would not show also
                // collapses the card.
                if (_subagentRoster.value != frame.agents) {
                    _subagentRoster.value = frame.agents
                }
                if (!CCSubagentRosterPolicy.shouldShow(frame.agents)) {
                    subagentRosterExpanded.value = false
                }
            }
            is CCFrame.TuiStatus -> {
                // A TuiStatus frame with a verb marks the turn as working and stores the verb and
                // tip.
                if (!frame.verb.isNullOrBlank()) {
                    officialTuiVerb = frame.verb
                    officialTuiTip = frame.tip
                    isWorkingTurn = true
                    markProgress()
                }
                frame.elapsedSeconds?.let {
                    officialTuiElapsed = true
                    // Elapsed seconds from the TUI set the working start time, and the flag keeps
                    // the local clock from taking over.
                    workingSinceMs = CCOfficialTuiStatusPolicy.workingSinceMs(it)
                }
                frame.outputTokens?.takeIf { it > 0 }?.let {
                    officialTuiTokens = it
                }
                rebuild()
            }
            is CCFrame.ResultError -> {
                // Checked in this order: media refusal, unresumable session, API error notice,
                // terminal refusal, error for a known request, anything else. Only the last two
                // cases mark the runner dead, and only the last shows a notice.
                if (PhoneMediaSendFailure.isRefusal(frame.errors)) {
                    if (!mediaRefusals.claimSentence()) {
                        // With a request id only the matching bubble is blamed; without one,
                        // the most recent failed or sending bubble.
                        val requestId = frame.requestId
                        val bubble = if (requestId != null) {
                            pending.firstOrNull { it.receipt.requestId == requestId }
                        } else {
                            pending.lastOrNull { it.failed || it.sending }
                        }
                        if (bubble != null) {
                            applyMediaRefusalToBubble(frame.errors, bubble.id)
                        }
                    }
                } else if (sessionId != "new" && frame.errors.indicatesUnresumableSession) {
                    // A "new" thread has no session to resume, so this case applies only to real
                    // sessions.
                    selfHealUnresumable()
                } else if (isClaudeApiErrorNotice(frame.errors)) {
                    markRunnerDead(null)
                } else if (ccIsLiveTuiRefusal(frame.errors)) {
                    // The detail is localized and attached to the bubble bound to the request id.
                    attachLiveTuiRefusal(ccLiveTuiRefusalDetail(frame.errors, L10n.isZh), frame.requestId)
                } else if (frame.requestId != null && pending.any { it.receipt.requestId == frame.requestId }) {
                    // An error for a request that is still pending becomes that bubble's failure
                    // detail.
                    attachLiveTuiRefusal(frame.errors, frame.requestId)
                } else {
                    markRunnerDead(frame.errors.ifBlank { L10n.ccNotDelivered })
                }
            }
            is CCFrame.SessionStatus -> {
                frame.live == false
                // A session-level idle ends the working turn.
                if (frame.state == "idle") {
                    isWorkingTurn = false
                    rebuild()
                }
            }
            is CCFrame.TermTurn -> {
                if (frame.running) {
                    turnEndedExternally = false
                    armWorkingFromEngineSignal()
                } else {
                    // An externally ended turn hides the working row until the next running turn
                    // or send.
                    turnEndedExternally = true
                    isWorkingTurn = false
                }
                rebuild()
            }
            CCFrame.BridgeOffline -> {
                // Going offline mid-turn marks the runner dead with a notice; an idle session is
                // left as is.
                if (isWorkingTurn) {
                    markRunnerDead(L10n.ccBridgeWentOffline)
                }
            }
            CCFrame.BridgeOnline -> {
                // Back online: clear errors, re-watch, read history and resume waiting sends.
                viewModelScope.launch {
                    _fatalError.value = null
                    clearNotice(L10n.ccBridgeWentOffline)
                    watchStream()
                    retryReadsNow()
                    resumeWaiting()
                }
            }
            is CCFrame.AskUserRequest -> {
                // A repeated request id keeps the current ask and its draft.
                if (_activeAsk.value?.requestId != frame.requestId) {
                    _activeAsk.value = CCAskRequest(frame.requestId, frame.questions)
                }
            }
            is CCFrame.AskUserResolved -> {
                if (_activeAsk.value?.requestId == frame.requestId) {
                    _activeAsk.value = null
                }
            }
            is CCFrame.ControlRequest -> {
                // A terminal ask whose input is not on native question protocol 2 is not answered
                // here. The pending question is dropped, the current ask keeps its data with the
                // two flags after runner set to true, and an update notice is shown.
                if (frame.toolName == "AskUserQuestion" &&
                    frame.controlRequestId.startsWith("tui-ask:") &&
                    JSONObject(frame.inputJson).optInt("nativeQuestionProtocol") != 2
                ) {
                    _pendingQuestion.value = null
                    _activeAsk.value = _activeAsk.value?.let {
                        it.copy(it.requestId, it.questions, it.runner, true, true)
                    }
                    showNotice(L10n.ccAskBridgeUpdate)
                } else if (frame.toolName == "AskUserQuestion" &&
                    frame.controlRequestId.startsWith("tui-ask:") &&
                    frame.questions.isNotEmpty()
                ) {
                    // A terminal ask with questions becomes a runner ask. If answers were already
                    // sent, the result is verified instead of reopening the form.
                    _pendingQuestion.value = null
                    if (_activeAsk.value?.requestId != frame.controlRequestId) {
                        _activeAsk.value = CCAskRequest(
                            frame.controlRequestId,
                            frame.questions,
                            true
                        )
                    }
                    // No answers sent yet, so the two flags after runner are set to false and the
                    // form can be answered.
                    if (_activeAsk.value?.sentAnswers == null) {
                        _activeAsk.value = _activeAsk.value?.let {
                            it.copy(it.requestId, it.questions, it.runner, false, false)
                        }
                    } else {
                        viewModelScope.launch { verifyAskResult() }
                    }
                    persistAskDraft()
                } else {
                    // Other control requests, such as permissions, wait for an answer from the
                    // phone.
                    _pendingQuestion.value = frame
                }
            }
            is CCFrame.ControlCancel -> {
                // A cancelled terminal ask is verified rather than dropped; other asks with this
                // id are closed.
                if (_pendingQuestion.value?.controlRequestId == frame.controlRequestId) {
                    _pendingQuestion.value = null
                }
                if (_activeAsk.value?.requestId == frame.controlRequestId) {
                    if (frame.controlRequestId.startsWith("tui-ask:")) {
                        viewModelScope.launch { verifyAskResult() }
                    } else {
                        _activeAsk.value = null
                    }
                }
            }
            is CCFrame.CodexControlReceipt -> {
                // Receipt of a control message. A receipt for "tui-check:" plus the active ask id
                // answers the check sent by verifyAskResult().
                val payload = JSONObject(frame.payloadJson)
                val ask = _activeAsk.value
                if (ask != null && payload.optString("controlRequestId") == "tui-check:" + ask.requestId) {
                    showNotice(L10n.ccAskBridgeUpdate)
                }
                val responseId = payload.optString("responseId")
                // The policy turns the receipt fields into "complete", "retryable", "ignore" or
                // another value.
                val next = CCAskReceiptPolicy.next(
                    payload.optString("controlRequestId"),
                    ask?.requestId,
                    responseId.takeIf { it.isNotBlank() },
                    ask?.attemptId,
                    payload.optBoolean("ok"),
                    payload.optString("status")
                )
                // Only runner asks react. Complete closes the ask and reads history, retryable
                // reopens the form, and any other value keeps it awaiting with a notice.
                if (ask != null && ask.runner && next != "ignore") {
                    when (next) {
                        "complete" -> {
                            _activeAsk.value = null
                            clearNotice(L10n.ccAskConfirmUnknown)
                            scheduleHistoryRead()
                        }
                        "retryable" -> {
                            _activeAsk.value = ask.copy(ask.requestId, ask.questions, ask.runner, false, false)
                            clearNotice(L10n.ccAskConfirmUnknown)
                        }
                        else -> {
                            _activeAsk.value = ask.copy(ask.requestId, ask.questions, ask.runner, true, true)
                            showNotice(L10n.ccAskConfirmUnknown)
                        }
                    }
                    persistAskDraft()
                }
            }
            is CCFrame.TermPrompt -> {
                // Every prompt goes to the accessory. Ask-user style prompts become the active
                // ask; others become the pending terminal prompt.
                accessoryAdapter.present(frame)
                if (isTermAskQuestion(frame)) {
                    _pendingTermPrompt.value = null
                    if (_activeAsk.value?.requestId != frame.promptId) {
                        _activeAsk.value = termAsk(frame)
                    }
                } else {
                    _pendingTermPrompt.value = frame
                }
                publishAccessoryStatus()
            }
            is CCFrame.TermPromptGone -> {
                // A vanished prompt is removed from the accessory, from the pending slot, and from
                // the active ask when that ask was terminal-bound with the same id.
                accessoryAdapter.promptGone(frame.promptId)
                if (_pendingTermPrompt.value?.promptId == frame.promptId) {
                    _pendingTermPrompt.value = null
                }
                val ask = _activeAsk.value
                if (ask != null && ask.termId != null && ask.requestId == frame.promptId) {
                    _activeAsk.value = null
                }
                publishAccessoryStatus()
            }
            is CCFrame.DeviceToolCall -> handleDeviceToolCall(frame)
            is CCFrame.DeliveryOutcome -> onDeliveryOutcome(frame)
            is CCFrame.SendReceipt -> {
                // Only failed receipts are checked for a media refusal.
                if (frame.ok == false) {
                    applyMediaRefusal(frame.error, frame.requestId)
                }
            }
            else -> Unit
        }
    }

    /**
     * Switches from "new" to the real id: watch lease, outbox records of composer-born bubbles,
     * display mode and a history read.
     */
    private fun adoptSession(real: String) {
        val prior = sessionId
        setSessionId(real)
        CodexWatchLeases.shared.opened(engine, real)
        if (prior == "new") {
            // Composer-born bubbles carry the "new" sentinel outbox key — move
            // them to the real id.
            val moved = pending
                .filter { it.outboxSession == "new" && it.outboxId != null }
            val userId = api.currentUserIdForStorage()
            // Bubbles move to the real id only when the outbox migration reports success;
            // otherwise they keep the "new" key.
            if (userId != null && moved.isNotEmpty() &&
                outbox.migrateRecords(userId, "new", real, moved.mapNotNull { it.outboxId }.toSet())) {
                moved.forEach { it.outboxSession = real }
            }
        }
        // A concrete session id now exists — re-decide the reader.
        agentDisplayMode.markSessionLive(engine)
        scheduleHistoryRead()
    }

    private fun handleDeviceToolCall(frame: CCFrame.DeviceToolCall) {
        // Calls without an id or tool name are dropped; others run in their own coroutine.
        if (frame.callId.isEmpty() || frame.tool.isEmpty()) return
        viewModelScope.launch { HandleDeviceToolCall(frame, this@CCSessionViewModel).run() }
    }

    /** Decrypts an entry's `text` for this stream's session. When the entry
     *  has no text, or the codec hands back the same text instance, the
     *  original entry is returned. */
    internal fun decryptEntry(entry: CCEntry): CCEntry {
        val sealed = entry.text ?: return entry
        val opened = e2eCodec.decryptEntryText(streamSessionId(), sealed)
        return if (opened === sealed) entry else entry.copy(text = opened)
    }

    /**
     * Applies a live transcript append. While the remote is held, only the count is recorded.
     * Otherwise the policy opens a fresh window, drops the frame in favour of a history read, or
     * lets it append after an overlap check.
     */
    private fun applyAppend(frame: CCFrame.TranscriptAppend) {
        // Example: a known count of 90 and a frame total of 80 keep 90; with no known count, 80 is
        // taken.
        if (remoteHeldBeyondGap()) {
            lastKnownEntryCount =
                maxOf(lastKnownEntryCount ?: frame.total, frame.total)
            return
        }

        val action = AgentTranscriptAppendPolicy.action(
            entries.isEmpty(),
            committedEnd = committedEnd,
            startIndex = frame.startIndex,
            incomingCount = frame.entries.size,
        )
        when (action) {
            AgentTranscriptAppendPolicy.Action.ACCEPT_OPEN_WINDOW -> {
                // The frame becomes the whole window at its start, clamped to 0, and any detached
                // tail is dropped.
                committedStartIndex = frame.startIndex.coerceAtLeast(0)
                detachedTail = null
                windowHiddenCarry = false
                entries.clear()
                entries += frame.entries.map { decryptEntry(it) }
                entriesVersion += 1
                markHeldWindowDirty()
                lastKnownEntryCount = frame.total
                total = maxOf(total, frame.total)
                _hasOlder.value = AgentOlderPagePresentation.hasOlder(committedStartIndex)
                persistCache()
                rebuild()
                refreshOlderPageStatus()
                return
            }
            AgentTranscriptAppendPolicy.Action.DROP_GAP -> {
                // A gap between the held rows and the frame is filled by a history read instead.
                scheduleHistoryRead()
                return
            }
            AgentTranscriptAppendPolicy.Action.APPEND -> Unit
        }

        // A frame starting past what we hold leaves a gap; read history instead.
        if (frame.startIndex > committedEnd) {
            scheduleHistoryRead()
            return
        }

        // Skip entries the in-memory transcript already covers. Decrypt
        // before the compare below so it keys off plaintext, not ciphertext.
        val skip = committedEnd - frame.startIndex

        // Before trusting the frame, check that the last committed row matches
        // the frame's copy of it; on divergence commit nothing and force a
        // full history read.
        val ours = newestCommitted.lastOrNull()
        // The overlap check compares the newest committed row with the frame's copy at skip - 1.
        // Example: committed end 105 and a frame from 100 with 8 rows give skip 5; frame row 4
        // (absolute 104) is compared with ours, then rows 5..7 are appended as 105..107.
        if (skip > 0 && ours != null) {
            val theirs = frame.entries.getOrNull(skip - 1)?.let { decryptEntry(it) }
            if (theirs != null &&
                (ours.kind != theirs.kind || ours.text != theirs.text)
            ) {
                invalidateArchive()
                scheduleHistoryRead(true)
                return
            }
        }
        // A frame lying entirely inside what is held adds nothing but still updates the counts.
        val fresh = if (skip >= frame.entries.size) emptyList()
        else frame.entries.drop(skip).map { decryptEntry(it) }
        if (fresh.isNotEmpty()) {
            // The authoritative committed assistant text landed —
            // drop the transient streaming partial so it isn't shown
            // alongside its own committed form.
            if (fresh.any { it.kind == "assistant_text" }) clearStreaming()
            appendCommitted(fresh)
            // Newly committed user rows may match pending bubbles, which are then removed.
            clearMatchedPending()
            persistCache()
        }
        lastKnownEntryCount = frame.total
        total = maxOf(total, frame.total)
        // Still behind the known total, so the rest is read.
        if (committedEnd < total) {
            scheduleHistoryRead()
        }
        rebuild()
    }

    /**
     * Reconcile the held transcript against the session's history source
     * under [reconcileMutex], then render. A rewritten source resets the
     * history source and retries with a full read. Returns the read's result;
     * a failure updates the failure state, schedules a catch-up retry and
     * is rethrown.
     */
    @Throws(CCTranscriptBigGap::class, CCTranscriptSourceMissing::class)
    private suspend fun reconcile(forceFull: Boolean = false): Boolean =
        reconcileMutex.withLock {
            // Set at the start of every pass so remoteHeldBeyondGap() sees the read in progress.
            historyReadPending = true
            // Committed end before the read, used to tell progress from a stalled catch-up.
            val startedFrom = committedEnd
            try {
                var read = try {
                    reconcileLocked(forceFull)
                } catch (rewritten: CCHistoryReadBatch.SourceRewritten) {
                    // Only one retry: a second rewrite during the forced read propagates to the
                    // outer catch.
                    resetHistorySource()
                    invalidateArchive()
                    reconcileLocked(forceFull = true)
                }
                if (read) {
                    historyReadPending = false
                    catchUpReconcileFailed = false
                    _readFailure.value = null
                    _sourceMissing.value = false
                    _attaching.value = false
                    clearFatal(L10n.transcriptLoadFailed)
                    paintedFromCache = false // reconciled against the live source
                    rebuild()
                    if (entries.isNotEmpty()) persistCache()
                    if (engine == "cc" && sessionId != "new" && sessionId.isNotBlank()) {
                        agentDisplayMode.markSessionLive("cc")
                    }
                    // Example: starting at 100 with a known count of 200, ending at 150 reads
                    // again at once, while ending still at 100 leaves the next try to the backoff
                    // retry.
                    if (committedEnd < (lastKnownEntryCount ?: committedEnd)) {
                        // Still behind: read again if this pass made progress,
                        // otherwise retry later.
                        if (committedEnd > startedFrom) scheduleHistoryRead()
                        else scheduleCatchUpRetry()
                    } else {
                        catchUpConverged()
                    }
                    recoverLoadedMedia()
                }
                refreshCatchUpCaption()
                read
            } catch (error: Exception) {
                // Cancellation passes through untouched.
                if (error is CancellationException) throw error
                // A missing source: flag it and stop the attaching state.
                if (error is CCTranscriptSourceMissing) {
                    _sourceMissing.value = true
                    _attaching.value = false
                    scheduleCatchUpRetry()
                    throw error
                }
                catchUpReconcileFailed = true
                // An error state is set only when nothing is shown, classified from the error,
                // phone reachability and whether presence reports the computer offline.
                if (entries.isEmpty()) {
                    this@CCSessionViewModel._readFailure.value =
                        CCTranscriptReadFailure.classify(
                            error,
                            PhoneNetworkReachability.online(appContext).value,
                            presenceStore.online.value == false,
                        )
                }
                refreshCatchUpCaption()
                // Only a failure while attached counts against the Mac path.
                if (catchUpRetries.attached &&
                    engine == "cc" && sessionId != "new" && sessionId.isNotBlank()
                ) {
                    agentDisplayMode.markCcMacPathFailed()
                }
                scheduleCatchUpRetry()
                throw error
            } finally {
                // Clear the pending flag and rebuild if the read did not
                // already do so, so the catching-up indicator can't stick.
                if (historyReadPending) {
                    historyReadPending = false
                    rebuild()
                }
            }
        }

    /**
     * Retain bounded byte-range batches while one logical history read is in
     * flight. A failed read may keep its staged rows for the next attempt.
     */
    private suspend fun readHistoryBatch(
        from: Int,
        tail: Int?,
        bigGapSwap: Boolean = false,
    ): CCTranscriptSlice {
        val sid = sessionId
        val userId = api.currentUserIdForStorage()
        val context = api.workDevices.context(engine)
        val revision = historySourceRevision
        // Identifies one logical read; staged rows from another account, device context, session
        // or revision are never reused.
        val scopeKey = "$userId|$context|$sid|$revision"
        // Tail mode reads only the newest rows in one request and keeps nothing staged.
        if (tail != null) {
            stagedHistoryRead = null
            val slice = api.getCCTranscriptSlice(sid, 0, engine, tail = tail)
            currentCoroutineContext().ensureActive()
            verifyScope(sid, userId, context, revision)
            // notFound after the transcript was seen means it is gone; before that, the slice is
            // returned as is.
            if (slice.notFound && sourceRecordWasSeen()) {
                throw CCTranscriptSourceMissing()
            }
            return slice
        }
        val staged = stagedHistoryRead
        // A staged batch is reused only for the same scope and start index; otherwise reading
        // starts over.
        if (staged == null || staged.first != scopeKey || staged.second.fromIndex != from) {
            stagedHistoryRead = null
        }
        val batch = stagedHistoryRead?.second ?: CCHistoryReadBatch(from)
        try {
            while (true) {
                // Reads 240-row slices from the batch end until the batch reports complete.
                val slice = api.getCCTranscriptSlice(
                    sid, batch.endIndex, engine, limit = 240)
                currentCoroutineContext().ensureActive()
                verifyScope(sid, userId, context, revision)
                if (slice.notFound && sourceRecordWasSeen()) {
                    throw CCTranscriptSourceMissing()
                }
                batch.receive(slice.entries, slice.startIndex, slice.total)
                stagedHistoryRead = scopeKey to batch
                lastKnownEntryCount = maxOf(lastKnownEntryCount ?: slice.total, slice.total)
                // With the swap allowed, a target more than 2000 rows past the start aborts with
                // CCTranscriptBigGap, for example from 100 to 2500. The caller then reads a 40-row
                // tail instead.
                if (bigGapSwap && batch.target != null &&
                    batch.target!! - from > 2000
                ) {
                    throw CCTranscriptBigGap()
                }
                if (batch.complete) break
            }
        } catch (error: Throwable) {
            if (error is CCTranscriptBigGap) {
                stagedHistoryRead = null
                throw error
            }
            // After a failure, CCReadHold decides what stays staged for the next attempt, but only
            // while the scope is still current.
            if (scopeIsCurrent(sid, userId, context, revision)) {
                val retained = CCReadHold.stagedAfterFailedRead(batch, error)
                stagedHistoryRead = retained?.let { scopeKey to it }
            } else if (stagedHistoryRead?.first == scopeKey) {
                stagedHistoryRead = null
            }
            throw error
        }
        stagedHistoryRead = null
        // The result runs from the requested start, and its total is the batch target.
        return CCTranscriptSlice(
            batch.rows.toList(), from, batch.target!!)
    }

    private fun scopeIsCurrent(
        sid: String,
        userId: String?,
        context: AgentWorkContext?,
        revision: Int,
    ): Boolean = sessionId == sid &&
        api.currentUserIdForStorage() == userId &&
        api.workDevices.context(engine) == context &&
        historySourceRevision == revision

    /**
     * Throws CCHistoryScopeChanged when the read no longer belongs to the current session,
     * account, device context or revision; start() does not count that as a Mac path failure.
     */
    private fun verifyScope(
        sid: String,
        userId: String?,
        context: AgentWorkContext?,
        revision: Int,
    ) {
        if (!scopeIsCurrent(sid, userId, context, revision)) {
            throw CCHistoryScopeChanged()
        }
    }

    /**
     * One reconcile pass under the mutex. It chooses where to read from, reads, checks cached rows
     * for drift, then either appends past the window or replaces it, and updates counts and sync
     * state. It returns true or throws.
     */
    private suspend fun reconcileLocked(forceFull: Boolean): Boolean {
        val cacheEnd = committedEnd
        val fetchedVersion = PushReadEvidence.capture("cc", sessionId)
        // A 40-row tail is read only for a first, unforced read with nothing held and no anchor.
        val tailLimit = kInitialWindow.takeIf { !forceFull && !anchored && entries.isEmpty() }
        // Example: forced or unanchored reads start at 0. A cached window 60..100 reads from 99 so
        // the overlap has a row to compare, and a live window reads from 100.
        val batchFrom = if (forceFull || !anchored) {
            0
        } else if (paintedFromCache) {
            (committedEnd - 1).coerceAtLeast(committedStartIndex)
        } else {
            committedEnd
        }
        // Big-gap swaps are allowed only when following the live tail of an anchored, non-empty
        // window with no detached tail.
        val followingLiveTail = tailLimit == null && !forceFull && anchored &&
            followingLatest && detachedTail == null && entries.isNotEmpty()
        var bigGap = false
        val slice = try {
            readHistoryBatch(batchFrom, tailLimit, followingLiveTail)
        } catch (_: CCTranscriptBigGap) {
            bigGap = true
            // After a big gap the window is replaced by the newest 40 rows, and the old window's
            // dirty rows are flushed below.
            readHistoryBatch(0, kInitialWindow)
        }

        // Byte-range appends cannot cover a line edit below the boundary.
        if (paintedFromCache && !forceFull && anchored && !bigGap) {
            // Compares cached rows with the fresh slice over their overlap; any difference in
            // kind, text or input means the cache is stale.
            val overlapStart = maxOf(committedStartIndex, slice.startIndex)
            val overlapEnd = minOf(committedEnd, slice.startIndex + slice.entries.size)
            var drift = false
            for (i in overlapStart until overlapEnd) {
                val e = committedEntry(i) ?: continue
                val s = decryptEntry(slice.entries[i - slice.startIndex])
                if (e.kind != s.kind || e.text != s.text || e.inputJson != s.inputJson) {
                    drift = true; break
                }
            }
            if (drift) {
                // Stale cached rows placed beneath the older-history boundary.
                resetHistorySource()
                invalidateArchive(); return reconcileLocked(true)
            }
        }

        invalidateOnShrink(slice.total, cacheEnd)

        // Incremental path: a slice that starts after the window start extends the window from its
        // current end.
        if (tailLimit == null && !bigGap && !forceFull && anchored && entries.isNotEmpty() &&
            slice.startIndex > committedStartIndex
        ) {
            if (slice.startIndex > committedEnd) {
                // A windowed response must connect to the current window. Do not
                // expose the old edge beside a newer range and call it complete.
                throw IllegalStateException("cc_history_gap")
            }
            // Example: window 60..100 and a slice from 99 give skip 1, so rows from 100 on are
            // appended.
            val skip = committedEnd - slice.startIndex
            val fresh = slice.entries.drop(skip).map { decryptEntry(it) }
            if (fresh.any { it.kind == "assistant_text" }) clearStreaming()
            appendCommitted(fresh)
        } else {
            // A slice with no rows but a non-zero total cannot replace the window.
            if (slice.entries.isEmpty() && slice.total != 0) {
                throw IllegalStateException("cc_history_incomplete")
            }
            // The old window's unsaved changes are written before the big-gap swap replaces it.
            if (bigGap) flushArchive()
            entries.clear()
            entries.addAll(slice.entries.map { decryptEntry(it) })
            committedStartIndex = slice.startIndex
            detachedTail = null
            windowHiddenCarry = false
            localOlderMissingAt = null
            markHeldWindowDirty(); clearStreaming()
        }
        entriesVersion += 1
        total = slice.total
        // A count below the previous window end is a real shrink; otherwise keep
        // the highest count seen.
        val retainedCount = if (total < cacheEnd) {
            total
        } else {
            maxOf(lastKnownEntryCount ?: total, total)
        }
        // Example: a previous end of 150 and a total of 120 give 120, a real shrink; a total of
        // 160 with a known count of 170 keeps 170.
        lastKnownEntryCount = retainedCount
        anchored = true
        _hasOlder.value = AgentOlderPagePresentation.hasOlder(committedStartIndex)
        clearMatchedPending()
        if (_syncState.value != CCSyncState.Interrupted) {
            _syncState.value = CCSyncState.Live
        }
        // Fetch evidence is recorded only once the window reaches the total.
        if (entries.isNotEmpty() && committedEnd >= total) {
            PushReadEvidence.fetched(fetchedVersion)
        }
        refreshOlderPageStatus()
        return true
    }

    /**
     * True when a page was added before the window.
     */
    suspend fun loadHistoryPage(): Boolean {
        val before = committedStartIndex
        loadEarlier()
        return committedStartIndex < before
    }

    /**
     * Pulls one older turn-page and prepends it to the committed entries. Older
     * history is read from the local archive below `committedStartIndex` first,
     * then from remote slices. Returns the number of blocks added.
     */
    suspend fun loadEarlier(): Int {
        // Waits for a running window read so the start index is stable before paging.
        windowJob?.join()
        if (!_hasOlder.value || _loadingOlder.value || committedStartIndex <= 0) return 0
        _loadingOlder.value = true; _olderPageFailed.value = false
        refreshOlderPageStatus()
        return try {
            // The policy sizes the next page from the window start; a zero limit means nothing
            // older exists.
            val page = AgentTranscriptWindowPolicy.olderTurnPage(committedStartIndex, emptyList())
            if (page.limit <= 0) {
                _hasOlder.value = false
                refreshOlderPageStatus()
                return 0
            }
            val requestedStart = committedStartIndex
            val requestedSession = sessionId
            val requestedUser = api.currentUserIdForStorage()
            val requestedSourceRevision = historySourceRevision
            // Local archive first: up to 480 rows ending at the window start.
            val archivePage = withContext(Dispatchers.IO) {
                AgentTranscriptCache.loadEarlier(
                    engine,
                    sessionId,
                    requestedStart,
                    480
                )
            }
            // If the window, session, account or revision changed during the read, nothing is
            // prepended.
            if (committedStartIndex != requestedStart ||
                sessionId != requestedSession ||
                api.currentUserIdForStorage() != requestedUser ||
                historySourceRevision != requestedSourceRevision
            ) return 0
            // A non-empty archive page is prepended as is.
            if (archivePage != null && archivePage.entries.isNotEmpty()) {
                return prependOlderPage(archivePage.entries, archivePage.startIndex)
            }

            // Nothing cached locally: fetch the page from remote slices, store it,
            // then join it with any cached rows directly before it.
            val slice = api.getCCTranscriptSlice(
                sessionId,
                page.fromIndex,
                engine,
                limit = page.limit
            )
            if (committedStartIndex != requestedStart ||
                sessionId != requestedSession ||
                api.currentUserIdForStorage() != requestedUser ||
                historySourceRevision != requestedSourceRevision
            ) return 0
            val decrypted = slice.entries.map(::decryptEntry)
            val remoteStart = slice.startIndex
            // The remote slice must start before the window and cover up to it. Example: window
            // start 200 and a slice from 120 with 100 rows give 80 missing rows, 120..199; a slice
            // from 210 gives -10 and fails the page.
            val missing = requestedStart - remoteStart
            if (remoteStart < 0 || missing <= 0 || missing > decrypted.size) {
                _olderPageFailed.value = true
                return 0
            }
            val remote = decrypted.take(missing)
            val cachedTotal = lastKnownEntryCount ?: total
            // The remote rows are saved to the archive before being shown.
            AgentTranscriptCache.saveOlderPage(
                engine,
                sessionId,
                CCTranscriptSlice(remote, remoteStart, cachedTotal)
            )
            val combined = withContext(Dispatchers.IO) {
                AgentTranscriptCache.loadEarlier(
                    engine,
                    requestedSession,
                    remoteStart,
                    480
                )
            }
            if (committedStartIndex != requestedStart ||
                sessionId != requestedSession ||
                api.currentUserIdForStorage() != requestedUser ||
                historySourceRevision != requestedSourceRevision
            ) return 0
            // Joins archived rows that end exactly where the remote page starts. Example: archived
            // rows 40..120 and remote 120..200 prepend 160 rows from 40; otherwise only the remote
            // page is prepended.
            if (
                combined != null && combined.entries.isNotEmpty() &&
                combined.startIndex < remoteStart &&
                combined.startIndex + combined.entries.size == remoteStart
            ) prependOlderPage(combined.entries + remote, combined.startIndex)
            else prependOlderPage(remote, remoteStart)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            _olderPageFailed.value = true
            0
        } finally {
            _loadingOlder.value = false
            refreshOlderPageStatus()
        }
    }

    /**
     * Returns how many blocks the prepend added, never negative.
     */
    private fun prependOlderPage(older: List<CCEntry>, requestedStart: Int): Int {
        val before = _blocks.value.size
        entries.addAll(0, older)
        entriesVersion ++
        committedStartIndex = requestedStart
        windowHiddenCarry = false
        localOlderMissingAt = null
        _hasOlder.value = AgentOlderPagePresentation.hasOlder(committedStartIndex)
        _olderPageFailed.value = false
        rebuild()
        persistCache()
        recoverLoadedMedia()
        return (_blocks.value.size - before).coerceAtLeast(0)
    }

    /**
     * Only a shrink below the previous end invalidates.
     */
    private fun invalidateOnShrink(total: Int, previousEnd: Int) {
        if (total >= previousEnd) return
        invalidateTodoGeneration()
        invalidateArchive()
    }

    /**
     * Makes the detached tail the whole window again, and returns false when no tail exists. A
     * running window read is cancelled and unsaved rows are flushed first.
     */
    fun reanchorToLatest(): Boolean {
        val tail = detachedTail ?: return false
        // Re-anchoring adopts the detached tail instead of reading the last page.
        windowJob?.cancel()
        windowJob = null
        flushArchive()
        entries.clear(); entries.addAll(tail.entries)
        entriesVersion++
        committedStartIndex = tail.start
        windowHiddenCarry = tail.hiddenBefore
        detachedTail = null
        localOlderMissingAt = null
        _hasOlder.value = AgentOlderPagePresentation.hasOlder(tail.start)
        rebuild(false)
        _latestReanchors.value = _latestReanchors.value + 1
        return true
    }

    /**
     * Moves the window to a locally stored slice around an absolute index. Returns false when not
     * anchored, when the index is negative, when no slice is found, or when the identity changed
     * during IO.
     */
    suspend fun locateWindow(index: Int): Boolean {
        if (!anchored || index < 0) return false
        // Capture the read identity before suspending; a session, user or
        // revision change during either IO step discards the result.
        val generation = sessionId
        val userId = api.currentUserIdForStorage()
        val rev = historySourceRevision
        windowJob?.cancel()
        windowJob = null
        val slice = withContext(Dispatchers.IO) { LocateWindowAround(generation, index).run() } ?: return false
        // The carry flag is looked up only when the slice has rows before it.
        val carry = if (slice.startIndex <= 0) null else withContext(Dispatchers.IO) { LocateWindowCarry(generation, slice).run() }
        if (sessionId != generation || api.currentUserIdForStorage() != userId || historySourceRevision != rev) return false
        flushArchive()
        val sliceEnd = slice.startIndex + slice.entries.size
        val committedEnd = committedEnd
        // A locate that ends before the committed end keeps one bounded page
        // of the current tail detached, trimmed to what follows the slice.
        if (sliceEnd < committedEnd) {
            if (detachedTail == null) {
                // Example: window 0..600 with no tail and a slice 100..200. The newest min(600,
                // 512) = 512 rows become a tail 88..600, then rows up to the slice end are dropped
                // from it, leaving 200..600.
                val tailEnd = committedStartIndex + entries.size
                val n = minOf(entries.size, TAIL_WINDOW)
                val detachedStart = tailEnd - n
                detachedTail = (DetachedTail(detachedStart, entries.subList(
                    entries.size - n,
                    entries.size,
                ).toMutableList(), windowCarryBefore(detachedStart)))
            }
            val dt = detachedTail
            if (dt != null) {
                if (dt.start < sliceEnd) dt.dropFirst(sliceEnd - dt.start)
                // A tail emptied by the trim is dropped.
                if (dt.entries.isEmpty()) detachedTail = null
            }
            detachedVersion++
        } else {
            detachedTail = null
        }
        // Never extend the window past the committed end.
        val atoms = if (sliceEnd > committedEnd) {
            // A slice reaching past the committed end is cut at it: slice 480..560 with end 520
            // keeps 40 rows.
            slice.entries.take(committedEnd - slice.startIndex)
        } else {
            slice.entries
        }
        entries.clear(); entries.addAll(atoms)
        entriesVersion++
        committedStartIndex = slice.startIndex; windowHiddenCarry = carry ?: false
        // A new window gets a fresh local attempt for older entries.
        localOlderMissingAt = null
        _hasOlder.value = AgentOlderPagePresentation.hasOlder(slice.startIndex)
        rebuild(false)
        return true
    }

    /**
     * Absolute lookup: the window first, then the detached tail; null outside both.
     */
    private fun committedEntry(at: Int): CCEntry? = entries
        .getOrNull(at - committedStartIndex)
        ?.takeIf { at >= committedStartIndex }
        ?: detachedTail?.takeIf { at >= it.start }?.let { it.entries.getOrNull(at - it.start) }

    /**
     * At or before the window start, returns the stored carry. Otherwise it asks whether the row
     * before abs is hidden and falls back to the stored carry when that is unknown.
     */
    private fun windowCarryBefore(abs: Int): Boolean = if (abs <= committedStartIndex) {
        windowHiddenCarry
    } else {
        committedRows.hiddenAfter(abs - 1) ?: windowHiddenCarry
    }

    /**
     * Adds rows at committedEnd and marks them dirty; they go to the window unless a detached tail
     * exists.
     */
    private fun appendCommitted(fresh: List<CCEntry>) {
        if (fresh.isEmpty()) return
        val start = committedEnd
        archiveDirty.mark(start until (start + fresh.size))
        val dt = detachedTail
        if (dt == null) {
            entries.addAll(fresh)
            entriesVersion++
            return
        }
        dt.entries.addAll(fresh)
        detachedVersion++
        // Bound the detached tail; persist before dropping its oldest entries.
        val over = dt.entries.size - TAIL_WINDOW
        // Example: a 510-row tail plus 5 new rows holds 515, so after saving, its 3 oldest rows
        // are dropped.
        if (over > 0) {
            persistCache()
            dt.dropFirst(over)
        }
    }

    /**
     * Saves only when something is dirty.
     */
    private fun flushArchive() {
        if (!archiveDirty.isEmpty) persistCache()
    }

    // Runs a window read; the block receives a check that the session, user and
    // history revision are still the ones the read started with.
    private fun launchWindowRead(block: suspend (isCurrent: () -> Boolean) -> Unit) {
        val session = sessionId
        val userId = api.currentUserIdForStorage()
        val revision = historySourceRevision
        // Started lazily so windowJob holds the job before its body runs.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            block {
                sessionId == session &&
                    api.currentUserIdForStorage() == userId &&
                    historySourceRevision == revision
            }
        }
        windowJob = job
        // Clears the reference only if a later read has not replaced it.
        job.invokeOnCompletion { if (windowJob === job) windowJob = null }
        job.start()
    }

    /**
     * Reads the local page ending at the window start and prepends it. A page that does not line
     * up records a miss at this start.
     */
    fun attachOlderLocal() {
        if (!canAttachOlderLocal) return
        val start = committedStartIndex
        val session = sessionId
        launchWindowRead { isCurrent ->
            val page = withContext(Dispatchers.IO) { loadOlderPage(session, start) }
            // -1 means no page; the carry is looked up only for a page starting after 0.
            val from = page?.startIndex ?: -1
            val carry = if (from > 0) withContext(Dispatchers.IO) { hasHiddenBefore(session, from) } else null
            // Dropped if the identity, the window start or an older-page load changed meanwhile.
            if (!isCurrent() || committedStartIndex != start || _loadingOlder.value) return@launchWindowRead
            // Only a page that ends exactly at the window start is attached.
            if (page != null && from < start && page.entries.size + from == start) {
                // Example: window start 300 and a page of 180 rows from 120 end exactly at 300, so
                // they are prepended.
                entries.addAll(0, page.entries)
                entriesVersion++
                committedStartIndex = from
                windowHiddenCarry = carry ?: false
                _hasOlder.value = AgentOlderPagePresentation.hasOlder(from)
                rebuild(false)
                return@launchWindowRead
            }
            // Records the start so canAttachOlderLocal stays false until the window moves.
            localOlderMissingAt = start
        }
    }

    /**
     * Grows the window toward the detached tail: merges the tail when they touch, else reads up to
     * 240 newer local rows.
     */
    fun attachNewerLocal() {
        val tail = detachedTail
        if (tail == null || windowJob != null) return
        val end = committedStartIndex + entries.size
        // The window reaches the detached tail: merge it back in.
        if (end >= tail.start) {
            // Example: window 0..520 and tail 500..700 overlap by 20, so tail rows from 520 are
            // appended and the tail is dropped.
            val skip = minOf(tail.entries.size, end - tail.start)
            entries.addAll(tail.entries.subList(skip, tail.entries.size))
            entriesVersion++
            detachedTail = null
            rebuild(false)
            return
        }
        // Reads at most 240 rows and never past the tail start.
        val to = minOf(end + 240, tail.start)
        val session = sessionId
        launchWindowRead { isCurrent ->
            val page = withContext(Dispatchers.IO) { loadNewerPage(session, end, to) }
            if (!isCurrent() || committedStartIndex + entries.size != end || detachedTail == null) {
                return@launchWindowRead
            }
            if (page == null) {
                // No local rows: fall back to the tail as the new window.
                reanchorToLatest()
                return@launchWindowRead
            }
            entries.addAll(page.entries)
            entriesVersion++
            rebuild(false)
        }
    }

    /**
     * Drops window rows before an absolute index: start 100 and index 150 drop 50 rows. Only for
     * an anchored window with no page load or window read running.
     */
    fun unloadWindowHead(index: Int) {
        val start = committedStartIndex
        if (anchored && index > start && index < entries.size + start &&
            !_loadingOlder.value && windowJob == null
        ) {
            flushArchive()
            windowHiddenCarry = windowCarryBefore(index)
            entries.subList(0, index - start).clear()
            entriesVersion++
            committedStartIndex = index
            _hasOlder.value = true
            localOlderMissingAt = null
            rebuild(false)
        }
    }

    /**
     * Cuts the window at an absolute index when not following the latest rows; if no tail exists,
     * up to 512 of the cut rows become one. Example: window 0..1000 cut at 300 keeps 0..300 plus a
     * tail 488..1000, and attachNewerLocal() can read the rows between.
     */
    fun unloadWindowTail(index: Int) {
        val start = committedStartIndex
        val end = entries.size + start
        if (anchored && !followingLatest && index > start && index < end && windowJob == null) {
            flushArchive()
            if (detachedTail == null) {
                val n = minOf(end - index, TAIL_WINDOW)
                val detachedStart = end - n
                detachedTail = (DetachedTail(detachedStart, entries.subList(
                    entries.size - n,
                    entries.size,
                ).toMutableList(), windowCarryBefore(detachedStart)))
                detachedVersion++
            }
            entries.subList(index - start, entries.size).clear()
            entriesVersion++
            rebuild(false)
        }
    }

    /**
     * Keeps only keepFrom until keepTo, clamped to the window. Rows after the range become a tail
     * when none exists, and rows before it are dropped. Example: window 0..800 kept as 200..500
     * leaves a tail of min(300, 512) = 300 rows, 500..800.
     */
    fun shrinkWindow(keepFrom: Int, keepTo: Int) {
        val start = committedStartIndex
        val end = entries.size + start
        val from = maxOf(start, keepFrom)
        val to = minOf(end, keepTo)
        if (anchored && from < to && (from > start || to < end)) {
            windowJob?.cancel()
            windowJob = null
            flushArchive()
            if (to < end) {
                if (detachedTail == null) {
                    val n = minOf(end - to, TAIL_WINDOW)
                    val detachedStart = end - n
                    detachedTail = (DetachedTail(detachedStart, entries.subList(
                        entries.size - n,
                        entries.size,
                    ).toMutableList(), windowCarryBefore(detachedStart)))
                }
                entries.subList(to - start, entries.size).clear()
                detachedVersion++
            }
            if (from > start) {
                windowHiddenCarry = windowCarryBefore(from)
                entries.subList(0, from - start).clear()
                committedStartIndex = from
                _hasOlder.value = true
                localOlderMissingAt = null
            }
            entriesVersion++
            rebuild(false)
        }
    }

    /**
     * Name of the newest tool_use in the tail when no tool_result follows it; null otherwise.
     */
    private fun detachedActivity(): String? {
        val tail = detachedTail ?: return null
        for (i in tail.entries.indices.reversed()) {
            val entry = tail.entries[i]
            if (entry.kind == "tool_result") return null
            if (entry.kind == "tool_use") return entry.name
        }
        return null
    }

    /**
     * Looks up the nearest question before the committed window. Every suspension
     * is fenced by the storage user, selected session, source revision, and window
     * start so a stale answer never reaches the current state.
     */
    internal suspend fun questionBeforeWindow():
        CCLocateBarPolicy.BeforeWindow<CCBlock>? {
        val start = committedStartIndex
        if (!anchored) return null
        // At index 0 nothing can precede the window.
        if (start <= 0) return CCLocateBarPolicy.BeforeWindow(start, null)
        val sid = sessionId
        val owner = api.currentUserIdForStorage()
        val revision = historySourceRevision
        // Example: if the window start moves from 300 to 120 during the lookup, current() is false
        // and null is returned.
        fun current(): Boolean =
            sessionId == sid
                && api.currentUserIdForStorage() == owner
                && historySourceRevision == revision
                && committedStartIndex == start

        val lookup = withContext(Dispatchers.IO) { QuestionBeforeWindowLookup(sid, start).run() }
        if (!current() || lookup == null) return null
        questionBlock(lookup.found)?.let {
            return CCLocateBarPolicy.BeforeWindow(start, it)
        }
        // Without a missing boundary nothing was found; with one, a one-row remote read at the
        // boundary decides.
        val boundary = lookup.missingAt
            ?: return CCLocateBarPolicy.BeforeWindow(start, null)
        val slice = try {
            api.getCCTranscriptSlice(sid, boundary, engine, limit = 1)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        if (!current()) return null
        // Only a user_text row exactly at the boundary counts.
        val boundaryTurn = slice
            ?.takeIf { it.startIndex == boundary }
            ?.entries
            ?.firstOrNull()
            ?.takeIf { it.kind == "user_text" }
            ?.let { listOf(boundary to decryptEntry(it)) }
            ?: emptyList()
        return CCLocateBarPolicy.BeforeWindow(start, questionBlock(boundaryTurn))
    }

    /**
     * Returns the first candidate whose first rendered row is a user block that does not match a
     * synthetic injection.
     */
    private fun questionBlock(candidates: List<Pair<Int, CCEntry>>): CCBlock? =
        candidates.firstNotNullOfOrNull { (candidateIdx, candidateEntry) ->
            ccCommittedRows(
                candidateEntry,
                candidateIdx,
                hidden = false,
                mediaExhausted = false,
            ).firstOrNull()?.takeIf {
                it.kind == CCBlockKind.User &&
                    !CCSyntheticUserInjection.matches(it.text)
            }
        }

    /**
     * Sets the older-page status from the slot. Hint and Hidden remove this method's own texts,
     * and Hidden keeps any other status.
     */
    private fun refreshOlderPageStatus() {
        if (entries.isEmpty()) return
        val slot = AgentOlderPagePresentation.slot(
            hasOlder = _hasOlder.value,
            isLoadingOlder = _loadingOlder.value,
            failed = _olderPageFailed.value,
        )
        val ownedTexts = setOf(
            L10n.ccTranscriptLoadingOlder,
            L10n.ccTranscriptOlderHint,
            L10n.ccTranscriptOlderFailed,
        )
        _olderPageStatus.value = when (slot) {
            Slot.Loading -> L10n.ccTranscriptLoadingOlder
            Slot.Failed -> L10n.ccTranscriptOlderFailed
            Slot.Hint -> null
            Slot.Hidden -> _olderPageStatus.value.takeIf { it !in ownedTexts }
        }
    }

    private fun clearStreaming() {
        streamText.clear()
        streamThinking.clear()
    }

    /**
     * Removes pending bubbles whose send now appears as a committed user_text row, in the window
     * or the tail.
     */
    private fun clearMatchedPending() {
        if (pending.isEmpty()) return
        val yieldedTexts = (entries.asSequence() + (detachedTail?.entries?.asSequence() ?: emptySequence()))
            .filter { it.kind == "user_text" }
            .mapNotNull { it.text }
            .toList()
        // With an outbox marker, a bubble matches a row containing the marker, or, when it has no
        // attachments, a row with identical text; without a marker only identical text matches.
        val matched = pending.filter { p ->
            val marker = p.outboxId?.let(CCOutboxPayload::marker)
            if (marker != null) {
                yieldedTexts.any { it.contains(marker) } ||
                    (p.attachments.isEmpty() && p.text in yieldedTexts)
            } else {
                p.text in yieldedTexts
            }
        }
        pending.removeAll(matched)
        val userId = api.currentUserIdForStorage()
        if (userId != null) {
            for (p in matched) {
                val outboxId = p.outboxId ?: continue
                // Outbox records are removed under the bubble's own session key, which may still
                // be "new".
                outbox.remove(userId, p.outboxSession ?: sessionId, outboxId)
            }
        }
        if (matched.isNotEmpty()) {
            // A landed send may let a new thread adopt its real id.
            maybeAdoptDraft(CCNewSessionAdoptProof.Landed)
        }
    }

    // ── Helpers ──

    fun retireFailedDraftAttempts() {
        // The policy chooses which failed attempts of a new-thread draft to drop; their outbox
        // records are removed too.
        val retiredIds = CCNewSessionDraftCardPolicy.failedAttemptIdsToRetire(
            sessionId = sessionId,
            pending = pending.map { it.id to it.failed },
        ).toSet()
        if (retiredIds.isEmpty()) return
        val retired = pending.filter { it.id in retiredIds }
        pending.removeAll { it.id in retiredIds }
        val userId = api.currentUserIdForStorage()
        if (userId != null) {
            for (p in retired) {
                val outboxId = p.outboxId ?: continue
                outbox.remove(userId, p.outboxSession ?: sessionId, outboxId)
            }
        }
        rebuild()
    }

    // ── Actions ──

    fun send(text: String) {
        // Trimmed; blank text sends nothing.
        val body = text.trim()
        if (body.isEmpty()) return
        // Re-anchor to the latest rows whether or not the phone is online.
        reanchorToLatest()
        retireFailedDraftAttempts()
        _turnWasInterrupted.value = false
        val id = ccNewPendingSendId()
        // Plain text bubbles start as sending without an outbox record; one is written only if
        // they must wait.
        pending.add(PendingBubble(id, body, false))
        turnEndedExternally = false
        // Status fields restart for the new turn.
        liveUsageTokens = 0
        officialTuiTokens = null
        officialTuiElapsed = false
        officialTuiVerb = null
        officialTuiTip = null
        markProgress()
        rebuild()
        // An offline send waits for the network instead of failing.
        if (!phoneOnline()) {
            // Phone offline: wait instead of delivering now.
            enterWaiting(id)
            return
        }
        viewModelScope.launch { deliver(id, body) }
    }

    /**
     * 带附件发送：先把本轮写入 outbox 并挂上待发送气泡，再拉起投递。
     * 无附件时交给 send；写入 outbox 失败时把附件经 _deletedSends 交还并提示上传失败。
     */
    fun sendMessage(text: String, attachments: List<PendingAttachment>) {
        // Re-anchors to the latest rows before sending, as send() does.
        reanchorToLatest()
        if (attachments.isEmpty()) {
            send(text)
            return
        }
        val trimmed = text.trim()
        retireFailedDraftAttempts()
        _turnWasInterrupted.value = false
        val bubbleId = ccNewPendingSendId()
        // The bubble's display text lists the attachment file names.
        val displayTurnText = CCOutboxPayload.display(trimmed, attachments.map { it.filename })
        val accountId = api.currentUserIdForStorage()
        // Writes the turn and its attachment bytes to the outbox; with no account, or when the
        // write fails, persisted is null.
        val persisted = if (accountId != null) {
            outbox.enqueue(
                account = accountId,
                sessionId = sessionId,
                cwd = cwd,
                blockId = bubbleId,
                content = trimmed,
                displayContent = displayTurnText,
                attachments = attachments.map { Triple(it.filename, it.mediaType, it.bytes) },
                computerId = workDevices.state.value.computerId,
            )
        } else {
            null
        }
        // The attachments go back with their uploading and failed flags cleared.
        if (persisted == null) {
            _deletedSends.tryEmit(
                AgentDeletedSend(trimmed, attachments.map { it.copy(uploading = false, failed = false) }),
            )
            _transientError.value = L10n.ccUploadFailed
            return
        }
        // The bubble is not marked sending; the outbox delivery job drives it from here.
        pending.add(
            PendingBubble(
                id = bubbleId,
                text = trimmed,
                failed = false,
                sending = false,
                outboxId = persisted.id,
                outboxSession = persisted.sessionId,
                attachments = persisted.attachments,
            ),
        )
        turnEndedExternally = false
        liveUsageTokens = 0
        officialTuiTokens = null
        officialTuiElapsed = false
        officialTuiVerb = null
        officialTuiTip = null
        markProgress()
        rebuild()
        startOutboxDelivery(bubbleId)
    }

    /**
     * 为一条排队气泡拉起 outbox 投递。每个气泡至多一个在途 job；job 结束（含失败、取消）后
     * 从 outboxJobs 移除。
     */
    private fun startOutboxDelivery(bubbleId: String) {
        if (outboxJobs[bubbleId]?.isActive == true) return
        outboxJobs[bubbleId] = viewModelScope.launch {
            try {
                deliverOutbox(bubbleId)
            } finally {
                outboxJobs.remove(bubbleId)
            }
        }
    }

    /**
     * Current reachability value; true means the phone reports a network.
     */
    internal fun phoneOnline(): Boolean = reachability.value

    /**
     * 气泡转入"等网络恢复再发送"态：已有 outbox 记录的标记为 waiting，否则补写一条 outbox 记录。
     */
    private fun enterWaiting(bubbleId: String) {
        // A landed bubble is left as is. Without a signed-in account no record is written, and the
        // bubble then waits without one, which resumeWaiting() skips.
        val bubble = pending.firstOrNull { it.id == bubbleId } ?: return
        if (bubble.receipt.landed) return
        val aid = api.currentUserIdForStorage()
        if (aid != null) {
            val oid = bubble.outboxId
            if (oid != null) {
                outbox.markWaiting(aid, bubble.outboxSession ?: sessionId, oid)
            } else {
                val stored = outbox.enqueue(
                    account = aid,
                    sessionId = sessionId,
                    cwd = cwd,
                    blockId = bubble.id,
                    content = bubble.text,
                    displayContent = bubble.text,
                    attachments = emptyList(),
                    nowMs = now(),
                    computerId = workDevices.state.value.computerId,
                )
                if (stored != null) {
                    bubble.outboxId = stored.id
                    bubble.outboxSession = stored.sessionId
                }
            }
        }
        bubble.sending = false
        bubble.queued = false
        bubble.waiting = true
        bubble.failed = false
        bubble.failureReason = null
        bubble.failureDetail = null
        rebuild()
    }

    /** 网络恢复后，把等待中且已有 outbox 记录的气泡重新投递。 */
    internal fun resumeWaiting() {
        // Each resumed bubble is flipped to sending before its job starts; nothing runs while
        // detached or offline.
        if (detached || !phoneOnline()) return
        val resume = pending.filter { it.waiting && it.outboxId != null }
        for (bubble in resume) {
            bubble.waiting = false
            bubble.sending = true
            startOutboxDelivery(bubble.id)
        }
        rebuild()
    }

    /** 取得投递目标会话 id；新会话先启动终端以拿到真实会话 id。 */
    private suspend fun prepareOutboxSession(): String {
        // A real session uses its own id. A "new" thread reuses a pending canonical id with a
        // writable terminal, or starts a terminal.
        if (sessionId != "new") {
            return sessionId
        }
        pendingRealSessionId?.let {
            if (isCanonicalSessionUuid(it) && ccIsWritablePty(termId)) return it
        }
        // The live jobs start before the terminal, and startSync() runs again after it so the
        // stream follows the new id.
        startSync()
        startWatchdog()
        startKeepalive()
        val start = api.ccTermStart(
            sessionId = "new",
            cwd = cwd,
            announceAsNew = true,
            engine = engine,
            permissionMode = newSessionConfig.ccMode(),
            effort = newSessionConfig.ccEffort(),
            model = newSessionConfig.ccModel(),
        )
        termId = start.termId
        if (isCanonicalSessionUuid(start.sessionId)) {
            pendingRealSessionId = start.sessionId
        }
        startSync()
        // Fails with term_session_missing when no canonical id came back.
        return pendingRealSessionId
            ?.takeIf(::isCanonicalSessionUuid)
            ?: throw IllegalStateException("term_session_missing")
    }

    /**
     * Uploads the attachments of a queued outbox message, then sends it and
     * records the outcome in the outbox.
     */
    private suspend fun deliverOutbox(blockId: String) {
        // Skipped when the account, bubble, outbox id or record is gone.
        val account = api.currentUserIdForStorage() ?: return
        val bubble = pending.firstOrNull { it.id == blockId } ?: return
        val outboxId = bubble.outboxId ?: return
        val record = outbox.record(account, bubble.outboxSession ?: sessionId, outboxId)
            ?: return
        // A record already dispatched or failed is never resent by this job.
        if (record.dispatchedAtMs != null || record.failureReason != null) return
        if (!phoneOnline()) {
            enterWaiting(blockId)
            return
        }
        bubble.waiting = false

        // Missing bytes fail the send as AttachmentMissing before any upload.
        val files = outbox.attachmentBytes(account, record)
            if (files == null) {
                failOutbox(blockId, CCOutboxFailureReason.AttachmentMissing)
                return
            }
        // Uploads each attachment to the prepared session. The outcome is the uploaded items, a
        // failure reason, a wait for the network, or abandonment.
        val uploadOutcome = uploadCCOutboxAttachments(
            count = record.attachments.size,
            isCurrent = { isCurrentDelivery(account, blockId) },
            phoneOnline = ::phoneOnline,
            prepare = { prepareOutboxSession() },
            sessionReady = { sessionId != "new" || pendingRealSessionId?.let(::isCanonicalSessionUuid) == true },
            upload = { index, targetSession -> uploadOutboxAttachment(record, files, index, targetSession) },
        )
        val assets = when (uploadOutcome) {
            is CCOutboxUploadOutcome.Uploaded -> uploadOutcome.items
            is CCOutboxUploadOutcome.Failed -> {
                failOutbox(blockId, uploadOutcome.reason)
                return
            }
            CCOutboxUploadOutcome.Waiting -> {
                enterWaiting(blockId)
                return
            }
            CCOutboxUploadOutcome.Abandoned -> return
        }
        // The bubble may have failed, gone to waiting or been discarded during the upload.
        if (!isCurrentDelivery(account, blockId)) return

        // The payload carries the record id, and clearMatchedPending() later matches the committed
        // row through the marker built from it.
        val payload = CCOutboxPayload.compose(record.content, assets, record.id)

        // Marks the record dispatched once the message has been handed off.
        deliver(blockId, payload) {
            // Marked dispatched as soon as the message is handed off, under the bubble's current
            // session key.
            val current = pending.firstOrNull { it.id == blockId }
            outbox.markDispatched(
                account,
                current?.outboxSession ?: record.sessionId,
                outboxId,
            )
        }
        val settled = pending.firstOrNull { it.id == blockId } ?: return
        // A waiting bubble keeps its record for the next attempt. A failure that allows retry is
        // recorded with its cause, and anything else is marked dispatched.
        if (!settled.waiting) {
            if (settled.failed && settled.retryAllowed) {
                val reason = settled.failureCause ?: CCOutboxFailureReason.NotDelivered
                outbox.markFailed(
                    account,
                    settled.outboxSession ?: record.sessionId,
                    outboxId,
                    reason,
                )
                settled.failureReason = L10n.ccOutboxFailure(reason)
                rebuild()
            } else {
                outbox.markDispatched(
                    account,
                    settled.outboxSession ?: record.sessionId,
                    outboxId,
                )
            }
        }
    }

    /**
     * A delivery is current only under the same account and for a bubble that is neither failed
     * nor waiting.
     */
    private fun isCurrentDelivery(account: String, blockId: String): Boolean {
        return api.currentUserIdForStorage() == account &&
            pending.any { it.id == blockId && !it.failed && !it.waiting }
    }

    /**
     * Records the failure on the outbox record, then marks the bubble failed unless it has already
     * landed.
     */
    private fun failOutbox(blockId: String, reason: CCOutboxFailureReason) {
        val bubble = pending.firstOrNull { it.id == blockId } ?: return
        bubble.outboxId?.let { outboxId ->
            api.currentUserIdForStorage()?.let { account ->
                outbox.markFailed(
                    account,
                    bubble.outboxSession ?: sessionId,
                    outboxId,
                    reason,
                )
            }
        }
        if (bubble.receipt.landed) return
        bubble.apply {
            failed = true
            waiting = false
            sending = false
            queued = false
            retryAllowed = reason.retryAllowed
            failureCause = reason
            failureReason = L10n.ccOutboxFailure(reason)
            failureDetail = null
        }
        rebuild()
    }

    /**
     * Restores the outbox records of [targetSession] as bubbles, then resumes
     * delivery of those still sending, or waiting while the phone is online.
     */
    private fun restoreOutbox(targetSession: String) {
        // Bubbles already pending are skipped, and each record's state comes from
        // CCOutboxRestorePolicy at the current time.
        val account = api.currentUserIdForStorage() ?: return
        val ownerComputerId = workDevices.state.value.computerId
        var restored = false
        for (record in outbox.records(account, targetSession)) {
            if (pending.any { it.id == record.blockId }) continue
            // For a "new" thread, only records owned by this draft's cwd and computer are shown.
            if (targetSession == "new" && !record.ownedByDraft(cwd, ownerComputerId)) continue
            val recordedFailureReason = CCOutboxFailureReason.fromRaw(record.failureReason)
            // True when the record has no raw failure reason at all.
            val failureNotRecorded = recordedFailureReason == null && record.failureReason == null
            val bubble = PendingBubble(
                record.blockId,
                record.content,
                false,
                sentAt = record.createdAtMs,
                outboxId = record.id,
                outboxSession = record.sessionId,
                attachments = record.attachments,
            )
            when (
                CCOutboxRestorePolicy.restoredState(
                    record = record,
                    nowMs = now(),
                )
            ) {
                CCOutboxRestoredState.Failed -> {
                    val reason = recordedFailureReason
                        ?: CCOutboxFailureReason.NotDelivered
                    // A record found failed without a stored reason gets NotDelivered written
                    // back.
                    if (failureNotRecorded) {
                        outbox.markFailed(
                            account = account,
                            sessionId = record.sessionId,
                            recordId = record.id,
                            reason = reason,
                        )
                    }
                    bubble.failed = true
                    bubble.sending = false
                    bubble.retryAllowed = reason.retryAllowed
                    bubble.failureCause = reason
                    bubble.failureReason = L10n.ccOutboxFailure(reason)
                }
                // Delivery could not be confirmed, so the bubble shows as failed with retry
                // disabled.
                CCOutboxRestoredState.Unconfirmed -> {
                    bubble.failed = true
                    bubble.sending = false
                    bubble.retryAllowed = false
                }
                CCOutboxRestoredState.Waiting -> {
                    bubble.waiting = true
                    bubble.sending = false
                }
                CCOutboxRestoredState.Resume -> Unit
            }
            pending.add(bubble)
            restored = true
        }
        if (restored) rebuild()
        // Covers every outbox-backed bubble, not only the ones restored here.
        for (bubble in pending.filter { it.outboxId != null && !it.failed && (it.sending || it.waiting) }) {
            if (bubble.waiting) {
                if (phoneOnline()) {
                    bubble.waiting = false
                    bubble.sending = true
                    startOutboxDelivery(bubble.id)
                }
            } else {
                startOutboxDelivery(bubble.id)
            }
        }
        if (restored) rebuild()
    }

    /** Resolves a transcript media item of this session. */
    suspend fun resolveTranscriptMedia(media: CCMedia, thumbnail: Boolean): String? =
        api.resolveTranscriptMedia(engine, sessionId, media, thumbnail)

    // ── Failed send ──────────────────────────────────────────────

    /**
     * Discards a failed or waiting outbox bubble: cancels its delivery, removes
     * its outbox record and hands its content back to the composer.
     */
    fun discardFailedSend(blockId: String) {
        discardFailedSend(blockId, restoreComposer = true)
    }

    private fun discardFailedSend(blockId: String, restoreComposer: Boolean) {
        // Does nothing when no failed or waiting bubble has this id, so a second discard has no
        // effect.
        val bubble = pending.firstOrNull { it.id == blockId && (it.failed || it.waiting) } ?: return
        pending.removeAll { it.id == blockId }
        // Cancels its delivery so it cannot send after removal.
        outboxJobs.remove(blockId)?.cancel()
        val account = api.currentUserIdForStorage()
        val record = outboxRecordFor(bubble)
        if (record != null && account != null) {
            if (restoreComposer) {
                // When the attachment bytes are missing, only the text is handed back.
                val restorableAttachments = outboxAttachments(account, record)
                _deletedSends.tryEmit(
                    AgentDeletedSend(
                        text = record.content,
                        attachments = restorableAttachments ?: emptyList(),
                    ),
                )
            }
            outbox.remove(account, record.sessionId, record.id)
        } else if (restoreComposer) {
            // Without an outbox record, the bubble's own text is handed back.
            _deletedSends.tryEmit(AgentDeletedSend(text = bubble.text, attachments = emptyList()))
        }
        rebuild()
    }

    private fun outboxRecordFor(bubble: PendingBubble) =
        api.currentUserIdForStorage()?.let { account ->
            bubble.outboxId?.let { outboxId ->
                outbox.record(account, bubble.outboxSession ?: sessionId, outboxId)
            }
        }

    /** Rebuilds outbox attachments from the bytes stored for this record. */
    private fun outboxAttachments(account: String, record: CCOutboxRecord): List<PendingAttachment>? {
        // Null when the stored bytes are missing; blobs are matched to metadata by position.
        if (record.attachments.isEmpty()) return emptyList()
        val blobs = outbox.attachmentBytes(account, record) ?: return null
        return record.attachments.mapIndexed { i, meta ->
            PendingAttachment(filename = meta.filename, mediaType = meta.mediaType, bytes = blobs[i])
        }
    }

    /**
     * Cancels every media job and bumps the generation, so any job still finishing sees that it is
     * stale.
     */
    private fun cancelMediaRefreshes() {
        mediaRecoveryJob?.cancel()
        mediaRecoveryJob = null
        mediaRecoveryAttempts.clear()
        mediaRefreshGeneration++
        mediaRefreshJobs.values.forEach { it.cancel() }
        mediaRefreshJobs.clear()
        pendingMediaRefreshes.clear()
    }

    /**
     * One recovery pass over the window, newest first: it starts refreshes for missing media while
     * the policy allows, then schedules a 5 s follow-up while any item has fewer than 3 attempts.
     */
    private fun recoverLoadedMedia() {
        if (sessionId.isBlank() || sessionId == "new") return
        if (api.currentUserIdForStorage() == null) return
        // Forgets attempt counts outside the window.
        mediaRecoveryAttempts.keys.retainAll {
            it in committedStartIndex until committedStartIndex + entries.size
        }
        val now = System.currentTimeMillis()
        // Walk newest entries first, with at most four refreshes in flight.
        for (index in entries.indices.reversed()) {
            // Stops starting refreshes once four are in flight.
            if (mediaRefreshJobs.size >= 4) break
            val entry = entries[index]
            if (!CCUserAttachmentPolicy.carriesMedia(entry)) continue
            val key = committedStartIndex + index
            if (toolImageClosed(entry, key)) continue
            // Media that is already present resets its attempt count.
            if (!CCUserAttachmentPolicy.needsMedia(entry)) {
                mediaRecoveryAttempts.remove(key)
                continue
            }
            val current = mediaRecoveryAttempts[key]
            if (CodexMediaRecoveryPolicy.mayRetry(
                    current?.first ?: 0,
                    current?.second,
                    now,
                    mediaRefreshJobs.containsKey(key),
                )
            ) {
                // Example: two attempts so far become three, stamped with the current time.
                mediaRecoveryAttempts[key] = (current?.first ?: 0) + 1 to now
                refreshMediaEntry(key)
            }
        }
        // Only one follow-up is pending at a time.
        if (mediaRecoveryJob == null) {
            val nextIndex = entries.indices.firstNotNullOfOrNull { index ->
                val key = committedStartIndex + index
                val entry = entries[index]
                val waiting = (mediaRecoveryAttempts[key]?.first ?: 0) < 3
                (key to entry).takeIf {
                    !toolImageClosed(entry, key) && CCUserAttachmentPolicy.needsMedia(entry) && waiting
                }
            }
            if (nextIndex == null) return
            // Try again later unless the refreshes were cancelled in between.
            val generation = mediaRefreshGeneration
            mediaRecoveryJob = viewModelScope.launch {
                delay(5_000)
                // A cancellation in between bumps the generation and stops the follow-up.
                if (mediaRefreshGeneration == generation) {
                    mediaRecoveryJob = null
                    recoverLoadedMedia()
                }
            }
        }
    }

    /** Manual retry of an image whose block id ends in "@<absolute index>". */
    fun retryImage(blockId: String) {
        // Example: "img@42" gives 42; a block id without '@', or with a non-number after it, is
        // ignored.
        val absoluteIndex = blockId.substringAfterLast('@', "").toIntOrNull() ?: return
        // Read before the attempts are cleared, because clearing them changes the answer.
        val shouldRebuild = mediaRecoveryExhausted(absoluteIndex)
        mediaRecoveryAttempts.remove(absoluteIndex)
        // A refresh already running for this index is replayed afterwards.
        refreshMediaEntry(absoluteIndex, replayIfInFlight = true)
        recoverLoadedMedia()
        if (shouldRebuild) {
            // Recovery had given up on this image; rebuild so its row changes.
            mediaGiveUpVersion++
            rebuild()
        }
    }

    /**
     * A refresh result applies only under the same generation, session and account.
     */
    internal fun refreshMediaEntryIsCurrent(generation: Long, targetSession: String, targetAccount: String): Boolean =
        generation == mediaRefreshGeneration &&
            sessionId == targetSession &&
            api.currentUserIdForStorage() == targetAccount

    internal fun refreshMediaEntry(absoluteIndex: Int, replayIfInFlight: Boolean = false) {
        // No refresh for a negative index or a session without a real id.
        if (absoluteIndex < 0 || sessionId.isBlank() || sessionId == "new") return
        // One job per index; a replay request is queued instead.
        if (mediaRefreshJobs.containsKey(absoluteIndex)) {
            if (replayIfInFlight) pendingMediaRefreshes.add(absoluteIndex)
            return
        }
        // Cap the number of refreshes in flight.
        if (mediaRefreshJobs.size >= 64) return
        // Capture session and account so a stale job can tell it is no longer current.
        val targetSession = sessionId
        // No account, no refresh.
        val owner = api.currentUserIdForStorage() ?: return
        val generation = mediaRefreshGeneration

        // Start lazily so the job is stored in mediaRefreshJobs before its body runs;
        // viewModelScope dispatches immediately on the main thread, so an eager job could finish
        // before it is stored and leave a dead entry there.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            refreshMediaEntryJob(generation, absoluteIndex, targetSession, owner)
        }
        mediaRefreshJobs[absoluteIndex] = job
        job.start()
    }

    /**
     * Only a failed bubble that allows retry qualifies. Its failure fields are cleared and
     * progress is marked before the resend.
     */
    fun retrySend(blockId: String) {
        val b = pending.firstOrNull { it.id == blockId && it.failed && it.retryAllowed } ?: return
        b.failed = false; b.failureDetail = null
        b.sending = true; b.queued = false; b.failureReason = null
        markProgress(); rebuild()
        b.failureCause = null; b.waiting = false
        // Outbox-backed sends are rewound and redelivered through the outbox.
        b.outboxId?.let { id ->
            api.currentUserIdForStorage()?.let { owner ->
                outbox.resetForRetry(owner, b.outboxSession ?: sessionId, id)
            }
            startOutboxDelivery(b.id)
            return
        }
        if (!phoneOnline()) { enterWaiting(b.id); return }
        viewModelScope.launch { deliver(b.id, b.text) }
    }

    /**
     * Up to four attempts while the bridge reports offline, pausing ccHandshakeRetryMs(i) between
     * them while ccShouldRetryHandshake503(i) allows. Stops with a cancellation once no bubble
     * holds this request id.
     */
    private suspend fun ccSendWithHandshakeRetry(
        sessionId: String,
        text: String,
        requestId: String,
        onHandoff: () -> Unit,
    ): QuanemexCloudAPI.CcSendResult {
        var lastOffline: CCBridgeOfflineException? = null
        repeat(4) { i ->
            // Stop when no pending bubble still holds this request.
            if (pending.none { it.receipt.isCurrent(requestId) }) throw CancellationException()
            try {
                return api.ccSend(sessionId, text, engine, cwd, clientRequestId = requestId, onHandoff = onHandoff)
            } catch (e: CCBridgeOfflineException) {
                lastOffline = e
                // Retry only while the handshake policy allows it.
                if (!ccShouldRetryHandshake503(i)) throw e
                delay(ccHandshakeRetryMs(i))
            }
        }
        // Reached only after the last allowed attempt failed offline; that error is rethrown.
        throw lastOffline ?: CCBridgeOfflineException()
    }

    /**
     * Delivers one bubble's text under a fresh request id. A "new" thread types into a prewarmed
     * or newly started terminal, while a real session either injects through the session send call
     * or types into its terminal, starting one if needed. Errors end in waiting, an offline
     * failure, or a failure with a retry flag from the policy.
     */
    private suspend fun deliver(bubbleId: String, text: String, onHandoff: () -> Unit = {}) {
        _transientError.value = null
        // A new request id per attempt; receipt.isCurrent() lets later checks ignore attempts that
        // were replaced.
        val sendRequestId = "ccsend-${UUID.randomUUID()}"
        pending.firstOrNull { it.id == bubbleId }?.receipt?.bind(sendRequestId)
        // Set once a request has been handed off; decides between waiting and failing below.
        var touchedNetwork = false
        try {
            if (sessionId == NEW) {
                startSync()
                startWatchdog()
                startKeepalive()
                // Concurrent first sends must wait for the warm-up before reading its ids.
                prewarmJob?.join()
                val hasRealSession = pendingRealSessionId?.let { isCanonicalSessionUuid(it) } == true
                // The policy decides whether the current or prewarmed terminal may be reused;
                // otherwise only the prewarmed one is tried.
                val warmTerm = if (ccShouldReusePendingPty(sessionId, termId ?: prewarmTermId, hasRealSession)) {
                    termId ?: prewarmTermId
                } else {
                    prewarmTermId
                }
                val warmSession = pendingRealSessionId
                if (warmTerm != null && warmSession != null) {
                    // Marks the prewarmed terminal as used, so reapIfAbandoned() leaves it
                    // running.
                    prewarmConsumed = true
                    api.ccTermInput(warmTerm, warmSession, "$text\r", engine, sendRequestId) {
                        touchedNetwork = true
                        onHandoff()
                    }
                    // Only an attempt that is still current adopts the terminal and arms the 12 s
                    // delivery timeout.
                    if (pending.any { it.id == bubbleId && it.receipt.isCurrent(sendRequestId) }) {
                        termId = warmTerm
                        maybeAdoptDraft(CCNewSessionAdoptProof.PtyWriteConfirmed)
                        armDeliveryTimeout(bubbleId)
                    }
                    return
                }
                // No usable warm shell: start a fresh terminal for the new chat and type into it.
                val started = api.ccTermStart(
                    NEW,
                    cwd,
                    true,
                    engine,
                    newSessionConfig.ccMode(),
                    newSessionConfig.ccEffort(),
                    newSessionConfig.ccModel(),
                )
                termId = started.termId
                if (isCanonicalSessionUuid(started.sessionId)) {
                    pendingRealSessionId = started.sessionId
                }
                // Fails with term_session_missing when the start returned no canonical id.
                val realSession = pendingRealSessionId ?: error("term_session_missing")
                startSync()
                api.ccTermInput(started.termId, realSession, "$text\r", engine, sendRequestId) {
                    touchedNetwork = true
                    onHandoff()
                }
                if (pending.any { it.id == bubbleId && it.receipt.isCurrent(sendRequestId) }) {
                    maybeAdoptDraft(CCNewSessionAdoptProof.PtyWriteConfirmed)
                    armDeliveryTimeout(bubbleId)
                }
                return
            }
            var tid = termId
            if (tid == null && sessionId != NEW) {
                // Look the session up to learn whether its live terminal can take the input directly.
                val session = runCatching { api.getCCSessions(engine, true).first }
                    .getOrNull()
                    ?.firstOrNull { it.key == sessionId }
                // The lookup decides whether to inject into a live terminal or go on without one;
                // a failed lookup counts as no session.
                when (ccLiveSessionSendAction(session?.live == true, session?.controllable == true, session?.termId)) {
                    is CCLiveSessionSendAction.Inject -> {
                        tid = session?.termId
                        termId = tid
                    }
                    CCLiveSessionSendAction.RebindExisting,
                    CCLiveSessionSendAction.SpawnResume -> Unit
                }
            }
            // Session inject sends through the session API with handshake retries.
            if (ccMessageDispatch(sessionId, true, tid) == CCMessageDispatch.SessionInject) {
                val result = ccSendWithHandshakeRetry(sessionId, text, sendRequestId) {
                    touchedNetwork = true
                    onHandoff()
                }
                if (pending.any { it.id == bubbleId && it.receipt.isCurrent(sendRequestId) }) {
                    // Unconfirmed delivery fails the bubble, with retryAllowed taken from
                    // result.safeToRetry, unless a media refusal has already handled this request.
                    if (result.deliveryUnconfirmed) {
                        if (mediaRefusals.handled(sendRequestId)) return
                        pending.firstOrNull { it.id == bubbleId }?.retryAllowed = result.safeToRetry
                        failBubble(bubbleId, cause = null)
                        return
                    }
                    // Confirmed delivery stops the spinner; the queued caption depends on other
                    // outstanding sends and whether a turn is open.
                    if (result.deliveryConfirmed) {
                        pending.firstOrNull { it.id == bubbleId }?.let {
                            it.sending = false
                            val othersOutstanding = pending.count { other ->
                                other.id != bubbleId && !other.failed
                            }
                            it.queued = ccPaintsQueuedCaption(true, othersOutstanding, officialTurnOpen())
                        }
                        rebuild()
                    } else {
                        armDeliveryTimeout(bubbleId)
                    }
                }
                return
            }
            if (tid == null) {
                // No terminal known, so one is started for this session with the new-session
                // settings.
                val started = api.ccTermStart(
                    sessionId,
                    cwd,
                    announceAsNew = false,
                    engine = engine,
                    permissionMode = newSessionConfig.ccMode(),
                    effort = newSessionConfig.ccEffort(),
                    model = newSessionConfig.ccModel(),
                )
                tid = started.termId
                termId = tid
                if (sessionId == NEW && isCanonicalSessionUuid(started.sessionId)) {
                    pendingRealSessionId = started.sessionId
                    startSync()
                }
            }
            // A "new" thread sends under its pending real id when one is known.
            val deliveredSessionId = if (sessionId == NEW) pendingRealSessionId ?: sessionId else sessionId
            api.ccTermInput(tid, deliveredSessionId, "$text\r", engine, sendRequestId) {
                touchedNetwork = true
                onHandoff()
            }
            if (pending.any { it.id == bubbleId && it.receipt.isCurrent(sendRequestId) }) {
                armDeliveryTimeout(bubbleId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: CCBridgeOfflineException) {
            // The computer is unreachable: fail the bubble as offline and let the user retry.
            if (pending.none { it.id == bubbleId && it.receipt.isCurrent(sendRequestId) }) return
            // An offline bridge always allows retry.
            pending.firstOrNull { it.id == bubbleId }?.retryAllowed = true
            failBubble(bubbleId, CCOutboxFailureReason.ComputerOffline)
        } catch (e: Exception) {
            if (pending.none { it.id == bubbleId && it.receipt.isCurrent(sendRequestId) }) return
            // The wait policy weighs whether the error never reached the cloud, whether a handoff
            // happened, and current reachability.
            if (CCOfflineWaitPolicy.shouldWait(
                    CCOfflineWaitPolicy.neverReachedCloud(e),
                    touchedNetwork,
                    phoneOnline(),
                )
            ) {
                enterWaiting(bubbleId)
                return
            }
            val undelivered = e as? QuanemexCloudAPI.CCSendUndeliveredException
            // A tui_* reason means the terminal refused the input; record the refusal detail.
            if (undelivered != null && undelivered.reason.startsWith("tui_")) {
                refusals.refused(bubbleId, sendRequestId)?.let { detail ->
                    pending.firstOrNull { it.id == bubbleId }?.failureDetail = detail
                }
            }
            // A computer reported offline fails the bubble with that cause and allows retry.
            if (ccIsComputerOffline(e)) {
                pending.firstOrNull { it.id == bubbleId }?.retryAllowed = true
                failBubble(bubbleId, CCOutboxFailureReason.ComputerOffline)
                return
            }
            // Example: an error message starting with "HTTP 403:" counts as refused.
            val httpRefused = listOf(401, 403, 404).any { code ->
                e.message?.startsWith("HTTP $code:") == true
            }
            if (applyMediaRefusal(undelivered?.reason, sendRequestId)) return
            if (mediaRefusals.handled(sendRequestId)) return
            // The policy allows retry from the handoff flag, the refusal and the server's retry
            // flags.
            pending.firstOrNull { it.id == bubbleId }?.retryAllowed = ccPermitsRetryAfterFailure(
                touchedNetwork,
                httpRefused,
                undelivered?.let { it.serverSafeToRetry == true && it.safeToRetry },
            )
            failBubble(bubbleId, cause = null)
        }
    }

    /** Fails the bubble if the send shows no delivery progress within 12 s. */
    private fun armDeliveryTimeout(bubbleId: String) {
        // Captures the send time. 12 s later the bubble fails only if both timeout policies agree,
        // judging lastProgressAt against this time.
        val sentAt = now()
        viewModelScope.launch {
            delay(12_000L)
            val bubble = pending.firstOrNull { it.id == bubbleId }
            if (!ccShouldFailPendingSend(CCSendDeliveryVerdict.Silence)) return@launch
            if (AgentSendDeliveryTimeout.shouldFailPendingSend(
                    bubble != null,
                    bubble?.failed ?: false,
                    lastProgressAt,
                    sentAt,
                    now(),
                )
            ) {
                failBubble(bubbleId, null)
            }
        }
    }

    /**
     * Returning to the foreground re-attaches catch-up and the accessory, restarts the stream,
     * reads history, and restarts outbox deliveries that are still sending as well as waiting
     * sends.
     */
    fun onForeground() {
        catchUpRetries.attach()
        accessoryAdapter.start()
        if (sessionId.isEmpty()) return
        // A "new" thread without a real id has no stream to restart.
        if (sessionId == "new" && pendingRealSessionId == null) return
        streamJob?.cancel()
        startSync()
        if (sessionId != "new") {
            retryReadsNow()
        }
        pending
            .filter { it.outboxId != null && !it.failed && it.sending }
            .forEach { startOutboxDelivery(it.id) }
        resumeWaiting()
    }

    /** A turn is open while anything streams, or when the newest text entry is the user's. */
    private fun officialTurnOpen(): Boolean {
        // Example: with no streaming, a newest text row of kind user_text means no reply is
        // committed yet, so a turn is open.
        if (streamThinking.isEmpty() && streamText.isEmpty()) {
            val lastText = newestCommitted.lastOrNull {
                it.kind == "user_text" || it.kind == "assistant_text"
            } ?: entries.lastOrNull {
                it.kind == "user_text" || it.kind == "assistant_text"
            }
            return lastText?.kind == "user_text"
        }
        return true
    }

    /**
     * Fails a bubble only once; landed or already failed bubbles are left alone. Only a failure
     * with a cause is written to the outbox record.
     */
    private fun failBubble(bubbleId: String, cause: CCOutboxFailureReason?) {
        val bubble = pending.firstOrNull { it.id == bubbleId }
        if (bubble != null && !bubble.receipt.landed && !bubble.failed) {
            bubble.failed = true
            bubble.sending = false
            bubble.waiting = false
            bubble.failureCause = cause
            bubble.failureReason = cause?.let { L10n.ccOutboxFailure(it) }
            val outboxId = bubble.outboxId
            if (cause != null && outboxId != null) {
                val userId = api.currentUserIdForStorage()
                if (userId != null) {
                    outbox.markFailed(userId, bubble.outboxSession ?: sessionId, outboxId, cause)
                }
            }
            rebuild()
        }
    }

    /**
     * Applies a delivery outcome to the bubble bound to its request id. Landed confirms the
     * bubble; stalled either re-injects a first send once or fails the bubble.
     */
    private fun onDeliveryOutcome(frame: CCFrame.DeliveryOutcome) {
        val requestId = frame.requestId ?: return
        val bubble = pending.firstOrNull { it.receipt.requestId == requestId } ?: return
        if (frame.status == "landed") {
            bubble.receipt.land(requestId)
            bubble.failed = false
            bubble.sending = false
            bubble.queued = false
            maybeAdoptDraft(CCNewSessionAdoptProof.Landed)
            rebuild()
            return
        }
        // When no re-inject is started, the retry permission comes from the policy.
        if (frame.status == "stalled" && !bubble.receipt.landed && !retryStalledFirstInject(bubble)) {
            bubble.retryAllowed = ccPermitsRetryAfterObservation(CCSendDeliveryVerdict.Stalled)
            // An already failed bubble only gets the updated retry flag.
            if (bubble.failed) {
                rebuild()
                return
            }
            failBubble(bubble.id, null)
        }
    }

    /** Re-injects a stalled first send straight into the PTY; returns whether a retry was started. */
    private fun retryStalledFirstInject(bubble: PendingBubble): Boolean {
        // Re-types a stalled first message into the terminal once per bubble, under a new request
        // id. Outbox-backed bubbles are not re-injected.
        val pty = termId ?: prewarmTermId
        val real = pendingRealSessionId
        if (ccShouldRetryFirstInject(
                sessionId,
                CCNewSessionAdoptProof.Stalled,
                bubble.id in retriedFirstInjectIds,
                ccIsWritablePty(pty),
            ) && pty != null && real != null && isCanonicalSessionUuid(real)
        ) {
            if (bubble.outboxId != null) return false
            retriedFirstInjectIds.add(bubble.id)
            bubble.failed = false
            bubble.failureDetail = null
            bubble.sending = true
            bubble.retryAllowed = false
            val requestId = "ccsend-" + UUID.randomUUID()
            bubble.receipt.bind(requestId)
            rebuild()
            viewModelScope.launch {
                try {
                    api.ccTermInput(pty, real, bubble.text + "\r", engine, requestId)
                    if (pending.any { it.id == bubble.id && it.receipt.isCurrent(requestId) }) {
                        armDeliveryTimeout(bubble.id)
                    }
                } catch (e: Exception) {
                    if (pending.any { it.id == bubble.id && it.receipt.isCurrent(requestId) }) {
                        failBubble(bubble.id, null)
                    }
                }
            }
            return true
        }
        return false
    }

    fun answerQuestion(answers: Map<String, String>) {
        // The question is cleared before sending; a failure restores it with a notice.
        val p = _pendingQuestion.value ?: return
        _pendingQuestion.value = null
        viewModelScope.launch {
            runCatching {
                api.ccAnswer(sessionId, p.controlRequestId, reconstructInput(p.questions), answers, engine)
            }.onSuccess {
                clearNotice(L10n.ccNotDelivered)
            }.onFailure {
                restorePendingQuestion(p)
            }
        }
    }

    /**
     * A newer question is not overwritten; the notice is shown either way.
     */
    internal fun restorePendingQuestion(p: CCFrame.ControlRequest) {
        if (_pendingQuestion.value == null) {
            _pendingQuestion.value = p
        }
        showNotice(L10n.ccNotDelivered)
    }

    fun answerPermission(allow: Boolean) {
        val p = _pendingQuestion.value ?: return
        _pendingQuestion.value = null
        viewModelScope.launch { answerPermissionRequest(allow, p) }
    }

    fun answerTermPrompt(optionIndex: Int) {
        val prompt = _pendingTermPrompt.value
        // The phone answers only if the accessory adapter lets it claim the prompt.
        if (prompt == null || !accessoryAdapter.claimPhoneAnswer(prompt)) return
        deliverTermPromptAnswer(prompt, optionIndex)
    }

    internal fun answerTermPromptFromAccessory(prompt: CCFrame.TermPrompt, optionIndex: Int) {
        // An accessory answer for a prompt that is no longer pending is reported as failed.
        if (_pendingTermPrompt.value?.promptId != prompt.promptId) {
            accessoryAdapter.answerFailed(prompt)
            return
        }
        deliverTermPromptAnswer(prompt, optionIndex)
    }

    private fun deliverTermPromptAnswer(prompt: CCFrame.TermPrompt, optionIndex: Int) {
        // Cleared before sending; a failure puts it back and tells the accessory.
        _pendingTermPrompt.value = null
        publishAccessoryStatus()
        viewModelScope.launch {
            runCatching {
                api.ccTermPromptAnswer(
                    prompt.termId, sessionId, prompt.promptId, optionIndex, engine
                )
            }.onSuccess {
                accessoryAdapter.answerSucceeded(prompt)
                // Only clears the notice while it still shows the not-delivered message.
                clearNotice(ifEquals = L10n.ccNotDelivered)
            }.onFailure {
                accessoryAdapter.answerFailed(prompt)
                _pendingTermPrompt.value = prompt
                showNotice(L10n.ccNotDelivered)
                publishAccessoryStatus()
            }
        }
    }

    /**
     * Runner asks only: verifies the answer 8 s later, replacing any earlier check.
     */
    private fun scheduleAskResultCheck() {
        val active = publishedActiveAsk ?: return
        if (!active.runner) return
        askCheckJob?.cancel()
        askCheckJob = viewModelScope.launch {
            delay(8000) // wait 8 s before checking
            verifyAskResult()
        }
    }

    /**
     * Answers the active ask under the account that received it, along one of three paths: a
     * terminal prompt answer, a runner answer with an attempt id, or the ask-user API.
     */
    fun answerAsk(answers: Map<String, List<String>>) {
        // Only the account that received the question may answer it
        if (askAccountId != api.currentUserIdForStorage()) return
        val ask = publishedActiveAsk ?: return
        // An ask already resolved in the transcript is not answered again.
        val current = reconcileAskPresentation(_blocks.value, ask)
        if (current.resolved) return
        val termId = ask.termId
        if (termId != null) {
            // One terminal answer at a time; success closes the ask and failure restores it.
            if (ask.submitting) return
            _activeAsk.value = ask.copy(submitting = true)
            viewModelScope.launch {
                runCatching {
                    api.ccTermPromptAnswer(
                        termId,
                        sessionId,
                        ask.requestId,
                        termAnswers(answers, ask.questions),
                        engine,
                    )
                }.onSuccess {
                    if (_activeAsk.value?.requestId == ask.requestId) _activeAsk.value = null
                    clearNotice(L10n.ccNotDelivered)
                    publishAccessoryStatus()
                }.onFailure {
                    if (_activeAsk.value?.requestId == ask.requestId) _activeAsk.value = ask
                    showNotice(L10n.ccNotDelivered)
                }
            }
            return
        }
        if (ask.runner) {
            // A second tap while submitting only verifies the earlier attempt.
            if (ask.submitting) {
                viewModelScope.launch { verifyAskResult() }
                return
            }
            val attemptId = UUID.randomUUID().toString()
            // Stores the attempt and the answers before sending, so a restart can verify them from
            // the draft file.
            _activeAsk.value = ask.copy(submitting = true, runner = false, attemptId = attemptId, sentAnswers = answers)
            persistAskDraft()
            viewModelScope.launch {
                runCatching {
                    val body = reconstructInput(ask.questions).put("attemptId", attemptId)
                    api.ccAnswer(sessionId, ask.requestId, body, answers, engine)
                }.onFailure {
                    if (_activeAsk.value?.attemptId == attemptId) verifyAskResult()
                }
                // A newer attempt means this one's follow-up check is skipped.
                if (_activeAsk.value?.attemptId != attemptId) return@launch
                askCheckJob?.cancel()
                askCheckJob = viewModelScope.launch { verifyStaleAsk(attemptId) }
            }
            return
        }
        if (ask.submitting) return
        _activeAsk.value = ask.copy(submitting = true)
        viewModelScope.launch {
            runCatching {
                // Multi-select answers are joined with commas: ["A","B"] becomes "A,B".
                api.ccAnswerAskUser(ask.requestId, answers.mapValues { it.value.joinToString(",") }, engine = engine)
            }.onSuccess {
                if (_activeAsk.value?.requestId == ask.requestId) _activeAsk.value = null
                clearNotice(L10n.ccNotDelivered)
            }.onFailure {
                if (_activeAsk.value?.requestId == ask.requestId) _activeAsk.value = ask
                showNotice(L10n.ccNotDelivered)
            }
        }
    }

    /**
     * Asks the runner whether a sent answer arrived, using "tui-check:" plus the ask id and the
     * attempt id; the reply arrives later as a control receipt frame. Meanwhile the ask shows as
     * awaiting confirmation.
     */
    internal suspend fun verifyAskResult() {
        val ask = _activeAsk.value ?: return
        val answers = ask.sentAnswers ?: emptyMap(); val attemptId = ask.attemptId ?: ""
        // Only for runner asks, one check at a time, under the account that received the ask.
        if (!ask.runner || verifyingAsk || askAccountId != api.currentUserIdForStorage()) return
        verifyingAsk = true; _activeAsk.value = ask.copy(submitting = true, awaitingConfirmation = true); showNotice(L10n.ccAskConfirmUnknown); persistAskDraft()
        try {
            api.ccAnswer(sessionId, "tui-check:${ask.requestId}", JSONObject().put("verifyOnly", true).put("attemptId", attemptId), answers, engine)
        } catch (_: Throwable) { } finally { verifyingAsk = false }
    }

    /**
     * Keeps the selections on the ask and on disk.
     */
    fun updateAskDraft(selections: Map<String, List<String>>, other: Map<String, String>) {
        val ask = _activeAsk.value ?: return
        _activeAsk.value = ask.copy(draftSelections = selections, draftOther = other); persistAskDraft()
    }

    /**
     * The draft file lives in no-backup storage and is named by the hex SHA-256 of the owner, a
     * NUL and the session id; null under another account or before a session id exists.
     */
    private fun askDraftFile(): File? {
        val owner = askAccountId ?: return null
        if (owner != api.currentUserIdForStorage() || sessionId.isEmpty()) return null
        val key = MessageDigest.getInstance("SHA-256").digest("$owner\u0000$sessionId".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(appContext.noBackupFilesDir, "cc-ask-drafts").apply { mkdirs() }.resolve("$key.json")
    }

    /**
     * Writes the runner ask with its attempt, drafts and sent answers through AtomicFile; without
     * a runner ask the file is deleted. A failed write is abandoned with failWrite.
     */
    private fun persistAskDraft() {
        val file = askDraftFile() ?: return
        val ask = _activeAsk.value?.takeIf { it.runner } ?: run { file.delete(); return }
        val payload = reconstructInput(ask.questions).put("id", ask.requestId).put("attemptId", ask.attemptId)
            .put("draftSelections", arrays(ask.draftSelections)).put("draftOther", JSONObject(ask.draftOther))
            .apply { ask.sentAnswers?.let { put("sentAnswers", arrays(it)) } }
        val atomic = AtomicFile(file); var out: FileOutputStream? = null
        try { out = atomic.startWrite(); out.write(payload.toString().toByteArray()); atomic.finishWrite(out) } catch (_: Exception) { out?.let(atomic::failWrite) }
    }

    /**
     * Converts a map of string lists into a JSON object of arrays.
     */
    private fun arrays(values: Map<String, List<String>>) = JSONObject().apply { values.forEach { (key, value) -> put(key, JSONArray(value)) } }

    /**
     * Restores a runner ask from disk as submitting and awaiting confirmation; a missing or
     * unreadable file leaves the ask unset.
     */
    private fun restoreAskDraft() {
        val file = askDraftFile() ?: return
        runCatching {
            val draft = JSONObject(AtomicFile(file).openRead().bufferedReader().use { it.readText() })
            val questions = draft.getJSONArray("questions").let { arr -> (0 until arr.length()).map { i ->
                val q = arr.getJSONObject(i); val options = q.getJSONArray("options")
                CCQuestion(q.getString("question"), q.optString("header"), q.optBoolean("multiSelect"),
                    (0 until options.length()).map { j -> options.getJSONObject(j).let { o -> CCOption(o.getString("label"), o.optString("description"), null) } },
                ) } }
            val others = draft.optJSONObject("draftOther") ?: JSONObject()
            val sent = if (draft.has("sentAnswers")) arrays(draft, "sentAnswers") else null
            _activeAsk.value = CCAskRequest(draft.getString("id"), questions, runner = true, submitting = true,
                attemptId = draft.optString("attemptId").takeIf { it.isNotBlank() }, sentAnswers = sent,
                draftSelections = arrays(draft, "draftSelections"), draftOther = others.keys().asSequence().associateWith(others::getString),
                awaitingConfirmation = true)
        }
    }

    /**
     * Reads a JSON object of string arrays back into a map; empty when the key is absent.
     */
    private fun arrays(draft: JSONObject, key: String): Map<String, List<String>> = draft.optJSONObject(key)?.let { obj ->
        obj.keys().asSequence().associateWith { k -> val a = obj.getJSONArray(k); (0 until a.length()).map(a::getString) }
    } ?: emptyMap()

    /** 关闭非 runner 的提问；没有终端时通知服务端取消。 */
    fun dismissAsk() {
        // Accessory status is republished for a terminal ask; a failed cancel call is ignored.
        val ask = _activeAsk.value
        if (ask == null || ask.runner) return
        _activeAsk.value = null
        if (ask.termId != null) publishAccessoryStatus() else viewModelScope.launch {
            runCatching { api.ccAnswerAskUser(ask.requestId, null, true, engine) }
        }
    }

    /** 把提问列表还原成带 questions 数组的输入 JSON。 */
    private fun reconstructInput(questions: List<CCQuestion>): JSONObject {
        // Rebuilds the questions array, leaving out null headers, descriptions and previews;
        // restoreAskDraft() reads the same fields back.
        val qa = JSONArray()
        for (q in questions) {
            val opts = JSONArray(); for (o in q.options) opts.put(JSONObject().apply { put("label", o.label); o.description?.let { put("description", it) }; o.preview?.let { put("preview", it) } })
            qa.put(JSONObject().apply { put("question", q.question); q.header?.let { put("header", it) }; put("multiSelect", q.multiSelect); put("options", opts) })
        }
        return JSONObject().apply { put("questions", qa) }
    }

    /**
     * At most one prewarm per new thread with a known cwd.
     */
    private fun prewarm() {
        if (sessionId == "new" && cwd.isNotBlank() && prewarmJob == null && prewarmTermId == null) {
            prewarmJob = viewModelScope.launch { PrewarmTask().run() }
        }
    }

    // Stops the pre-warmed terminal if it was never consumed; the stop call survives cancellation.
    private fun reapIfAbandoned() {
        prewarmJob?.cancel()
        prewarmJob = null
        if (prewarmConsumed) return
        val tid = prewarmTermId ?: return
        // No stop call is made without a real session id.
        val protectedSessionId = pendingRealSessionId ?: return
        prewarmTermId = null
        // NonCancellable lets the stop call finish even though the screen is going away.
        viewModelScope.launch(NonCancellable) {
            runCatching { api.ccTermStop(tid, protectedSessionId, engine) }
        }
    }

    // Rebinds sync, watchdog and keepalive after detach(); does nothing unless `detached` was set.
    private fun resumeAfterReturn() {
        // Runs only after detach(). It re-attaches catch-up and the accessory, restarts the live
        // jobs, then reads history and resumes sends.
        if (!detached) return
        detached = false
        accessoryAdapter.start()
        catchUpRetries.attach()
        if (sessionId.isEmpty()) return
        if (sessionId == "new" && pendingRealSessionId == null) return
        // The stream restarts only if it is not already active.
        if (streamJob?.isActive != true) startSync()
        startWatchdog()
        startKeepalive()
        armDegradedDeadline()
        if (sessionId != "new") retryReadsNow()
        // Only resume an outbox that is mid-send; failed ones are not re-sent on their own.
        pending.filter { it.outboxId != null && !it.failed && it.sending }
            .forEach { startOutboxDelivery(it.id) }
        resumeWaiting()
    }

    /**
     * Stops everything tied to a visible screen and releases the accessory slot and the watch
     * lease; pending bubbles and outbox records are kept.
     */
    fun detach() {
        detached = true
        // An unmounted model must not keep the subagent card open.
        subagentRosterExpanded.value = false
        // Stop feeding the accessory collectors.
        accessoryAdapter.stop()
        // Release this session's accessory slot.
        accessoryManager.publishAgentStatus(
            AccessoryAgentSource.CLAUDE_CODE, sessionId,
            AccessoryAgentState.IDLE, null)
        // Stop an unconsumed pre-warmed terminal.
        reapIfAbandoned()
        cancelMediaRefreshes()
        windowJob?.cancel()
        windowJob = null
        catchUpRetries.detach()
        // Stop all live work, not just the stream connection: a detached model must not keep
        // polling in the background.
        streamJob?.cancel()
        watchdogJob?.cancel()
        keepaliveJob?.cancel()
        cancelPushHealthJobs()
        // Release the watch lease on the session being left.
        if (sessionId.isNotEmpty() && sessionId != "new") {
            val leaving = sessionId
            CodexWatchLeases.shared.release(engine, leaving) {
                api.ccUnwatch(leaving, engine)
            }
        }
    }

    /** Watches the stream session through the shared watch leases. */
    private suspend fun watchStream() {
        // Registers the watch for the current stream id through the shared leases, calling
        // ccWatch.
        val id = streamSessionId()
        CodexWatchLeases.shared.watch(engine, id) {
            api.ccWatch(id, engine)
        }
    }

    /**
     * Cancels the same jobs as detach(), but neither releases the watch lease nor reaps the
     * prewarmed terminal.
     */
    override fun onCleared() {
        super.onCleared()
        windowJob?.cancel()
        windowJob = null
        catchUpRetries.detach()
        cancelMediaRefreshes()
        accessoryAdapter.stop()
        streamJob?.cancel()
        watchdogJob?.cancel()
        keepaliveJob?.cancel()
        cancelPushHealthJobs()
    }

    // Memoized on entriesVersion, the start index, the media give-up version and the hidden carry flag.
    private fun committedBlocks(): List<CCBlock> {
        if (committedMemoVersion == entriesVersion &&
            committedMemoStart == committedStartIndex &&
            committedMemoGiveUp == mediaGiveUpVersion &&
            committedMemoCarry == windowHiddenCarry) return committedMemo
        // Rows are built with mediaRecoveryExhausted, so media that recovery gave up on renders
        // differently.
        val next = committedRows.rows(entries, committedStartIndex, windowHiddenCarry, ::mediaRecoveryExhausted)
        committedMemo = next
        committedMemoVersion = entriesVersion
        committedMemoStart = committedStartIndex
        committedMemoGiveUp = mediaGiveUpVersion
        committedMemoCarry = windowHiddenCarry
        return next
    }

    /**
     * True only after at least 3 attempts for an entry in the window, and only when the policy
     * agrees from the count, a running job and whether media is still needed.
     */
    internal fun mediaRecoveryExhausted(absoluteIndex: Int): Boolean {
        val attempts = mediaRecoveryAttempts[absoluteIndex]?.first ?: return false
        if (attempts < 3) return false
        val entry = entries.getOrNull(absoluteIndex - committedStartIndex) ?: return false
        return CCMediaGiveUpPolicy.exhausted(
            attempts,
            mediaRefreshJobs.containsKey(absoluteIndex),
            CCUserAttachmentPolicy.needsMedia(entry)
        )
    }

    /**
     * Asks the server to stop the current turn, one request at a time, for real sessions only.
     */
    fun interruptTurn() {
        val sid = sessionId
        if (sid.isBlank() || sid == "new" || _interruptPending.value) return
        viewModelScope.launch {
            // UI-only lock against repeated stop requests.
            _interruptPending.value = true
            if (_transientError.value == L10n.ccStopFailed) _transientError.value = null
            // A thrown request counts as "failed".
            val outcome = runCatching { api.interruptClaude(sid, UUID.randomUUID().toString()) }
                .getOrDefault("failed")
            when (outcome) {
                "interrupted" -> {
                    _turnWasInterrupted.value = true
                    isWorkingTurn = false
                    _isWorking.value = false
                }
                "not_running" -> {
                    isWorkingTurn = false
                    _isWorking.value = false
                }
                // Accepted but not confirmed; keep the running state.
                "unproven" -> Unit
                else -> _transientError.value = L10n.ccStopFailed
            }
            _interruptPending.value = false
        }
    }

    /**
     * Clears the interrupted flag and sends a localized continue prompt.
     */
    fun continueAfterInterrupt() {
        _turnWasInterrupted.value = false
        send(if (L10n.isZh()) "继续" else "Continue")
    }

    internal fun rebuild(refreshTasks: Boolean = true) {
        // Keeps the network retry ticker running while any bubble waits.
        if (pending.any { it.waiting }) networkRetryTicker.kick()
        _isWorking.value = isWorkingTurn
        if (entries.isNotEmpty()) sawSourceContent = true
        val remoteHeldBeyondGap = remoteHeldBeyondGap()
        val display = committedBlocks().toMutableList()
        val hasTail = detachedTail != null
        val storageOwner = api.currentUserIdForStorage()
        // Pending prompts and their image attachments render only while no tail is detached.
        if (!hasTail) pending.forEach { p ->
            display += CCBlock(
                id = p.id, kind = CCBlockKind.User,
                text = if (p.attachments.isEmpty()) p.text
                else CCUserAttachmentPolicy.pendingBubbleText(p.text, p.attachments.any { !it.mediaType.startsWith("image/") }),
                failed = p.failed,
                retryAllowed = p.retryAllowed,
                sending = p.sending && !p.failed && !p.waiting,
                queued = p.queued && !p.failed && !p.sending && !p.waiting,
                failureReason = p.failureReason.takeIf { p.failed }, failureDetail = p.failureDetail.takeIf { p.failed },
                waiting = p.waiting && !p.failed,
                files = p.attachments.filterNot { it.mediaType.startsWith("image/") }.map { it.filename },
                sentAt = p.sentAt, handoffConfirmed = p.receipt.landed,
            )
            // Pending image attachments render from their local outbox files, only when an account
            // is known.
            storageOwner?.let { owner -> p.attachments.filter { it.mediaType.startsWith("image/") }.forEachIndexed { index, attachment ->
                display += CCBlock(id = CCUserAttachmentPolicy.pendingImageRowId(p.id, index), kind = CCBlockKind.Image,
                    text = attachment.filename, media = CCMedia(null, null, attachment.filename, attachment.mediaType, null),
                    localFile = outbox.attachmentFile(owner, attachment).absolutePath,
                )
            } }
        }
        // Streaming buffers are shown only when no gap is held and no tail is detached.
        if (!remoteHeldBeyondGap && !hasTail) {
            // Thinking buffers come before text buffers; blank ones are skipped.
            streamThinking.forEach { (i, t) ->
                if (t.isNotBlank()) display += CCBlock(
                    id = "stream-think-$i", kind = CCBlockKind.Thinking,
                    text = t.toString(), isStreaming = true
                )
            }
            streamText.forEach { (i, t) ->
                if (t.isNotBlank()) display += CCBlock(
                    id = "stream-asst-$i", kind = CCBlockKind.Assistant,
                    text = t.toString(), isStreaming = true
                )
            }
        }

        // Work status segment — only shown while the turn is actually working.
        // Without a detached tail, tool uses after the last tool result are marked
        // in progress and the newest one names the activity.
        val turnWorking = isWorkingTurn && !runnerPresumedDead && !turnEndedExternally
        // With a detached tail, the running tool name is taken from the tail's rows.
        var statusAction = if (turnWorking && hasTail) detachedActivity() else null
        if (turnWorking && !hasTail) {
            // Walks back from the end until a tool result; every tool use after it is marked
            // running, and the newest one names the action.
            for (i in display.indices.reversed()) {
                val block = display[i]
                if (block.kind == CCBlockKind.ToolResult) break
                if (block.kind == CCBlockKind.ToolUse) {
                    display[i] = block.copy(isRunning = true)
                    if (statusAction == null) statusAction = block.toolName
                }
            }
        }

        _blocks.value = display

        // Clear status when processing ends.
        if (!turnWorking) {
            // The official TUI status and the clock are dropped whenever no turn is working.
            officialTuiTokens = null
            officialTuiElapsed = false
            officialTuiVerb = null
            officialTuiTip = null
            workingSinceMs = 0L
        }
        // The token count comes from the TUI value when present, else live usage, as the policy
        // chooses.
        _working.value = if (turnWorking) CCWorking(CCOfficialTuiStatusPolicy.workingTokens(officialTuiTokens, liveUsageTokens), workingSinceMs, statusAction, officialTuiVerb, officialTuiTip) else null
        publishAccessoryStatus()
        if (refreshTasks) refreshTodoList()
        refreshCatchUpCaption()
    }

    /**
     * Derives the caption from content, cache state, a known gap, read failure, the working row
     * and how fresh the stream is.
     */
    private fun refreshCatchUpCaption() {
        val state = CCCatchUpCaptionPolicy.caption(
            paperHasContent = entries.isNotEmpty(),
            paintedFromCacheUnanchored = paintedFromCache && !anchored,
            knownCanonicalGap = lastKnownEntryCount?.let { committedEnd < it } == true,
            reconcileFailed = catchUpReconcileFailed,
            workingRowVisible = _working.value != null,
            observationLive = CCCatchUpCaptionPolicy.observationLive(
                streamAttached = streamJob?.isActive == true,
                lastFrameAtMs = lastFrameAt,
                nowMs = now(),
            ),
        )
        _catchUpCaption.value = state
    }

    /** Drops the source index of a transcript-derived todo list and persists the result. */
    private fun invalidateTodoGeneration() {
        // Only a list derived from the transcript, one that has a source index, is changed.
        val cached = _todoList.value ?: return
        if (cached.sourceIndex == null) return
        val stale = cached.copy(sourceIndex = null)
        _todoList.value = stale
        AgentTranscriptCache.saveTodoList(engine, sessionId, stale)
    }

    /** Derives the todo list from the loaded transcript and the detached tail,
     *  only when the entry generation, start index, current list or detached
     *  tail changed since the last derivation. */
    private fun refreshTodoList() {
        if (sessionId.isEmpty()) return
        // A new thread has no transcript to derive from yet.
        if (sessionId == "new") return
        // Skips derivation when the entry version, window start, list instance and detached
        // version all match the last run.
        val signature = Triple(entriesVersion, committedStartIndex, _todoList.value)
        val cursor = todoDerivedFrom
        if (cursor != null && cursor.first == signature.first &&
            cursor.second == signature.second && cursor.third === signature.third &&
            todoDerivedDetached == detachedVersion) return

        todoDerivedFrom = signature
        todoDerivedDetached = detachedVersion

        val detached = detachedTail
        // The window is derived first and the tail second, so a list found in the tail replaces
        // one found in the window.
        for ((start, source) in listOfNotNull(
            committedStartIndex to entries,
            detached?.let { it.start to it.entries }
        )) {
            when (val result = CCTodoList.derive(source, _todoList.value, start)) {
                CCTodoDeriveResult.Unchanged,
                CCTodoDeriveResult.Absent -> Unit
                is CCTodoDeriveResult.Found -> {
                    _todoList.value = result.list
                    AgentTranscriptCache.saveTodoList(engine, sessionId, result.list)
                }
            }
        }
        // Stored again after derivation, so a list this run produced does not trigger another run.
        todoDerivedFrom = Triple(entriesVersion, committedStartIndex, _todoList.value)
    }

    private fun publishAccessoryStatus() {
        // A pending terminal prompt or question means the agent needs input.
        val state = when {
            // Needs-input takes precedence over working, working over error, and anything else is
            // idle.
            _pendingTermPrompt.value != null || _activeAsk.value?.termId != null ->
                AccessoryAgentState.NEEDS_INPUT
            isWorkingTurn && !runnerPresumedDead && !turnEndedExternally -> AccessoryAgentState.WORKING
            runnerPresumedDead -> AccessoryAgentState.ERROR
            else -> AccessoryAgentState.IDLE
        }
        accessoryManager.publishAgentStatus(
            AccessoryAgentSource.CLAUDE_CODE,
            sessionId,
            state,
            sessionId.takeIf { it.isNotBlank() && it != "new" },
        )
    }
}

