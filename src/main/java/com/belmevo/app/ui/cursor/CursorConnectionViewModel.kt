/*
 * Drives the phone-side view of Cursor sessions. It probes the connection, paints a cached session
 * list and then a fetched one, and for the selected session restores stored frames, pages server
 * history and follows a live event stream, folding all of it into one published transcript.
 * Long-running work captures streamGeneration, and usually the storage user id, before it
 * suspends, and drops its result when either has moved; select, showSessions, exit and
 * adoptExecution change the generation to retire stale work. Frames are kept per session in
 * streamStates, folded by foldFrames, and published by publishStreams and publishFolded, which
 * also overlay pending sends and a continuation banner. A send is reserved in the session store
 * before it is handed to the delivery component, whose receipts come back through folded delivery
 * frames.
 */
package com.belmevo.app.ui.cursor

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.service.CursorOngoingNotifier
import com.belmevo.app.ui.cc.AgentDisplayMode
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlin.jvm.internal.Ref
import com.belmevo.app.data.remote.streamCursor
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import com.belmevo.app.ui.cc.AgentConnectLifecyclePolicy
import com.belmevo.app.ui.cc.AgentConnectSurface
import com.belmevo.app.util.L10n
import org.json.JSONObject
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import com.belmevo.app.util.AgentSessionAdoptedEvents
import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.belmevo.app.service.PushReadEvidence
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import com.belmevo.app.util.DisplayImageCompress
import android.app.Application
import androidx.core.net.toUri
import com.belmevo.app.ui.chat.AgentComposerActionPolicy
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import com.belmevo.app.data.subscription.SubscriptionAccount

/** State for controlling a Cursor CLI session from the app. */
@HiltViewModel
class CursorConnectionViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val api: QuanemexCloudAPI,
    internal val displayMode: AgentDisplayMode,
    internal val keyStore: E2EKeyStore,
    internal val prefs: PreferencesManager,
    internal val store: CursorSessionStore,
    internal val delivery: CursorReliableDelivery,
    internal val notifier: CursorOngoingNotifier,
    internal val accounts: AccountSubscriptionStore,
) : ViewModel() {
    companion object {
        // 2^53 - 1
        private const val LATEST_HISTORY_SEQUENCE = 9007199254740991L
        // 25 MiB
        private const val MAX_ATTACHMENT_BYTES = 26214400
        const val SELECTED_SESSION_KEY = "cursor.selected.session.id"
    }

    /**
     * Snapshot taken when a control action starts. ownsControl compares its account, generation
     * and session id with the current ones, so a response, cancel, config change or merge is
     * skipped, and its error is not shown, once the user has switched account, session or stream.
     * revision is sent with the request as captured, not re-read later.
     */
    internal data class ControlOwner(
        val account: SubscriptionAccount,
        val generation: Long,
        val sessionId: String,
        val revision: String,
    )

    /**
     * Starts from the display mode at construction. startListPoll, catchUpFromMacLoop and
     * observeEvents loop only while this is true, so turning it false ends their next iteration.
     */
    internal val _active = MutableStateFlow(displayMode.mode.value == "cursor")
    val active: StateFlow<Boolean> = _active.asStateFlow()
    internal val _online = MutableStateFlow(false)
    val online: StateFlow<Boolean> = _online.asStateFlow()
    /**
     * Starts at CHECKING. It is only replaced by publishConnectionPhase, which copies the
     * reducer's phase after each probe or server evidence.
     */
    internal val _phase = MutableStateFlow(CursorConnectionPhase.CHECKING)
    val phase: StateFlow<CursorConnectionPhase> = _phase.asStateFlow()
    /**
     * Copied from connectionReducer.cliBlock. A non-null block makes canSend return false and,
     * through CursorCliAvailabilityPolicy, can stop openContinuation from starting.
     */
    internal val _cliBlock = MutableStateFlow<CursorCliBlock?>(null)
    val cliBlock: StateFlow<CursorCliBlock?> = _cliBlock.asStateFlow()
    internal val _sessions = MutableStateFlow<List<CursorSession>>(emptyList())
    val sessions: StateFlow<List<CursorSession>> = _sessions.asStateFlow()
    internal val _capabilities = MutableStateFlow(CursorCapabilities())
    val capabilities: StateFlow<CursorCapabilities> = _capabilities.asStateFlow()
    internal val _runtimeKind = MutableStateFlow<String?>(null)
    val runtimeKind: StateFlow<String?> = _runtimeKind.asStateFlow()
    /**
     * True only when the reducer phase can browse tasks and the probed capabilities report
     * canCreate; probeNow and publishConnectionPhase both recompute it, and requestNewTask does
     * nothing while it is false.
     */
    internal val _canCreateTask = MutableStateFlow(false)
    val canCreateTask: StateFlow<Boolean> = _canCreateTask.asStateFlow()
    internal val _selected = MutableStateFlow<CursorSession?>(null)
    val selected: StateFlow<CursorSession?> = _selected.asStateFlow()
    internal val _state = MutableStateFlow<CursorSessionState?>(null)
    internal val state: StateFlow<CursorSessionState?> = _state.asStateFlow()
    internal val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    /**
     * Holds a string state. This class writes "loading" on select and "failed" on read errors; the
     * other values come from CursorHistoryHealthPolicy in foldFrames and
     * refreshConversationHistory.
     */
    internal val _historyState = MutableStateFlow("loading")
    val historyState: StateFlow<String> = _historyState.asStateFlow()
    internal val _historyFailure = MutableStateFlow<CursorHistoryFailure?>(null)
    val historyFailure: StateFlow<CursorHistoryFailure?> =
        _historyFailure.asStateFlow()
    internal val _sourceMissing = MutableStateFlow(false)
    val sourceMissing: StateFlow<Boolean> = _sourceMissing.asStateFlow()
    /**
     * Counter, bumped once per refreshCurrentConversation, so each pull produces a new value even
     * if nothing else in the state changes.
     */
    internal val _revalidateRequests = MutableStateFlow(0)
    val revalidateRequests: StateFlow<Int> = _revalidateRequests.asStateFlow()
    /**
     * Ids of sessions that have shown transcript content at least once. The health policies treat
     * these as having local records even after the current transcript is emptied by a reset.
     */
    internal val seenContentSessions = mutableSetOf<String>()
    /**
     * Moves through "idle", "loading", then "success" or "failure", and back to "idle" 1.8 s
     * later; cancelHistoryRefresh forces it to "idle".
     */
    internal val _conversationRefreshState = MutableStateFlow("idle")
    val conversationRefreshState: StateFlow<String> =
        _conversationRefreshState.asStateFlow()
    internal val _paperLoading = MutableStateFlow(false)
    val paperLoading: StateFlow<Boolean> = _paperLoading.asStateFlow()
    internal val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()
    internal val _lastDeliveryState = MutableStateFlow<String?>(null)
    val lastDeliveryState: StateFlow<String?> = _lastDeliveryState.asStateFlow()
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    internal val _newTaskRequested = MutableStateFlow(false)
    val newTaskRequested: StateFlow<Boolean> = _newTaskRequested.asStateFlow()
    internal val _requests = MutableStateFlow<List<CursorControlRequest>>(emptyList())
    val requests: StateFlow<List<CursorControlRequest>> = _requests.asStateFlow()
    /**
     * Ids of control requests whose response is in flight. respond ignores an id already here, and
     * publishFolded keeps only ids still present among the folded state's controls.
     */
    internal val _confirmingIds = MutableStateFlow<Set<String>>(emptySet())
    val confirmingIds: StateFlow<Set<String>> = _confirmingIds.asStateFlow()
    internal val _composerRestore = MutableStateFlow<CursorComposerRestore?>(null)
    internal val composerRestore: StateFlow<CursorComposerRestore?> =
        _composerRestore.asStateFlow()
    /**
     * Intent ids with a resend-as-new running; resendAsNew returns when add fails, so a second tap
     * on the same failed row does nothing.
     */
    internal val resending = mutableSetOf<String>()
    internal val _mergingReview = MutableStateFlow(false)
    val mergingReview: StateFlow<Boolean> = _mergingReview.asStateFlow()
    internal val _firstLoadDone = MutableStateFlow(false)
    val firstLoadDone: StateFlow<Boolean> = _firstLoadDone.asStateFlow()
    internal val _everBound = MutableStateFlow(false)
    val everBound: StateFlow<Boolean> = _everBound.asStateFlow()
    /**
     * Seeded from the store once at construction; acknowledgeContinuationDisclosure writes both
     * the store and this flow.
     */
    internal val _continuationAcknowledged =
        MutableStateFlow(store.continuationAcknowledged())
    val continuationAcknowledged: StateFlow<Boolean> =
        _continuationAcknowledged.asStateFlow()
    internal val _officialModels = MutableStateFlow<List<CursorOfficialModel>>(emptyList())
    val officialModels: StateFlow<List<CursorOfficialModel>> =
        _officialModels.asStateFlow()
    internal val _modelsFetching = MutableStateFlow(false)
    val modelsFetching: StateFlow<Boolean> = _modelsFetching.asStateFlow()
    internal val _modelsFetchFailed = MutableStateFlow(false)
    val modelsFetchFailed: StateFlow<Boolean> = _modelsFetchFailed.asStateFlow()
    internal val _usageSnapshot = MutableStateFlow<CursorUsagePolicy.OfficialWindow?>(null)
    val usageSnapshot: StateFlow<CursorUsagePolicy.OfficialWindow?> =
        _usageSnapshot.asStateFlow()
    /**
     * Null until probeNow picks a model or the user calls applySelectedModel; an explicit value is
     * never overwritten by probeNow.
     */
    internal val _selectedModelId = MutableStateFlow<String?>(null)
    val selectedModelId: StateFlow<String?> = _selectedModelId.asStateFlow()
    /**
     * Index of the first transcript row shown, recomputed by refreshTranscriptWindow and reset to
     * 0 by resetTranscriptWindow.
     */
    internal val _windowStart = MutableStateFlow(0)
    val windowStart: StateFlow<Int> = _windowStart.asStateFlow()
    internal val _hasOlder = MutableStateFlow(false)
    val hasOlder: StateFlow<Boolean> = _hasOlder.asStateFlow()
    /**
     * When non-null, publishStreams draws this window's blocks and oldest sequence instead of the
     * live transcript, while live frames keep folding into streamStates.
     */
    internal val _detachedWindow = MutableStateFlow<CursorDetachedWindow?>(null)
    val detachedWindow: StateFlow<CursorDetachedWindow?> =
        _detachedWindow.asStateFlow()
    /** Incremented when the conversation should re-anchor at its latest position. */
    internal val _reanchorEpoch = MutableStateFlow(0)
    val reanchorEpoch: StateFlow<Int> = _reanchorEpoch.asStateFlow()
    /**
     * Accumulates probe results, failures and server evidence; _phase and _cliBlock are only its
     * published copies.
     */
    internal val connectionReducer = CursorConnectionReducer()
    /**
     * Counts concurrent dispatchPending calls so _sending stays true until the last one finishes.
     */
    internal val inFlight = java.util.concurrent.atomic.AtomicInteger(0)
    /** Mapping between twin session ids; empty until filled. */
    internal var writableTwins: Map<String, String> = emptyMap()
    /** Per-session stream state, held in memory only. */
    internal val streamStates = mutableMapOf<String, CursorSessionState>()
    /**
     * Last stream epoch folded for each session; foldFrames resets that session's state when a
     * frame arrives with a different epoch.
     */
    internal val streamEpochs = mutableMapOf<String, String>()
    /**
     * Per-session record of the current and accepted stream epochs; cleared with streamStates on
     * every select.
     */
    internal val epochPolicy = CursorStreamEpochPolicy()
    /** The source device the user pointed the client at, or empty when unset. */
    internal var selectedSourceDeviceId = ""
    /** The session whose continuation is pending, if any. */
    internal val _continuationTarget = MutableStateFlow<String?>(null)
    val continuationTarget: StateFlow<String?> =
        _continuationTarget.asStateFlow()
    /** Whether a continuation is currently being opened. */
    internal val _openingContinuation = MutableStateFlow(false)
    val openingContinuation: StateFlow<Boolean> =
        _openingContinuation.asStateFlow()
    /** Whether the current turn was interrupted. */
    internal val _turnWasInterrupted = MutableStateFlow(false)
    val turnWasInterrupted: StateFlow<Boolean> =
        _turnWasInterrupted.asStateFlow()
    /**
     * Registered on the process lifecycle rather than a screen, so bringing the whole app back to
     * the foreground retries a pending continuation and pending deliveries; onCleared removes it.
     */
    internal val appLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            resumeContinuationIfNeeded()
            delivery.resumePending()
        }
    }
    /** Send intents not yet confirmed. */
    internal var pendingSends: List<CursorPendingSend> = emptyList()
    /**
     * Intents being replayed by retryFailed; passed to the overlay policy, and the guard against
     * starting the same replay twice.
     */
    internal val retryingIntents = mutableSetOf<String>()
    /** Failure of the last attempt to load older history, if any. */
    internal val _olderHistoryFailure = MutableStateFlow<String?>(null)
    val olderHistoryFailure: StateFlow<String?> =
        _olderHistoryFailure.asStateFlow()
    /**
     * Cancelled and cleared whenever loadPendingAccount sees a different account.
     */
    internal val reconciliationJobs = mutableMapOf<String, Job>()
    /** The session a stop was requested for, if any. */
    internal val _stopRequestedTarget = MutableStateFlow<String?>(null)
    val stopRequestedTarget: StateFlow<String?> = _stopRequestedTarget.asStateFlow()
    /** Whether the source has content newer than the loaded window. */
    internal val _sourceHasNewContent = MutableStateFlow(false)
    val sourceHasNewContent: StateFlow<Boolean> =
        _sourceHasNewContent.asStateFlow()
    /**
     * Keys are "userId|sessionId"; an entry is added only when restoreCachedPaper found readable
     * frames.
     */
    internal val restoredPaperSessions = mutableSetOf<String>()
    /**
     * Archive generation of the execution target's local frames, set with localFloor and passed to
     * framesBefore so local paging reads the same archive.
     */
    internal var archiveGen: String? = null
    /**
     * True while the source has not written its first record; cleared on a successful read or a
     * history_reconcile frame.
     */
    internal var awaitingFirstRecord = false
    var streamJob: Job? = null
    var eventObservationJob: Job? = null
    var listPollJob: Job? = null
    var catchUpJob: Job? = null
    internal var contextCheckpoint: CursorContextCheckpoint? = null
    /**
     * Index into CursorContinuationPreparePolicy.AUTO_CHECK_DELAYS_MS; reset to 0 by a manual
     * openContinuation, kept by automatic ones.
     */
    var continuationAutoChecks = 0
    var continuationPrepareInterrupted = false
    internal var draftOriginId: String? = null
    internal var executionRevision: String? = null
    var executionSession: CursorSession? = null
    /**
     * The shared forced list refresh and the account it was started for; forceRefreshAndWait joins
     * it only for the same account.
     */
    internal var forcedListRefresh: Deferred<Boolean>? = null
    internal var forcedListRefreshAccount: String? = null
    internal var historyFailedReceipt = false
    /**
     * Null until a receipt for the active history read is folded; true only for a
     * history_refresh_result with ok.
     */
    var historyReceipt: Boolean? = null
    internal var historyRefreshTask: Deferred<Boolean>? = null
    internal var historyRequestId: String? = null
    internal var lastCatchUpMs: Long? = null
    internal var lastHistoryAttemptMs = 0L
    internal var lastHistoryErrorCode: String? = null
    internal var lastHistoryReadError: Throwable? = null
    internal var lastPaperSignature: String? = null
    internal var lastSourceCheckMs = 0L
    internal var lastUsageFetchMs = 0L
    var listCacheAccount: String? = null
    internal var localFloor: Long? = null
    /**
     * Id of the latest merge; only that merge's completion clears _mergingReview, so an older
     * merge finishing late leaves a newer one's spinner alone.
     */
    var mergeOwner: UUID? = null
    internal var olderHistoryCode: String? = null
    internal var olderHistoryReanchor = false
    var pendingAccount: String? = null
    var olderHistoryRequest: String? = null
    /**
     * Pair of (olderCursor, oldest sequence) taken when an older-page load began; foldFrames
     * clears olderHistoryRequest when an unrequested history frame shows the pair has moved.
     */
    var olderHistoryStartCursor: Pair<String?, Long?>? = null
    var rebuildFlush: Job? = null
    /**
     * Time the current epoch rebuild began; publishFolded measures elapsed time from it to decide
     * when to give up waiting for a coherent rebuild.
     */
    internal var rebuildStartedAt = 0L
    var rebuildingEpoch = false
    /**
     * Bumped for each refreshCurrentConversation and by cancelHistoryRefresh; a refresh writes its
     * result state only while its captured value is still current.
     */
    internal var refreshFeedbackGeneration = 0L
    internal var sourcePreviewState: CursorSessionState? = null
    internal var sourceScopeUnverified = false
    var sourceSession: CursorSession? = null
    var streamFailing = false
    @Volatile
    var streamGeneration: Long = 0L
    /**
     * Set true at the start of each observeEvents attempt; while it is true publishFolded keeps
     * the old transcript on screen, and if it is still true when the stream ends, the attempt
     * counts as an incomplete replay.
     */
    var streamReplayPreparing = false
    internal var userExpanded = false
    internal var windowInitialized = false
    internal var windowJob: Job? = null
    internal var windowSettled = false

    init {
        // The observer is added before any collection starts, so a foreground event during
        // start-up is still seen.
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)
        // Paints the last cached catalog without waiting for the network; it only fills an empty
        // catalog.
        viewModelScope.launch { loadCachedModels() }
        // Polling runs only while the Cursor mode is shown.
        viewModelScope.launch { displayMode.mode.collect(ActiveModeCollector(this@CursorConnectionViewModel)) }
        // Pending sends of the viewed account are reloaded whenever the store writes them.
        viewModelScope.launch { store.pendingChanges.collect(PendingSendCollector(this@CursorConnectionViewModel)) }
        // An account purge invalidates the store; drop(1) skips the value present at subscription.
        viewModelScope.launch { store.invalidations.drop(1).collect(ResetStreamsCollector(this@CursorConnectionViewModel)) }
        // Open a session requested from outside once it is in the session list. combine re-runs
        // whenever either flow changes, so a requested id not yet listed is retried on each update.
        viewModelScope.launch {
            combine(displayMode.openRequests.flow("cursor"), _sessions) { request, list -> request to list }
                .collect(OpenRequestCollector(this@CursorConnectionViewModel))
        }
    }

    /**
     * Used by exit, showSessions and adoptExecution. select increments streamGeneration directly
     * and leaves _openingContinuation as it is.
     */
    internal fun setStreamGeneration(value: Long) {
        streamGeneration = value
        // A new stream generation ends any pending continuation open.
        _openingContinuation.value = false
    }

    fun enter() {
        // Coming back to the tab should land where the user left off, with the requests waiting now.
        displayMode.setCursor(true)
        // Does nothing when a session is already selected, so re-entering keeps the current one.
        restoreLastSessionIfNeeded()
        // Launched without waiting, so the inbox loads alongside the restored session.
        refreshInbox()
    }

    // Paints the cached list for the signed-in account. On an account switch the cached list
    // replaces the one on screen; on the first paint only an empty list is replaced.
    internal fun paintCachedList() {
        // Without a storage id there is no cache to read.
        val account = api.currentUserIdForStorage() ?: return
        // Only the first call per account reaches the store. Example: listCacheAccount null to A
        // loads A's list only if the screen list is empty; later A to B replaces whatever is shown
        // with B's cache.
        if (listCacheAccount == account) return
        val switchedAccount = listCacheAccount != null
        listCacheAccount = account
        if (switchedAccount || _sessions.value.isEmpty()) {
            _sessions.value = store.loadSessionList(account)
        }
    }

    // Persists the on-screen list for the signed-in account, leaving out provisional sessions.
    internal fun persistVerifiedList() {
        val account = api.currentUserIdForStorage() ?: return
        // Only save under the account whose list is on screen.
        if (listCacheAccount != account) return
        // Provisional draft rows are kept out so a restart does not list drafts as server
        // sessions.
        store.saveSessionList(account, _sessions.value.filterNot { CursorNewSessionAdoptPolicy.isProvisional(it.id) })
    }

    // Reopens the last-open session when nothing is selected and the restore policy allows it.
    internal fun restoreLastSessionIfNeeded() {
        if (_selected.value != null) return
        paintCachedList()
        // Key and workspace of the last session recorded for the Cursor mode; a missing cwd
        // becomes an empty string.
        val key = displayMode.currentKey("cursor").value
        val cwd = displayMode.currentSessionRef("cursor").value?.cwd ?: ""
        val ids = _sessions.value.map { it.id }
        // The policy decides from the key, the known ids and whether a first load finished;
        // restoredSession then builds the row from the key, defaulting to an empty id.
        if (CursorLastSessionRestorePolicy.shouldOpenRestoredSession(key, ids, _firstLoadDone.value)) {
            select(CursorLastSessionRestorePolicy.restoredSession(key ?: "", cwd, _sessions.value))
        }
    }

    fun exit() {
        cancelHistoryRefresh()
        // Bumping the generation makes every in-flight history, stream and adoption step that
        // captured the old value return without writing.
        setStreamGeneration(streamGeneration + 1)
        // Bumping the generation drops results that complete after leaving; in-flight
        // confirmations are cleared too.
        olderHistoryRequest = null
        olderHistoryStartCursor = null
        _confirmingIds.value = emptySet()
        mergeOwner = null
        _mergingReview.value = false
        displayMode.setCursor(false)
        eventObservationJob?.cancel()
        eventObservationJob = null
        streamJob?.cancel()
        catchUpJob?.cancel()
        // listPollJob is cancelled only here; showSessions leaves polling running.
        listPollJob?.cancel()
    }

    // Returns to the session list; list polling keeps running.
    fun showSessions() {
        cancelHistoryRefresh()
        setStreamGeneration(streamGeneration + 1)
        olderHistoryRequest = null
        olderHistoryStartCursor = null
        eventObservationJob?.cancel()
        eventObservationJob = null
        streamJob?.cancel()
        catchUpJob?.cancel()
        // Clearing the selection makes publishStreams a no-op until another session is selected.
        _selected.value = null
        _state.value = null
        resetTranscriptWindow()
        // Clears the remembered session so restoreLastSessionIfNeeded will not reopen it.
        displayMode.setCurrentSession("cursor", null)
    }

    // Opens the start page for a new task, when task creation is allowed.
    fun requestNewTask() {
        // Ignored when the runtime cannot create tasks.
        if (!_canCreateTask.value) return
        // enter may restore the last session, so showSessions then clears it before the start page
        // is requested.
        enter()
        showSessions()
        _newTaskRequested.value = true
    }

    // One-shot: the UI clears the request once handled.
    fun consumeNewTaskRequest() { _newTaskRequested.value = false }

    /**
     * The Job lets callers wait for the probe or cancel it.
     */
    fun probe(): Job { return viewModelScope.launch { probeNow() } }

    /**
     * Runs a full refresh with the ENTER reason, which fetches and merges the list incrementally.
     */
    fun refresh(): Job { return viewModelScope.launch { refreshOnce(CursorSidebarSyncPolicy.ListFetchReason.ENTER) } }

    /**
     * Refresh the selected runtime's capability snapshot and its bridge status.
     * A failure is recorded on the connection reducer instead of being thrown.
     */
    internal suspend fun probeNow() {
        try {
            val st = api.getCursorStatus()
            // Prefers selectedRuntime and falls back to selected; either may be missing, leaving
            // dev0 null.
            val dev0: JSONObject? = st.optJSONObject("selectedRuntime") ?: st.optJSONObject("selected")
            // The reducer records the status before the phase is published, so _phase and
            // _cliBlock reflect this probe.
            connectionReducer.record(st)
            publishConnectionPhase()
            _capabilities.value = CursorCapabilities.fromJson(dev0?.optJSONObject("capabilities"))
            // A blank runtimeKind falls back to "desktop" only when local has desktopStatus,
            // otherwise null; e.g. {"local":{"desktopStatus":…}} with no runtime gives "desktop".
            _runtimeKind.value = dev0?.optString("runtimeKind")?.takeIf { it.isNotBlank() }
                ?: if (st.optJSONObject("local")?.has("desktopStatus") == true) "desktop" else null
            _canCreateTask.value = connectionReducer.phase.canBrowseTasks && _capabilities.value.canCreate == true
            // The capability revision is shared with the display mode so other screens see the
            // same one.
            displayMode.cursorCapabilityRevision = _capabilities.value.revision
            // An absent device id is stored as an empty string, which select and beginSend treat
            // as unset.
            selectedSourceDeviceId = st.stringOrNull("selectedDeviceId") ?: ""
            // A blank or missing bridge epoch is not recorded.
            dev0?.optString("e2eBridgeEpoch")?.takeIf { it.isNotBlank() }?.let {
                keyStore.noteBridgeEpoch("cursor", it)
            }
            // A successful probe clears any earlier error message.
            _error.value = null
            // refreshModels launches its own coroutine, so the catalog read by the fallback below
            // is whatever is already loaded, usually the cached one.
            refreshModels()
            refreshUsageIfNeeded()
            // Preserve an explicit user selection; otherwise fall back to the saved
            // model, then a fast grok-4.6 model, then the first official model.
            val explicit = _selectedModelId.value
            if (explicit.isNullOrBlank()) {
                val saved = prefs.getCursorModel()
                // Chain of fallbacks: the saved id, then the first fast catalog model whose id
                // contains the grok-4.6 marker, then the first catalog model, then the literal id.
                // With no saved id and an empty catalog the literal is chosen.
                val chosen = saved
                    ?: _officialModels.value.firstOrNull { it.id.contains("grok-4.6") && it.fast }?.id
                    ?: _officialModels.value.firstOrNull()?.id
                    ?: "cursor-grok-4.6-high-fast"
                _selectedModelId.value = chosen
            }
        } catch (ce: CancellationException) { throw ce }
        catch (_: Exception) {
            // Any other error counts as a failed probe and the phase is republished from the
            // reducer.
            connectionReducer.recordFailure()
            publishConnectionPhase()
        }
    }

    /**
     * Probes the connection, then fetches the task list when [reason] calls for it
     * and restores the selection against the refreshed list.
     */
    internal suspend fun refreshOnce(
        reason: CursorSidebarSyncPolicy.ListFetchReason = CursorSidebarSyncPolicy.ListFetchReason.ENTER
    ) {
        // Painting the cache first means the spinner below only shows when nothing cached exists.
        paintCachedList()
        if (_sessions.value.isEmpty()) _loading.value = true
        // The connection probe runs before, and independently of, the list fetch;
        // a failed list fetch keeps the last cached list.
        probeNow()
        if (!CursorSidebarSyncPolicy.shouldFetchList(reason)) {
            _loading.value = false
            return
        }
        // User and store invalidation generation are captured before the fetch; a sign-out or
        // purge during it discards the result.
        val user = api.currentUserIdForStorage()
        val generation = store.invalidations.value
        val remote = runCatching { api.getCursorSessions() }
        // The list is applied only if the fetch succeeded, the same user is signed in and the
        // store was not invalidated meanwhile.
        if (remote.isSuccess && user == api.currentUserIdForStorage() && generation == store.invalidations.value) {
            connectionReducer.recordServerEvidence()
            publishConnectionPhase()
            val decoded = decodeSessions(remote.getOrThrow())
            applySessionList(decoded, reason)
            refreshInbox()
            // While the new-task placeholder is selected, the selection is left alone.
            if (_selected.value?.id != "new") {
                val wanted = _selected.value?.id ?: displayMode.currentKey("cursor").value
                // A captured or cached-list key can become stale during the async
                // fetch, so it is resolved against the current session list.
                val key = CursorSessionSelectionPolicy.restoredSessionId(wanted, _sessions.value.map { it.id })
                val row = _sessions.value.firstOrNull { it.id == key }
                // A row with a different id is opened through select, restarting streams; the same
                // id with changed fields only refreshes _selected and the state's session, without
                // restarting anything.
                if (row != null && _selected.value?.id != row.id) {
                    select(row)
                } else if (row != null && _selected.value != row) {
                    _selected.value = row
                    _state.value = _state.value?.copy(session = row)
                }
            }
        }
        // The error shows only when nothing is on screen; a failed fetch over a cached list stays
        // silent. Cancellation never shows it.
        if (remote.isFailure && remote.exceptionOrNull() !is CancellationException &&
            _sessions.value.isEmpty()
        ) {
            // The other branch is chosen when L10n.isZh() is true.
            _error.value = if (L10n.isZh())
                "\u6682\u65f6\u8bfb\u4e0d\u5230 Cursor \u4efb\u52a1\uff0c\u4e0b\u62c9\u5237\u65b0\u91cd\u8bd5\u3002"
            else "Cursor tasks could not be read. Pull down to retry."
        }
        // Reads the persisted flag once until it becomes true.
        if (!_everBound.value) _everBound.value = prefs.getCursorEverBound()
        // Binding counts as done once the runtime is ready or any session is listed, even from
        // cache.
        if (_phase.value.isReady || _sessions.value.isNotEmpty()) markBound()
        // Set even when the fetch failed, so the connect surface can leave its first-load state.
        _firstLoadDone.value = true
        _loading.value = false
    }

    /**
     * Writes preferences only on the first transition to true.
     */
    internal suspend fun markBound() {
        if (_everBound.value) return
        _everBound.value = true
        prefs.setCursorEverBound(true)
    }

    // Connection surface derived from the current load, phase and session state.
    internal fun connectSurface(): AgentConnectSurface =
        AgentConnectLifecyclePolicy.surface(
            firstLoadDone = _firstLoadDone.value,
            probeReachedServer = _phase.value.serverReached,
            engineOnline = _phase.value.isReady,

            everBound = AgentConnectLifecyclePolicy.everBound(_everBound.value, _phase.value.isReady, _sessions.value.size),
            cachedSessionCount = _sessions.value.size,
        )

    /**
     * When both pin and archive are given, only pin is sent.
     */
    fun mutateSidebar(
        session: CursorSession,
        pin: Boolean? = null,
        archive: Boolean? = null
    ) {
        viewModelScope.launch {
            // The list before the mutation, restored if the server never reflects it.
            val snapshot = _sessions.value
            try {
                when {
                    pin != null -> api.setCursorPin(session.id, pin)
                    archive != null -> api.setCursorArchive(session.id, archive)
                    else -> return@launch
                }
                // One forced refresh first; if the list already matches, nothing else runs.
                forceRefreshAndWait()
                if (sidebarMatches(session.id, pin, archive)) return@launch

                // Poll until the list reflects the change; otherwise restore the previous list.
                repeat(8) {
                    delay(400)
                    refreshOnce(CursorSidebarSyncPolicy.ListFetchReason.MUTATE)
                    if (sidebarMatches(session.id, pin, archive)) return@launch
                }

                // Still not matching after every attempt: the old list comes back and an error is
                // shown.
                _sessions.value = snapshot
                _error.value = L10n.cursorSidebarMutateFailed
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _sessions.value = snapshot
                _error.value = L10n.cursorSidebarMutateFailed
            }
        }
    }

    /**
     * Checks the shown list, not the server; a missing row counts as not applied.
     */
    internal fun sidebarMatches(
        sessionId: String,
        pin: Boolean?,
        archive: Boolean?
    ): Boolean {
        val row = _sessions.value.firstOrNull { it.id == sessionId } ?: return false
        return when {
            // Pinning also requires the row not to be archived.
            pin == true -> row.pinned && !row.archived
            pin == false -> !row.pinned
            archive == true -> row.archived
            archive == false -> !row.archived
            else -> false
        }
    }

    fun forceRefresh(): Job = viewModelScope.launch {
        forceRefreshAndWait()
    }

    // Joins an in-flight refresh for the same account; otherwise cancels it and starts a new one.
    suspend fun forceRefreshAndWait(): Boolean {
        // Without a signed-in user there is nothing to refresh and the result is false.
        val owner = api.currentUserIdForStorage() ?: return false
        val inFlight = forcedListRefresh
        // A refresh already running for this account is joined rather than duplicated.
        if (inFlight != null && forcedListRefreshAccount == owner) {
            return inFlight.await()
        }
        // A refresh for another account is cancelled; its result belongs to a different list.
        forcedListRefresh?.cancel()

        // Runs in viewModelScope, so a caller that stops waiting does not cancel the shared
        // refresh for other callers.
        val job = viewModelScope.async {
            try {
                // After 15 s the timeout throws TimeoutCancellationException, which the
                // CancellationException branch turns into false.
                withTimeout(15_000L) {
                    forceRefreshAndWaitTask(owner)
                }
            } catch (_: CancellationException) {
                false
            } catch (e: Exception) {
                // The error is shown only if the same account is still signed in.
                if (api.currentUserIdForStorage() == owner) {
                    _error.value = e.message
                }
                false
            }
        }
        forcedListRefresh = job
        forcedListRefreshAccount = owner
        return try {
            job.await()
        } finally {
            // Only the job this call started is cleared; a newer refresh stored meanwhile stays.
            if (forcedListRefresh === job) {
                forcedListRefresh = null
            }
        }
    }

    fun refreshCurrentConversation(): Job = viewModelScope.launch {
        // A refresh already running is not restarted.
        if (_conversationRefreshState.value == "loading") {
            return@launch
        }
        // Captured so a session switch during the read discards the feedback.
        val generation = streamGeneration
        refreshFeedbackGeneration += 1
        val feedbackGeneration = refreshFeedbackGeneration
        _conversationRefreshState.value = "loading"

        // Bumped before the read so observers can revalidate alongside it.
        _revalidateRequests.value = _revalidateRequests.value + 1
        val refreshed = refreshConversationHistory()

        // Stream or feedback generation moved: another refresh or a cancel owns the state now.
        if (generation != streamGeneration ||
            feedbackGeneration != refreshFeedbackGeneration
        ) {
            return@launch
        }
        _conversationRefreshState.value = if (refreshed) "success" else "failure"
        // The result shows for 1.8 s, then returns to idle if nothing newer took over.
        delay(1_800)
        if (generation == streamGeneration &&
            feedbackGeneration == refreshFeedbackGeneration
        ) {
            _conversationRefreshState.value = "idle"
        }
    }

    /**
     * Bumping refreshFeedbackGeneration stops a running refreshCurrentConversation from writing
     * its result afterwards.
     */
    internal fun cancelHistoryRefresh() {
        historyRefreshTask?.cancel()
        historyRefreshTask = null
        historyRequestId = null
        refreshFeedbackGeneration += 1
        _conversationRefreshState.value = "idle"
    }

    internal suspend fun refreshConversationHistory(): Boolean {
        // 已有刷新在进行时复用其结果。
        historyRefreshTask?.let {
            return it.await()
        }
        // The execution session is read when one is adopted, otherwise the selected one.
        val session = executionSession ?: _selected.value ?: return false
        // Provisional drafts have no server history to read.
        if (CursorNewSessionAdoptPolicy.isProvisional(session.id)) return false
        val userId = api.currentUserIdForStorage() ?: return false
        val generation = streamGeneration
        // Run as a shared Deferred so concurrent callers await the same read.
        val refresh = viewModelScope.async {
            // Lower-case request id; foldFrames matches history results against historyRequestId
            // to attribute receipts to this read.
            val requestId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
            historyRequestId = requestId
            // Receipt fields are reset before the request so folding for this read starts from a
            // clean slate.
            historyReceipt = null
            lastHistoryErrorCode = null
            lastHistoryReadError = null
            historyFailedReceipt = false
            lastHistoryAttemptMs = System.currentTimeMillis()

            // Restarted only when observation is already running; startEventObservation cancels
            // the old stream job first.
            if (eventObservationJob != null) {
                startEventObservation(session.id)
            }

            // Cancellation gives false; any other error is recorded and ok becomes whether a
            // successful receipt already arrived.
            val ok = try {
                awaitCursorHistoryRefresh(viewModelScope) {
                    refreshHistoryUntilReceipt(this@CursorConnectionViewModel, session, requestId, generation, userId)
                }
            } catch (e: CancellationException) {
                false
            } catch (e: Exception) {
                lastHistoryReadError = e
                historyReceipt == true
            }
            // A session switch or sign-out during the read leaves the health state untouched.
            if (generation != streamGeneration || api.currentUserIdForStorage() != userId) {
                return@async ok
            }
            val hasTranscript = _state.value?.transcript?.isNotEmpty() == true
            val localHasRecords = seenContentSessions.contains(session.id) || hasTranscript
            // Counts as failed on a failed receipt, a read error or an offline connection phase.
            val historyFailed = historyFailedReceipt ||
                lastHistoryReadError != null ||
                CursorHistoryFailurePolicy.isOfflineSignal(connectionReducer.phase)
            // Combines the outcome with whether a transcript or earlier records exist; e.g. ok
            // true sets a healthy state even after earlier failures.
            val nextHistory = CursorHistoryHealthPolicy.finishRefresh(
                ok,
                lastHistoryErrorCode,
                historyFailed,
                hasTranscript,
                localHasRecords,
                _historyState.value,
            )
            _historyState.value = nextHistory
            // 成功即认源存在。
            if (ok) {
                _sourceMissing.value = false
                // 首条记录已落账 → 清"尚未写入"徽章。
                awaitingFirstRecord = false
                _historyFailure.value = null
            } else if (CursorHistoryHealthPolicy.isNotYetWritten(lastHistoryErrorCode, hasTranscript, localHasRecords)) {
                // 只盖"尚未写入"徽章。
                awaitingFirstRecord = true
            }
            // A failure is classified only when the policy settles on "failed".
            if (nextHistory == "failed") {
                recordHistoryFailure(lastHistoryErrorCode, lastHistoryReadError)
            }
            _paperLoading.value = false
            rebuildingEpoch = false

            // The transcript window may settle after any finished refresh, successful or not.
            windowSettled = true
            ok
        }
        // Stored after creation; the async body runs on the main dispatcher and does not read it,
        // so joining callers see this task.
        historyRefreshTask = refresh
        try {
            return refresh.await()
        } finally {
            // Only this read's own task is cleared, leaving a newer one in place.
            if (historyRefreshTask === refresh) {
                historyRefreshTask = null
                historyRequestId = null
            }
        }
    }

    // Switches to another session: drops the previous session's work, restores its draft,
    // then loads its binding, history and stream.
    fun select(selectedSession: CursorSession) {
        _confirmingIds.value = emptySet()
        mergeOwner = null
        _mergingReview.value = false
        _historyState.value = "loading"
        _historyFailure.value = null
        _sourceMissing.value = false
        awaitingFirstRecord = false
        // The new-task placeholder becomes a unique provisional draft id, with the selected device
        // as a fallback source.
        val normalized =
            if (selectedSession.id == "new") {
                selectedSession.copy(
                    id = "cursor-new:draft:${UUID.randomUUID()}",
                    sourceDeviceId = selectedSession.sourceDeviceId.takeIf { it.isNotBlank() } ?: selectedSourceDeviceId,
                )
            } else {
                selectedSession
            }
        val uid = api.currentUserIdForStorage()
        // A draft stored for this id, if any, is restored onto the selection.
        val persistedDraft = uid?.let { store.loadDraft(it, normalized.id) }
        val session = CursorDraftRestorePolicy.restore(normalized, persistedDraft)
        cancelHistoryRefresh()
        // Bumped directly, before the cancels below, so work already in flight sees the new value.
        streamGeneration += 1
        olderHistoryRequest = null
        olderHistoryStartCursor = null
        olderHistoryCode = null
        _olderHistoryFailure.value = null
        eventObservationJob?.cancel()
        eventObservationJob = null
        streamJob?.cancel()
        catchUpJob?.cancel()
        // Captured after the bump; the restore coroutine compares against it after each
        // suspension.
        val restoreGeneration = streamGeneration
        _selected.value = session
        streamReplayPreparing = false
        executionSession = null
        sourceSession = null
        _continuationTarget.value = null
        executionRevision = session.capabilityRevision.ifBlank { null }
        draftOriginId = null
        contextCheckpoint = null
        sourceScopeUnverified = false
        _sourceHasNewContent.value = false
        // Per-session stream state is cleared, so the previous session's frames and epochs cannot
        // leak into the new one.
        streamStates.clear()
        streamEpochs.clear()
        epochPolicy.clear()
        sourcePreviewState = null
        rebuildingEpoch = false
        rebuildFlush?.cancel()
        _state.value = CursorSessionState(session)
        // A saved stop record for this session restores the stop-requested indicator.
        _stopRequestedTarget.value =
            api.currentUserIdForStorage()
                ?.takeIf { store.loadStop(it, session.id) != null }
                ?.let { session.id }
        resetTranscriptWindow()
        loadPendingAccount()
        // A provisional draft is saved once for the viewed account so it survives restarts; later
        // selects keep the first saved draft.
        if (CursorNewSessionAdoptPolicy.isProvisional(session.id)) {
            val viewedAccount = pendingAccount
            if (viewedAccount != null && store.loadDraft(viewedAccount, session.id) == null) {
                store.saveDraft(
                    viewedAccount,
                    session.id,
                    session.workspace,
                    session.sourceDeviceId.takeIf { it.isNotBlank() } ?: selectedSourceDeviceId,
                    targetRevision(),
                    session,
                )
            }
            displayMode.setCurrentSession("cursor", session.id, session.workspace)
            publishStreams()
            // Submitted sends of the draft are reconciled so their receipts can link the draft to
            // a server session.
            val hasPendingFixed =
                pendingSends.any { it.paperId == session.id && it.submitted }
            if (hasPendingFixed) {
                pendingSends.filter { it.paperId == session.id && it.submitted }.forEach { reconcileLater(it.intentId) }
            }
            // When pending sends already name a canonical session, the draft adopts it at once and
            // the remote restore below is skipped.
            CursorDraftRestorePolicy.canonical(pendingSends, session.id)?.let { canonical ->
                viewModelScope.launch { adoptExecution(session.id, canonical, null, null) }
                return
            }
        } else {
            displayMode.setCurrentSession(
                "cursor",
                session.id,
                session.workspace,
            )
            // No previous catch-up time, so the first loop iteration decides from scratch.
            lastCatchUpMs = null
            val cachedRestored = CompletableDeferred<Unit>()
            val remoteRefresh =
                viewModelScope.launch {
                    // Cached frames are restored first, then cachedRestored lets the catch-up loop
                    // start.
                    restoreCachedPaper(session)
                    cachedRestored.complete(Unit)
                    if (restoreGeneration != streamGeneration) return@launch
                    if (CursorNewSessionAdoptPolicy.isProvisional(session.id)) return@launch
                    // A failed binding fetch falls back to the stored binding; a successful
                    // response without a binding gives null and the cache is not consulted.
                    val network = runCatching { api.getCursorBinding(session.id) }.getOrNull()
                    val binding =
                        if (network != null) {
                            network.optJSONObject("binding")
                        } else {
                            pendingAccount?.let { store.loadBinding(it, session.id) }
                        }
                    if (restoreGeneration != streamGeneration) return@launch
                    if (CursorNewSessionAdoptPolicy.isProvisional(session.id)) return@launch
                    val executionId = binding?.let { it.stringOrNull("sessionId") }
                    // Desktop app threads only record a continuation target, and only when the
                    // binding's origin and device match this thread.
                    if (session.isDesktopAppThread) {
                        _continuationTarget.value =
                            executionId?.takeIf {
                                binding?.stringOrNull("originSessionId") == session.id &&
                                    binding?.stringOrNull("sourceDeviceId") == session.sourceDeviceId
                            }
                    } else if (executionId != null) {
                        // executionId came from binding, so binding is non-null here.
                        contextCheckpoint = CursorContextCheckpoint.fromJson(binding!!.optJSONObject("contextCheckpoint"))
                        // Adoption restarts history and streaming for the execution, so the plain
                        // restore ends here.
                        adoptExecution(session.id, executionId, binding.stringOrNull("capabilityRevision"), binding)
                        return@launch
                    }
                    // No binding: the server's own session row is read to refresh fields and the
                    // capability revision.
                    val network2 = runCatching { api.getCursorSession(session.id) }.getOrNull()
                    val remote = network2?.optJSONObject("session")
                    if (restoreGeneration != streamGeneration) return@launch
                    if (remote != null) {
                        val server = CursorSession.fromJson(remote)
                        // Keep the selected row's title and repository, but adopt the server session.
                        _selected.value = server.copy(
                            title = session.title,
                            originSessionId = server.originSessionId ?: session.originSessionId,
                            repositoryId = session.repositoryId.ifBlank { server.repositoryId },
                            repositoryName = session.repositoryName.ifBlank { server.repositoryName },
                        )
                        executionRevision = remote.stringOrNull("capabilityRevision")
                    }
                    // Reads history for the refreshed selection, falling back to the captured
                    // session.
                    fetchHistoryTail(_selected.value ?: session, true)
                    // Suspends until the event observation ends, so this job stays active while
                    // streaming.
                    stream(session.id)
                }
            // If the job dies before the restore finished, the catch-up waiter fails instead of
            // waiting forever.
            remoteRefresh.invokeOnCompletion { cause ->
                if (cause != null && !cachedRestored.isCompleted) {
                    cachedRestored.completeExceptionally(cause)
                }
            }
            // stream() launches observation as its own viewModelScope job, so cancelling streamJob
            // only ends the wait; select and exit also cancel eventObservationJob.
            streamJob = remoteRefresh
            catchUpJob = viewModelScope.launch { catchUpAfterRestore(cachedRestored, session) }
            // Submitted sends for this session without a settled receipt are reconciled.
            pendingSends.filter { it.paperId == session.id && it.submitted && !it.receiptSettled }
                .forEach { reconcileLater(it.intentId) }
        }
    }

    /**
     * Runs the reload only when the signed-in account differs from the one already loaded.
     */
    internal fun loadPendingAccount() {
        val id = api.currentUserIdForStorage() ?: return
        if (pendingAccount != id) {
            // Reconciliations for the previous account are stopped before its sends are replaced.
            reconciliationJobs.values.forEach(Job::cancel); reconciliationJobs.clear()
            pendingAccount = id
            pendingSends = store.loadPending(id).map { pending ->
                // Anything left unsubmitted by an earlier run is marked as not sent.
                if (!pending.submitted && (!pending.waitingForBinding || pending.preparingAttachments) && pending.localFailure == null) {
                    pending.copy(
                        localFailure = L10n.cursorNotSent)
                } else pending
            }
            writableTwins = store.loadWritableTwins(id)
        }
    }

    /**
     * Binds the selected session to its remote ACP execution, then restarts history and
     * streams for that execution.
     */
    internal suspend fun adoptExecution(
        paperId: String,
        canonicalSessionId: String,
        fallbackRevision: String?,
        knownBinding: JSONObject? = null
    ) {
        val id = paperId
        val acp = canonicalSessionId
        // A provisional id is never adopted as an execution.
        if (CursorNewSessionAdoptPolicy.isProvisional(acp)) return
        val selected = _selected.value ?: return
        val user = api.currentUserIdForStorage() ?: return
        val generation = streamGeneration
        // After a provisional adoption the selection carries the canonical id, so draftOriginId
        // still matches calls made for the draft.
        if (selected.id != id && draftOriginId != id) return
        // Adopting the same controllable execution twice is a no-op.
        if (executionSession?.id == acp && executionSession?.controllable == true) return
        // A binding from the caller is used as is; otherwise it is fetched, and a failed fetch counts as none.
        val binding = knownBinding ?: runCatching {
            api.getCursorBinding(selected.originSessionId ?: id)
        }.getOrNull()?.optJSONObject("binding")
        // Any await above can straddle a selection or account change.
        if (generation != streamGeneration || api.currentUserIdForStorage() != user) return
        // A binding that names a different session rejects this adoption.
        binding?.stringOrNull("sessionId")?.let { verified -> if (verified != acp) return }
        val visibleSource = binding?.stringOrNull("originSessionId")
        // When adopting a different id, the binding's origin must match the selection's origin, or
        // its id.
        visibleSource?.let { required -> if (acp != selected.id && required != (selected.originSessionId ?: id)) return }
        if (selected.isDesktopAppThread) {
            if (visibleSource == selected.id &&
                binding?.stringOrNull("sourceDeviceId") == selected.sourceDeviceId) {
                _continuationTarget.value = acp
            }
            // A desktop app thread only records the continuation target; it is never replaced.
            return
        }
        // A binding from another device than the selected session's is not adopted.
        if (selected.sourceDeviceId.isNotEmpty() && binding != null &&
            binding.stringOrNull("sourceDeviceId")?.let { it != selected.sourceDeviceId } == true) {
            return
        }
        // A new checkpoint replaces the held one; without one the previous checkpoint stays.
        contextCheckpoint = CursorContextCheckpoint.fromJson(
            binding?.optJSONObject("contextCheckpoint")
        ) ?: contextCheckpoint
        // Without any checkpoint the source scope cannot be verified.
        sourceScopeUnverified = contextCheckpoint == null
        val canonical = runCatching { api.getCursorSession(acp) }.getOrNull()?.optJSONObject("session")
        // If the selection, account or stream changed while the session resolved, keep the newer state.
        if (_selected.value?.id != selected.id ||
            api.currentUserIdForStorage() != user || streamGeneration != generation) return
        // When the session read fails, a non-controllable terminal row is built from the selection
        // and the binding's device.
        val hydrated = canonical?.let { CursorSession.fromJson(it) } ?: CursorSession(
            id = acp,
            title = selected.title,
            workspace = selected.workspace,
            sourceDeviceId = selected.sourceDeviceId.ifBlank {
                binding?.stringOrNull("sourceDeviceId") ?: ""
            },
            runtimeKind = "legacy_acp",
            controllable = false,
            surface = "terminal")
        val sourceDevice = selected.sourceDeviceId.ifBlank {
            binding?.stringOrNull("sourceDeviceId") ?: ""
        }
        // Only adopt an execution reported for the same source device.
        if (sourceDevice.isBlank() || hydrated.sourceDeviceId != sourceDevice) return
        val visibleOrigin = visibleSource ?: selected.originSessionId
        val execution = hydrated.copy(
            title = selected.title,
            repositoryId = selected.repositoryId.ifBlank { hydrated.repositoryId },
            repositoryName = selected.repositoryName.ifBlank { hydrated.repositoryName },
            originSessionId = visibleOrigin)
        // The origin row is taken from the list when it matches the execution's device, otherwise
        // a restored placeholder is built.
        sourceSession = visibleOrigin?.let { origin ->
            _sessions.value.firstOrNull { it.id == origin && it.sourceDeviceId == execution.sourceDeviceId }
                ?: CursorSession.restored(origin, title = selected.title).copy(
                    sourceDeviceId = execution.sourceDeviceId)
        }
        executionSession = execution
        // The execution row replaces any row with its id before the continuation merge.
        _sessions.value = CursorContinuationListPolicy.merge(
            _sessions.value,
            _sessions.value.filterNot { it.id == acp } + execution)
        _stopRequestedTarget.value = api.currentUserIdForStorage()
            ?.let { store.loadStop(it, execution.id) != null }
            ?.let { if (it) execution.id else null }
        // Revision precedence: the caller's fallback, then the binding's, then the server
        // session's.
        executionRevision = fallbackRevision
            ?: binding?.stringOrNull("capabilityRevision")
            ?: canonical?.stringOrNull("capabilityRevision")
        // Records origin and execution as writable twins and persists them for the user.
        execution.originSessionId?.let { origin -> rememberWritableTwin(origin, acp) }
        // Persist only after verifying this remote binding remains current for the account.
        binding?.let { b -> pendingAccount?.let { store.saveBinding(it, id, b) } }
        // A provisional session takes the canonical id, and its pending sends move with it.
        if (CursorNewSessionAdoptPolicy.isProvisional(selected.id)) {
            draftOriginId = selected.id
            _selected.value = execution
            displayMode.setCurrentSession("cursor", acp, execution.workspace)
            // Pending sends of the draft move to the canonical id and are saved, so delivery
            // follows the adopted session.
            pendingSends = pendingSends.map { saved ->
                if (saved.paperId == id) saved.copy(
                    paperId = acp) else saved }
            persistPending()
            AgentSessionAdoptedEvents.emit("cursor", acp, requireVisibleSession = true)
        }
        _selected.value = execution
        // Bumping the generation ends the previous stream and any history refresh before new ones
        // start.
        cancelHistoryRefresh(); setStreamGeneration(streamGeneration + 1)
        olderHistoryRequest = null; olderHistoryStartCursor = null
        // The cached transcript is restored before history and streaming; catch-up waits for it.
        val attachGeneration = streamGeneration
        // The old jobs are cancelled only after the new ones are stored.
        val previousStream = streamJob; val previousCatchUp = catchUpJob
        val restored = CompletableDeferred<Unit>()
        val attach = viewModelScope.launch {
            // The source session's cache is restored in a child coroutine alongside the
            // execution's.
            sourceSession?.let { source -> launch { restoreCachedPaper(source) } }
            restoreCachedPaper(execution); restored.complete(Unit)
            if (attachGeneration != streamGeneration) return@launch
            fetchHistoryTail(execution, true)
            // Completing again on job end releases the catch-up waiter even if the job was
            // cancelled before restoring.
            stream(acp) }.also { it.invokeOnCompletion { _ -> restored.complete(Unit) } }
        streamJob = attach
        catchUpJob = viewModelScope.launch { catchUpAfterRestore(restored, execution) }
        previousStream?.cancel(); previousCatchUp?.cancel(); publishStreams()
        // Sends queued for the execution are drained once it is adopted.
        viewModelScope.launch { drainFollowUps() }
    }

    /** Opens the desktop continuation for the selected desktop-app thread. */
    fun openContinuation() {
        openContinuation(automatic = false)
    }

    fun refreshUsage(force: Boolean = false) {
        viewModelScope.launch { refreshUsageIfNeeded(force) }
    }

    /**
     * Fetches at most as often as the policy allows unless forced.
     */
    internal suspend fun refreshUsageIfNeeded(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && !CursorUsagePolicy.shouldRefresh(lastUsageFetchMs, now)) return
        // The time is recorded before the fetch, so a failure still waits for the next interval.
        lastUsageFetchMs = now
        val usage = runCatching { api.getCursorUsage() }.getOrNull() ?: return
        val official = CursorUsagePolicy.officialWindow(
            usage.remainingCents, usage.limitCents,
            usage.usedPercent, usage.remainingPercent,
            usage.resetsAt
        ) ?: return
        _usageSnapshot.value = official
    }

    fun resumeContinuationIfNeeded() {
        val selected = _selected.value ?: return
        val userId = api.currentUserIdForStorage()
        val sharedCommand = userId
            ?.let { store.continuationCommand(it, selected.id) }
        // Resumes only for a desktop app thread that has a stored command or an interrupted
        // prepare, per the policy.
        if (!CursorContinuationPreparePolicy.shouldResumeAfterForeground(
                isDesktopAppThread = selected.isDesktopAppThread,
                hasStoredCommand = sharedCommand != null,
                interruptedPrepare = continuationPrepareInterrupted
            )
        ) return
        openContinuation()
    }

    /** [automatic] runs keep the auto-check count and the current error text. */
    internal fun openContinuation(automatic: Boolean) {
        // Runs only for a desktop app thread whose CLI-availability line is not shown.
        val selected = _selected.value
            ?.takeIf { it.isDesktopAppThread }
            ?.takeUnless {
                CursorCliAvailabilityPolicy.showsLine(
                    _cliBlock.value,
                    isDesktopAppThread = true,
                    hasContinuation = _continuationTarget.value != null
                )
            } ?: return
        val userId = api.currentUserIdForStorage() ?: return
        // An open already running is not started twice.
        if (_openingContinuation.value) return
        val generation = streamGeneration
        _openingContinuation.value = true
        continuationPrepareInterrupted = false
        // A manual open restarts the automatic check count and clears the error.
        if (!automatic) {
            continuationAutoChecks = 0
            _error.value = null
        }

        viewModelScope.launch { runOpenContinuation(generation, userId, selected) }
    }

    internal fun keepCheckingContinuation(generation: Long) {
        continuationPrepareInterrupted = true
        // Shows the pending text on every call, including the last one when no delay is left.
        _error.value = CursorContinuationPreparePolicy.pendingText(L10n.isZh())
        // Example: with continuationAutoChecks 0 the first delay is used and the count becomes 1;
        // past the list's end nothing is scheduled.
        val delayMs = CursorContinuationPreparePolicy.AUTO_CHECK_DELAYS_MS
            .getOrNull(continuationAutoChecks) ?: return
        continuationAutoChecks++
        viewModelScope.launch { keepCheckingContinuation(delayMs, generation) }
    }

    // ── Actions ──

    fun enterNew(cwd: String) {
        // Selecting a draft row goes through select, which assigns a provisional id.
        select(CursorSession.draft(cwd))
    }

    /**
     * Fetches the official model catalog. A failed fetch keeps the previous catalog;
     * failure is only surfaced when there is no catalog to show.
     */
    fun refreshModels() {
        viewModelScope.launch {
            // Only one fetch runs at a time; a second call returns at once.
            if (_modelsFetching.value) return@launch
            _modelsFetching.value = true
            try {
                // A failed request or invalid JSON is a failed fetch, not an empty official catalog.
                val parsed = runCatching { api.getCursorModels().cursorOfficialModels() }
                parsed
                    .onSuccess { models ->
                        _officialModels.value = CursorModelCatalogPolicy.keepLastCatalog(
                            _officialModels.value, models
                        )
                        // Only a non-empty catalog is cached.
                        if (models.isNotEmpty()) {
                            persistCatalog(models)
                        }
                        if (models.isNotEmpty()) {
                            _modelsFetchFailed.value = false
                        } else if (_officialModels.value.isEmpty()) {
                            _modelsFetchFailed.value = true
                        }
                    }
                    .onFailure {
                        if (_officialModels.value.isEmpty()) _modelsFetchFailed.value = true
                    }
            } finally {
                _modelsFetching.value = false
            }
        }
    }

    fun applySelectedModel(id: String) {
        _selectedModelId.value = id
        // Saved in the background; the selection takes effect at once.
        viewModelScope.launch { prefs.setCursorModel(id) }
    }

    /** Distinct trimmed, non-blank session workspaces, in session order. */
    fun getKnownProjectCwds(): List<String> {
        // toSet keeps the first occurrence's order.
        return _sessions.value
            .map { it.workspace.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
            .toList()
    }

    /** Card label of the selected model; falls back to a description when it is not in the catalog. */
    fun modelChipText(): String {
        // Uses the same literal default as probeNow when nothing is selected.
        val selectedId = _selectedModelId.value ?: "cursor-grok-4.6-high-fast"
        val model = _officialModels.value.firstOrNull { it.id == selectedId }
            ?: CursorModelCatalogPolicy.describe(selectedId, selectedId)
        return CursorModelCatalogPolicy.cardLabel(
            model.familyLabel, model.effort, model.fast, model.familyId
        )
    }

    /**
     * Seed `_officialModels` from the cached catalog so the picker
     * shows last-known rows before a fresh fetch resolves. Only applied
     * while no models are loaded yet.
     */
    internal suspend fun loadCachedModels() {
        val raw = prefs.getCursorModelsCache() ?: return
        // A corrupt cache parses as empty and is ignored.
        val parsed = try {
            CursorModelCatalogPolicy.parseRows(JSONArray(raw))
        } catch (e: Throwable) {
            emptyList()
        }
        // A catalog already fetched is never replaced by the cache.
        if (parsed.isNotEmpty() && _officialModels.value.isEmpty()) {
            _officialModels.value = parsed
        }
    }

    /**
     * Only id and label are written; loadCachedModels reads the same array shape.
     */
    internal suspend fun persistCatalog(models: List<CursorOfficialModel>) {
        val arr = JSONArray()
        for (m in models) {
            arr.put(
                JSONObject()
                    .put("id", m.id)
                    .put("label", m.label)
            )
        }
        prefs.setCursorModelsCache(arr.toString())
    }

    /**
     * Inbox refresh — loads pending requests, marks sessions that have
     * inline requests as needing input, and reduces the encrypted frames
     * addressed to the current execution target.
     */
    internal fun refreshInbox() = viewModelScope.launch {
        val resp = try {
            api.getCursorInbox()
        } catch (e: Throwable) {
            return@launch
        }
        // A successful inbox read counts as server evidence for the connection phase.
        connectionReducer.recordServerEvidence()
        publishConnectionPhase()
        val arr = resp.optJSONArray("requests") ?: JSONArray()
        _requests.value = buildList {
            for (i in 0 until arr.length()) {
                parseInboxRequest(arr.optJSONObject(i))?.let(::add)
            }
        }
        // Sessions with a pending request that accept inline requests are marked as needing input;
        // others keep their phase.
        val inboxSessionIds = _requests.value.map { it.sessionId }.filter { it.isNotBlank() }.toSet()
        if (inboxSessionIds.isNotEmpty()) {
            _sessions.value = _sessions.value.map { s ->
                if (s.supportsInlineRequests && s.id in inboxSessionIds) s.copy(phase = CursorSessionPhase.NEEDS_INPUT) else s
            }
        }
        // Frames are only reduced for the current execution target.
        val target = executionTargetId().ifBlank { null } ?: return@launch
        // When protection is required the session key must exist before frames can be opened; a
        // key failure shows an error and stops.
        if (prefs.e2eProtectionRequired) {
            try {
                keyStore.ensureSessionKey(api, "cursor", target)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _error.value = e.message ?: "Cursor session key unavailable"
                return@launch
            }
        }
        val stored = buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (o.optString("sessionId") != target) continue
                val payload = o.optJSONObject("encryptedPayload") ?: continue
                // Sequence 0 bypasses foldFrames's already-folded check and attaches no _sequence,
                // so inbox frames are folded every time.
                add(CursorStoredFrame(0, payload))
            }
        }
        reduceFrames(stored)
    }

    /**
     * Take the user into a session by id. Known sessions are selected
     * directly; otherwise the session list is fetched first. Provisional
     * ids only restore a locally stored draft and are never sent to the backend.
     */
    fun openSessionId(sessionId: String) = viewModelScope.launch {
        // Entering first restores the Cursor mode and may select the last session before this one
        // is chosen.
        enter()
        // Provisional ids are resolved only from a stored draft; without one nothing is selected.
        if (CursorNewSessionAdoptPolicy.isProvisional(sessionId)) {
            val draft = api.currentUserIdForStorage()?.let { userId ->
                store.loadDraft(userId, sessionId)
            }
            if (draft != null) {
                select(
                    CursorDraftRestorePolicy.restore(
                        CursorSession.restored(sessionId, ""),
                        draft,
                    ),
                )
            }
            return@launch
        }
        val existing = _sessions.value.find { it.id == sessionId }
        if (existing != null) {
            select(existing)
            return@launch
        }
        // An unknown id triggers one list fetch; if the id is still absent afterwards, nothing is
        // selected.
        val resp = try {
            api.getCursorSessions()
        } catch (e: Throwable) {
            return@launch
        }
        val decoded = decodeSessions(resp)
        applySessionList(decoded, CursorSidebarSyncPolicy.ListFetchReason.ENTER)
        _sessions.value.find { it.id == sessionId }?.let(::select)
    }

    /**
     * Same key format as restoreCachedPaper writes.
     */
    fun hasRestoredPaper(session: String): Boolean =
        restoredPaperSessions.contains("${api.currentUserIdForStorage()}|$session")

    internal suspend fun restoreCachedPaper(session: CursorSession) {
        val userId = api.currentUserIdForStorage() ?: return
        val gen = streamGeneration
        // Ensure the session key first so protected frames can be decrypted. Only when encryption
        // is required, and never for a provisional id that is not a real session.
        val keyReady = if (prefs.e2eProtectionRequired && !CursorNewSessionAdoptPolicy.isProvisional(session.id)) {
            viewModelScope.async {
                keyStore.ensureSessionKey(api, "cursor", session.id)
            }
        } else {
            null
        }
        // Reads up to 1000 newest frames off the main thread.
        val window = withContext(Dispatchers.IO) {
            store.newestFrames(userId, session.id, 1000)
        }
        val frames = window.frames
        try {
            // A key failure shows the error and restores nothing.
            keyReady?.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _error.value = e.message
            return
        }
        // A switch away bumped the generation; do not apply this stale restore to the new session.
        if (gen != streamGeneration) return
        // Stops at the first unreadable frame, so only a leading readable run is folded.
        val displayable = readableCachedPrefix(frames, session.id)
        // Archive bounds are recorded only for the execution target.
        if (session.id == executionTargetId()) {
            localFloor = window.floor
            archiveGen = window.gen
        }
        val restored = displayable
        if (restored.isNotEmpty()) restoredPaperSessions.add("$userId|${session.id}")
        streamStates[session.id] = foldFrames(CursorSessionState(session = session), restored)
        publishStreams()
        if (streamStates[session.id]?.transcript.orEmpty().isNotEmpty()) {
            seenContentSessions.add(session.id)
        }
        // Loading is shown only while awaiting first content, and never for a provisional session target.
        _paperLoading.value = !(_state.value?.transcript?.isNotEmpty() == true ||
            CursorNewSessionAdoptPolicy.isProvisional(session.id))
    }

    /** Loads the newest history of [session] into its stream state. A reset stream (a rewritten
     *  source, or a full load without a transcript yet) reads one backward page; otherwise the
     *  pages after the last known sequence are read from one server snapshot. */
    internal suspend fun fetchHistoryTail(session: CursorSession, full: Boolean, sourceRewritten: Boolean = false) {
        // The store's history generation, passed when appending so frames are not written into a
        // cleared store.
        val owner = store.historyGeneration
        val sessionId = session.id
        val gen = streamGeneration
        val ownerUserId = api.currentUserIdForStorage()
        // Example: full true with no transcript yet gives reset; a later full call with a
        // transcript reads forward after lastSequence.
        val reset = sourceRewritten || (full && streamStates[sessionId]?.transcript.isNullOrEmpty())
        val after = if (!reset) streamStates[sessionId]?.lastSequence ?: 0L else 0L
        // The epoch current when the read began; compared with the page epoch after the read.
        val epochToken = epochPolicy.current(sessionId)
        val readEvidence = PushReadEvidence.capture("cursor", sessionId)
        try {
            val allFrames = mutableListOf<CursorStoredFrame>()
            var serverHasOlder = false
            var pagedBackward = false
            var streamEpoch: String? = null
            if (reset) {
                // 2^53 - 1: reads backward from before every sequence
                val olderResponse = api.getCursorHistoryBefore(sessionId, 9007199254740991L)
                if (gen != streamGeneration || api.currentUserIdForStorage() != ownerUserId) return
                // A response not marked backward falls through to the forward loop below.
                if (olderResponse.optString("direction") == "backward") {
                    streamEpoch = olderResponse.stringOrNull("streamEpoch")
                    serverHasOlder = olderResponse.optBoolean("hasMore")
                    allFrames += historyPageFrames(olderResponse, sessionId)
                    pagedBackward = true
                }
            }
            if (!reset || !pagedBackward) {
                // Remembers every cursor followed, so a server that repeats one fails instead of
                // looping.
                val visitedCursors = LinkedHashSet<String>()
                var through: Long? = null
                var continuationCursor: String? = null
                var requestEpoch = streamEpoch
                while (true) {
                    val response = api.getCursorHistory(sessionId, after, continuationCursor, through, requestEpoch)
                    if (gen != streamGeneration || api.currentUserIdForStorage() != ownerUserId) return
                    streamEpoch = response.stringOrNull("streamEpoch")
                    // Pages after the first must share the epoch of the page that started
                    // pagination.
                    check(continuationCursor == null || streamEpoch == requestEpoch) {
                        "Cursor history changed during pagination"
                    }
                    // A page marked incomplete with nothing more ends the read without applying
                    // anything.
                    if (response.has("complete") && !response.optBoolean("complete") && !response.optBoolean("hasMore")) {
                        return
                    }
                    allFrames += historyPageFrames(response, sessionId)
                    continuationCursor = response.stringOrNull("nextCursor")
                    if (response.optBoolean("hasMore")) {
                        // The first page pins the snapshot that later pages are read from.
                        if (through == null) through = response.optLong("through", -1L).takeIf { it >= 0L }
                        check(through != null && streamEpoch != null) { "cursor_history_snapshot_unavailable" }
                        check(continuationCursor != null && visitedCursors.add(continuationCursor)) {
                            "Cursor history page is incomplete"
                        }
                    } else {
                        continuationCursor = null
                    }
                    if (continuationCursor == null) break
                    requestEpoch = streamEpoch
                }
            }
            if (gen != streamGeneration || api.currentUserIdForStorage() != ownerUserId) return
            val currentEpoch = epochPolicy.current(sessionId)
            val pageEpoch = streamEpoch ?: allFrames.firstOrNull()?.frame?.streamEpoch()
            // If the epoch moved during the read and matches neither the start nor the pages, the
            // result is dropped.
            if (currentEpoch != epochToken && currentEpoch != pageEpoch) return
            // A forward read whose pages carry a newer epoch means the stream was rewritten; it
            // restarts as a reset read.
            if (!reset && epochToken != null && pageEpoch != null && pageEpoch != epochToken) {
                // The stream was rewritten since the known sequence; reload it from scratch.
                fetchHistoryTail(session, true, true)
                return
            }
            val frames = authenticatedCurrentFrames(allFrames, sessionId)
            if (frames.isNotEmpty()) {
                // On reset, the cached tail is merged in so locally stored frames remain in the
                // rebuilt state.
                val cachedTail = if (reset && ownerUserId != null) {
                    withContext(Dispatchers.IO) { store.newestFrames(ownerUserId, sessionId, 1000).frames }
                } else {
                    emptyList()
                }
                if (gen != streamGeneration || api.currentUserIdForStorage() != ownerUserId) return
                // Example: server frames 5,6 and cached 4,5 give 4,5,6, each a single frame in
                // ascending order, all of the current epoch.
                val merged = (frames + cachedTail)
                    .filter { it.frame.streamEpoch() == epochPolicy.current(sessionId) }
                    .distinctBy { it.sequence }
                    .sortedBy { it.sequence }
                val hasContent = merged.any { it.frame.optString("kind") in listOf("content", "history_reconcile") }
                // A reset with content rebuilds from an empty state, dropping the detached window
                // for the target.
                if (reset && hasContent) {
                    if (sessionId == executionTargetId()) dropDetachedWindow()
                    streamStates[sessionId] = CursorSessionState(session).copy(serverHasOlder = serverHasOlder)
                    val execution = executionSession
                    if (execution != null && sessionId != execution.id) {
                        sourcePreviewState = CursorSessionState(session)
                    }
                }
                reduceFrames(merged, sessionId)
                if (hasContent) PushReadEvidence.fetched(readEvidence)
                if (reset) {
                    streamStates[sessionId]?.takeIf { it.serverHasOlder != serverHasOlder }?.let { state ->
                        streamStates[sessionId] = state.copy(serverHasOlder = serverHasOlder)
                        publishStreams()
                    }
                }
                // Only the server's frames are appended; the cached tail is already stored.
                if (ownerUserId != null) {
                    withContext(Dispatchers.IO) { store.appendFrames(ownerUserId, sessionId, frames, owner) }
                }
                if (sessionId == executionTargetId()) refreshArchiveBounds(sessionId)
            }
            windowSettled = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors only mark the target's history failed when nothing is shown yet.
            if (gen == streamGeneration && sessionId == executionTargetId()) {
                lastHistoryReadError = e
                if (streamStates[sessionId]?.transcript.isNullOrEmpty()) {
                    recordHistoryFailure(null, e)
                    _historyState.value = "failed"
                }
            }
        } finally {
            if (gen == streamGeneration && sessionId == executionTargetId()) {
                _paperLoading.value = false
            }
        }
        // Reached only when the read ran to its end or its error was caught; early returns leave
        // the last catch-up time unchanged.
        lastCatchUpMs = System.currentTimeMillis()
    }

    internal fun historyPageFrames(response: JSONObject, target: String): List<CursorStoredFrame> {
        val events = response.optJSONArray("events") ?: JSONArray()
        val frames = mutableListOf<CursorStoredFrame>()
        for (i in 0 until events.length()) {
            // A missing envelope or frame throws and fails the whole page.
            val envelope = events.optJSONObject(i) ?: error("cursor_history_malformed_envelope")
            val frame = envelope.optJSONObject("frame") ?: error("cursor_history_malformed_frame")
            if (frameBelongsTo(frame, target)) {
                // The stream sequence wins; the envelope's transport sequence is only a fallback.
                frames.add(CursorStoredFrame(frame.optLong("cursorStreamSequence", envelope.optLong("sequence", 0L)), frame))
            }
        }
        return frames
    }

    fun authenticatedCurrentFrames(frames: List<CursorStoredFrame>, target: String): List<CursorStoredFrame> =
        frames.filter { stored ->
            if (!frameBelongsTo(stored.frame, target)) return@filter false
            // The expected device comes from whichever of execution, selection or source carries
            // the target id.
            val expectedSource = executionSession?.takeIf { it.id == target }?.sourceDeviceId
                ?: (_selected.value?.takeIf { it.id == target } ?: sourceSession?.takeIf { it.id == target })?.sourceDeviceId
            val frameSource = stored.frame.stringOrNull("sourceDeviceId")
            // A frame from another device is dropped when both devices are known.
            if (frameSource != null && expectedSource != null && frameSource != expectedSource) return@filter false
            val inner = CursorProtectedEvent.open(stored.frame, keyStore, prefs.e2eProtectionRequired)
            val type = inner.optString("type")
            val wellFormed = type == "cursor_event" && inner.optString("kind").isNotBlank() && inner.has("payload") ||
                type == "cursor_scm_result" && inner.has("result")
            // A malformed opened event throws and fails the whole batch.
            if (!wellFormed) error("cursor_history_malformed_frame")
            val innerSource = inner.stringOrNull("sourceDeviceId")
            !(innerSource != null && expectedSource != null && innerSource != expectedSource) &&
                frameBelongsTo(inner, target) &&
                epochPolicy.accepts(target, streamEpoch(stored.frame))
        }.filter { streamEpoch(it.frame) == epochPolicy.current(target) }

    // Keeps cached frames up to the first one that can't be opened or isn't a well-formed event.
    internal fun readableCachedPrefix(frames: List<CursorStoredFrame>, sessionId: String): List<CursorStoredFrame> {
        val readable = mutableListOf<CursorStoredFrame>()
        for (stored in frames) {
            // Frames of other sessions are skipped without ending the prefix.
            if (!frameBelongsTo(stored.frame, sessionId)) continue
            val inner = runCatching { CursorProtectedEvent.open(stored.frame, keyStore, prefs.e2eProtectionRequired) }.getOrNull()
                ?: break
            if (!frameBelongsTo(inner, sessionId)) continue
            val end = inner.optString("type") == "cursor_event" && inner.optString("kind").isNotBlank() && inner.has("payload") ||
                inner.optString("type") == "cursor_scm_result" && inner.has("result")
            if (!end) break
            readable.add(stored)
        }
        return readable
    }

    fun frameBelongsTo(frame: JSONObject, sessionId: String): Boolean {
        val direct = frame.stringOrNull("sessionId") ?: frame.optJSONObject("payload")?.stringOrNull("sessionId")
        // The id is taken from the top level first, then from payload; neither present never
        // matches.
        return direct == sessionId
    }

    fun reduceFrames(frames: List<CursorStoredFrame>, sessionId: String = executionTargetId()) {
        // Frames of a session that is neither the execution, the selection nor the source are
        // ignored.
        val target = executionSession?.takeIf { it.id == sessionId } ?: _selected.value?.takeIf { it.id == sessionId } ?: sourceSession?.takeIf { it.id == sessionId } ?: return
        val batch = frames.filter { frameBelongsTo(it.frame, sessionId) }
        if (batch.isEmpty()) return
        val reduced = foldFrames(streamStates[sessionId] ?: CursorSessionState(target), batch)
        streamStates[sessionId] = reduced
        // With a detached window open, the live head is trimmed after each fold.
        if (sessionId == executionTargetId()) trimDetachedLive(sessionId)
        publishStreams()
    }

    fun publishStreams() {
        val selected = _selected.value ?: return
        val targetId = executionTargetId()
        // Without folded frames yet, an empty state of the execution or selection is shown.
        val target = streamStates[targetId] ?: CursorSessionState(executionSession ?: selected)
        val sourceTranscript = sourceSession?.let { streamStates[it.id]?.transcript.orEmpty() }.orEmpty()
        // With a source session, a continuation banner sits between source and execution
        // transcripts, noting an unverified scope when flagged.
        val continuation = sourceSession?.let { listOf(CursorTranscriptBlock("continuation:$targetId", "continuation", (if (L10n.isZh()) "以下消息在 Cursor CLI 中继续" else "Continuing in Cursor CLI") + if (sourceScopeUnverified) "\n${L10n.cursorSourceScopeUnverified}" else "")) }.orEmpty()
        val detached = _detachedWindow.value
        // Order drawn: source transcript, banner, then the detached window or the live transcript,
        // with pending sends overlaid.
        val transcript = CursorPendingOverlayPolicy.apply(
            sourceTranscript + continuation + (detached?.blocks ?: target.transcript),
            pendingSends,
            selected.id,
            L10n.isZh(),
            L10n.cursorNotSent,
            retryingIntents,
        )
        val oldest = detached?.oldest ?: target.oldestSequence
        publishFolded(target.copy(transcript = transcript, oldestSequence = oldest))
    }

    /**
     * Folds stored stream frames of [start]'s session into a new state and keeps the
     * history, source-preview, stop and delivery bookkeeping in step with them.
     */
    internal fun foldFrames(start: CursorSessionState, frames: List<CursorStoredFrame>): CursorSessionState {
        val id = start.session.id
        var state = start
        for (frame in frames) {
            if (!frameBelongsTo(frame.frame, id)) continue
            val event = runCatching {
                CursorProtectedEvent.open(frame.frame, keyStore, prefs.e2eProtectionRequired)
            }.getOrNull() ?: continue
            if (!frameBelongsTo(event, id)) continue
            val epoch = streamEpoch(frame.frame)
            // Frames from epochs the policy rejects are not folded.
            if (!epochPolicy.accepts(id, epoch)) continue
            val knownEpoch = streamEpochs[id]
            val epochChanged = epoch != null && knownEpoch != null && knownEpoch != epoch
            // Already folded unless the stream epoch moved on.
            if (!epochChanged && frame.sequence > 0L && frame.sequence <= state.lastSequence) continue

            val isReset = frame.frame.optString("kind") == "history_reset"
            // A reset frame or an epoch change restarts the state, and for the target starts the
            // rebuild timer.
            if (isReset || epochChanged) {
                state = CursorSessionState(start.session)
                if (id == executionTargetId()) {
                    _detachedWindow.value = null
                    if (!rebuildingEpoch) {
                        rebuildStartedAt = System.currentTimeMillis()
                    }
                    rebuildingEpoch = true
                }
            }
            if (epoch != null) {
                streamEpochs[id] = epoch
            }

            val execution = executionSession
            // Frames for a session other than the adopted execution feed the source preview as
            // well.
            val isSourcePreview = execution != null && id != execution.id
            if (isSourcePreview) {
                var preview = sourcePreviewState?.takeIf { it.session.id == id }
                    ?: CursorSessionState(start.session)
                if (isReset || epochChanged) {
                    preview = CursorSessionState(start.session)
                }
                if (frame.sequence > 0L) {
                    event.put("_sequence", frame.sequence)
                }
                sourcePreviewState = CursorProtectedEvent.reduce(preview, event)
            }
            // Reconcile events outside the inherited source scope are removed before reducing.
            if (isSourcePreview && event.optString("kind") == "history_reconcile") {
                // Keep only reconciled events that fall inside the inherited source scope.
                val payload = event.optJSONObject("payload")
                val events = payload?.optJSONArray("events") ?: JSONArray()
                val inherited = JSONArray()
                for (i in 0 until events.length()) {
                    val item = events.optJSONObject(i) ?: continue
                    if (CursorSourceScopePolicy.isInherited(JSONObject().put("payload", item), contextCheckpoint)) {
                        inherited.put(item)
                    }
                }
                payload?.put("events", inherited)
            }
            // Source content outside the checkpoint scope is not shown.
            if (isSourcePreview && frame.frame.optString("kind") == "content") {
                val offset = CursorSourceScopePolicy.lineOffset(event)
                if (!CursorSourceScopePolicy.isInherited(event, contextCheckpoint)) {
                    val checkpoint = contextCheckpoint
                    if (checkpoint != null && offset != null) {
                        // Example: checkpoint offset 120 and line offset 130 marks new source
                        // content; offset 90 marks the scope unverified.
                        if (offset >= checkpoint.offset) {
                            _sourceHasNewContent.value = true
                        } else {
                            sourceScopeUnverified = true
                        }
                    } else {
                        sourceScopeUnverified = true
                    }
                    if (frame.sequence > 0L) {
                        // The sequence still advances, so the skipped frame is not folded again.
                        state = state.copy(lastSequence = maxOf(state.lastSequence, frame.sequence))
                    }
                    continue
                }
            }

            if (frame.sequence > 0L) {
                event.put("_sequence", frame.sequence)
            }
            state = CursorProtectedEvent.reduce(state, event)

            // History health bookkeeping runs only for the execution target.
            if (id == executionTargetId()) {
                val payload = event.optJSONObject("payload")
                val kind = event.optString("kind")
                val requestId = payload?.stringOrNull("requestId") ?: event.stringOrNull("requestId")
                val error = payload?.stringOrNull("error")
                val ok = if (kind == "history_refresh_result" && payload != null) payload.optBoolean("ok") else null
                if (state.transcript.isNotEmpty()) {
                    seenContentSessions.add(id)
                }
                val seenContent = seenContentSessions.contains(id)
                // Whether this frame answers the history read started by
                // refreshConversationHistory.
                val activeRead = CursorHistoryHealthPolicy.belongsToActiveRead(kind, requestId, historyRequestId)
                if (activeRead) {
                    val received = kind == "history_refresh_result" && ok == true
                    historyReceipt = received
                    if (!received) {
                        historyFailedReceipt = true
                        lastHistoryErrorCode = error
                    }
                }
                val nextHistory = CursorHistoryHealthPolicy.nextState(
                    _historyState.value, kind, ok, error, requestId, historyRequestId,
                    state.transcript.isNotEmpty(), seenContent,
                )
                // A reconcile or a successful read clears the not-yet-written badge.
                if (kind == "history_reconcile" || (activeRead && ok == true)) {
                    awaitingFirstRecord = false
                } else if (activeRead &&
                    CursorHistoryHealthPolicy.isNotYetWritten(error, state.transcript.isNotEmpty(), seenContent)
                ) {
                    awaitingFirstRecord = true
                }
                _sourceMissing.value = CursorHistoryHealthPolicy.sourceMissing(
                    _sourceMissing.value, kind, ok, error, requestId, historyRequestId,
                    state.transcript.isNotEmpty(),
                )
                if (nextHistory == "failed" &&
                    CursorHistoryHealthPolicy.isReadFailure(kind, ok, error, requestId, historyRequestId)
                ) {
                    recordHistoryFailure(error, null)
                }
                // A reconcile ends the rebuild and settles the window.
                if (kind == "history_reconcile") {
                    rebuildingEpoch = false
                    windowSettled = true
                } else if (nextHistory == "failed" && _historyState.value != "failed") {
                    rebuildingEpoch = false
                }
                _historyState.value = nextHistory
            }

            if (id == executionTargetId() &&
                event.optString("kind") in listOf("history_page", "history_window", "history_reset", "history_reconcile")
            ) {
                val payload = event.optJSONObject("payload")
                val requestId = payload?.stringOrNull("requestId") ?: event.stringOrNull("requestId")
                // An older-page request ends when its own id arrives, or when an unattributed
                // history frame shows the start position has moved.
                if (requestId == olderHistoryRequest ||
                    requestId == null && (state.olderCursor to state.oldestSequence) != olderHistoryStartCursor
                ) {
                    olderHistoryRequest = null
                }
            }

            // While reanchoring, a window or reconcile frame carrying before resets the older
            // cursor to it.
            if (id == executionTargetId() && olderHistoryReanchor &&
                event.optString("kind") in setOf("history_window", "history_reconcile")
            ) {
                event.optJSONObject("payload")?.takeIf { it.has("before") }?.let { payload ->
                    state = state.copy(olderCursor = payload.optJSONObject("before")?.toString())
                }
            }

            if (id == executionTargetId() && event.optString("kind") == "request_error") {
                val payload = event.optJSONObject("payload")
                val requestId = payload?.stringOrNull("requestId") ?: event.stringOrNull("requestId")
                // A request_error for the pending older-page request records its code and ends the
                // request.
                if (requestId != null && requestId == olderHistoryRequest) {
                    olderHistoryCode = payload?.stringOrNull("error") ?: payload?.stringOrNull("code")
                    olderHistoryRequest = null
                }
            }

            val payload = event.optJSONObject("payload")
            val block = payload?.optJSONObject("block")
            if (event.optString("kind") == "delivery") {
                val account = pendingAccount
                val stop = account?.let { store.loadStop(it, id) }
                if (stop != null) {
                    // A delivery frame that settles the stored stop clears it and marks the turn
                    // interrupted.
                    if (CursorStopPolicy.isSettled(
                            event.optString("kind"),
                            payload?.optString("state"),
                            frame.sequence,
                            stop.optLong("afterSequence", Long.MAX_VALUE),
                            streamEpoch(frame.frame),
                            stop.stringOrNull("streamEpoch"),
                        )
                    ) {
                        store.saveStop(requireNotNull(account), id, null)
                        if (_stopRequestedTarget.value == id) {
                            _stopRequestedTarget.value = null
                            _turnWasInterrupted.value = true
                        }
                    }
                }
                val intentId = payload?.stringOrNull("intentId") ?: event.stringOrNull("intentId")
                // Only submitted sends addressed to this session, or whose receipt names it as
                // canonical, are matched.
                val send = pendingSends.firstOrNull {
                    it.intentId == intentId && it.submitted &&
                        (it.sessionId == id || it.receipt?.canonicalSessionId == id)
                }
                val deliveryState = payload?.stringOrNull("state")
                // States that need an authoritative read trigger reconciliation; other states
                // record a receipt from the frame.
                if (send != null && deliveryState != null && account != null &&
                    CursorStreamDeliveryPolicy.needsAuthoritativeRead(deliveryState)
                ) {
                    delivery.reconcile(send.intentId)
                } else if (send != null && deliveryState != null && account != null && payload != null) {
                    val receipt = CursorDeliveryReceipt(
                        send.intentId,
                        send.sessionId,
                        send.receipt?.sourceDeviceId ?: start.session.sourceDeviceId,
                        deliveryState,
                        payload.stringOrNull("canonicalSessionId") ?: send.receipt?.canonicalSessionId,
                        payload.optBoolean("safeToRetry", false),
                        payload.stringOrNull("failureCode"),
                        payload.stringOrNull("deliveryCode") ?: payload.stringOrNull("code"),
                        payload.stringOrNull("error"),
                    )
                    viewModelScope.launch {
                        delivery.recordReceipt(account, receipt)
                    }
                }
            }

            // A user message chunk means the message reached the agent, so its send is recorded as
            // acceptedByACP.
            if (block?.optString("sessionUpdate") == "user_message_chunk") {
                val intentId = event.stringOrNull("intentId")
                    ?: payload?.stringOrNull("intentId")
                    ?: block?.stringOrNull("intentId")
                val send = pendingSends.firstOrNull {
                    it.intentId == intentId && it.submitted &&
                        (it.sessionId == id || it.receipt?.canonicalSessionId == id)
                }
                if (send != null) {
                    val account = pendingAccount
                    val receipt = CursorDeliveryReceipt(
                        send.intentId,
                        send.sessionId,
                        send.receipt?.sourceDeviceId ?: start.session.sourceDeviceId,
                        "acceptedByACP",
                        id,
                    )
                    if (account != null) {
                        viewModelScope.launch {
                            delivery.recordReceipt(account, receipt)
                        }
                    }
                }
            }
        }
        return state
    }

    internal fun publishFolded(next: CursorSessionState) {
        // The old transcript counts only when it belongs to the same session.
        val old = _state.value?.takeIf { it.session.id == next.session.id }?.transcript.orEmpty()
        // During replay preparation the old transcript stays on screen while the rest updates.
        if (streamReplayPreparing) {
            _state.value = next.copy(transcript = old)
            return
        }

        val oldRows = CursorTranscriptPresentation.rows(old, L10n.isZh())
        val folded = CursorTranscriptPresentation.rows(next.transcript, L10n.isZh())
        val elapsedMs = System.currentTimeMillis() - rebuildStartedAt

        fun lastOf(rows: List<CursorTranscriptRow>, kind: String) =
            rows.lastOrNull { it.kind == kind }?.text.orEmpty()

        // Outside a rebuild the state is always coherent; during one, the policy commits or gives
        // up based on the last messages and elapsed time.
        val coherent = !rebuildingEpoch || CursorTranscriptPaintPolicy.shouldCommitRebuild(
            lastOf(oldRows, "user"),
            lastOf(oldRows, "assistant"),
            folded.filter { it.kind == "user" }.map { it.text },
            lastOf(folded, "assistant"),
            elapsedMs,
        ) || CursorTranscriptPaintPolicy.shouldGiveUpRebuild(elapsedMs)

        val allowPaperRebuild =
            coherent && CursorTranscriptPaintPolicy.shouldPublishEmptyWipe(oldRows.size, folded.size)

        val paperSignature = CursorTranscriptPaintPolicy.paperSignature(
            folded.map { it.id },
            folded.map { it.text },
        )
        // Skips an unchanged repaint after the first window, unless a rebuild is running.
        val skipUnchanged = CursorTranscriptPaintPolicy.shouldSkipUnchangedCatchUp(
            paperSignature == lastPaperSignature && windowInitialized,
            false,
            false,
        ) && !rebuildingEpoch
        lastPaperSignature = paperSignature

        val sameDelivery = deliveryChrome(next.transcript) == deliveryChrome(old)
        if (skipUnchanged && sameDelivery &&
            next.todos == _state.value?.todos &&
            next.controls == _state.value?.controls &&
            next.review == _state.value?.review &&
            next.phase == _state.value?.phase) {
            return
        }

        // A rebuild that is not yet coherent keeps the old transcript and publishes the rest.
        _state.value = if (allowPaperRebuild) next else next.copy(transcript = old)
        if (rebuildingEpoch && !coherent) {
            rebuildFlush?.cancel()
            rebuildFlush = viewModelScope.launch {
                // Waits the remaining give-up time, then ends the rebuild and refreshes the
                // window.
                kotlinx.coroutines.delay(CursorTranscriptPaintPolicy.silentRebuildGiveUpMs - elapsedMs)
                rebuildingEpoch = false   // timed give-up
                refreshTranscriptWindow()
            }
        } else if (coherent) {
            rebuildingEpoch = false
            rebuildFlush?.cancel()   // rebuild committed
        }
        // Keep confirmations only for controls still pending in the folded state.
        val pendingIds = next.controls.map { it.id }.toSet()
        _confirmingIds.value = _confirmingIds.value.intersect(pendingIds)
        refreshTranscriptWindow()
        // Shows the ongoing notification with the folded phase for the selected session.
        _selected.value?.let { notifier.show(it.id, next.phase) }
    }

    internal fun deliveryChrome(transcript: List<CursorTranscriptBlock>): List<List<Any?>> =
        transcript.filter { it.kind == "user" }.map {
            listOf(it.id, it.failed, it.deliveryState, it.deliveryText, it.safeToRetry)
        }

    // Loads one older page of history, either by asking the server to replay from its cursor
    // or by fetching the frames before the oldest known sequence. Returns whether the start moved.
    suspend fun loadHistoryPage(): Boolean {
        // Locally stored older frames are attached before asking the server.
        if (olderHistoryRequest == null && canAttachOlderLocal()) {
            return attachOlderLocalPage()
        }
        // Nothing older is known, or a request is already running.
        if (!_hasOlder.value || olderHistoryRequest != null) return false

        val target = executionTargetId()
        val generation = streamGeneration
        val account = api.currentUserIdForStorage()

        // Failure codes that require reanchoring run one conversation refresh first, with
        // olderHistoryReanchor set.
        if (CursorOlderHistoryPolicy.requiresReanchor(olderHistoryCode)) {
            olderHistoryReanchor = true
            try {
                refreshConversationHistory()
            } finally {
                olderHistoryReanchor = false
            }
            if (generation != streamGeneration || account != api.currentUserIdForStorage() || executionTargetId() != target) {
                return false
            }
        }

        olderHistoryCode = null
        _olderHistoryFailure.value = null
        val current = _state.value
        // Position before the load; success below means this pair changed.
        val startCursor = current?.olderCursor to paperOldest()
        val oldTranscript = streamStates[target]?.transcript.orEmpty()
        val requestId = UUID.randomUUID().toString()
        olderHistoryRequest = requestId
        olderHistoryStartCursor = startCursor

        var success = false
        try {
            val serverCursor = _state.value?.olderCursor
            if (serverCursor != null) {
                // A server cursor asks the source to replay older history, then polls every 16 ms
                // until foldFrames clears the request, for at most 13 s.
                withTimeout(13_000) {
                    api.refreshCursorHistory(target, JSONObject(serverCursor), requestId)
                    while (olderHistoryRequest == requestId && loadHistoryPageCurrent(generation, account, target)) {
                        delay(16)
                    }
                }
            } else {
                val beforeSeq = paperOldest() ?: return false
                // Without a server cursor, the page is read only when the server reports older
                // history.
                if (_state.value?.serverHasOlder != true) return false
                val response = api.getCursorHistoryBefore(target, beforeSeq)
                currentCoroutineContext().ensureActive()
                if (!loadHistoryPageCurrent(generation, account, target) || olderHistoryRequest != requestId) return false
                // A page must be backward and carry a boolean hasMore.
                if (response.optString("direction") != "backward" || response.opt("hasMore") !is Boolean) {
                    throw IllegalStateException(L10n.codexTranscriptOlderFailed)
                }
                val frames = historyPageFrames(response, target)
                val hasMore = response.getBoolean("hasMore")
                // Every frame must lie strictly before the requested sequence, and a page that claims more must not be empty.
                if (!frames.all { it.sequence > 0L && it.sequence < beforeSeq } || (hasMore && frames.isEmpty())) {
                    throw IllegalStateException(L10n.codexTranscriptOlderFailed)
                }
                val epoch = response.stringOrNull("streamEpoch")
                val expectedEpoch = epochPolicy.current(target)
                // A page from another epoch is ignored without failure.
                if (epoch != null && expectedEpoch != null && epoch != expectedEpoch) return false
                val currentFrames = authenticatedCurrentFrames(frames, target)
                val opened = currentFrames.mapNotNull { frame ->
                    runCatching {
                        CursorProtectedEvent.open(frame.frame, keyStore, prefs.e2eProtectionRequired)
                    }.getOrNull()?.apply {
                        if (frame.sequence > 0L) put("_sequence", frame.sequence)
                    }
                }
                val oldest = frames.map { it.sequence }.minOrNull()
                // Opened frames are prepended only if the target has a live state.
                streamStates[target]?.let { protected ->
                    streamStates[target] = CursorProtectedEvent.prependOlderHistory(
                        protected,
                        opened,
                        hasMore,
                        oldest
                    )
                }
                // Persisted frames extend the local archive; bounds are refreshed only if the load
                // is still current.
                if (account != null && currentFrames.isNotEmpty()) {
                    val owner = store.historyGeneration
                    withContext(Dispatchers.IO) {
                        store.appendFrames(account, target, currentFrames, owner)
                    }
                    if (loadHistoryPageCurrent(generation, account, target)) {
                        refreshArchiveBounds(target)
                    }
                }
                publishStreams()
            }
            currentCoroutineContext().ensureActive()
            if (!loadHistoryPageCurrent(generation, account, target)) return false
            // Blocks older than the previous first live block move into an open detached window.
            moveOlderPageIntoDetached(target, oldTranscript)
            userExpanded = true
            _windowStart.value = CursorTranscriptWindowPolicy.loadOlderStart(_windowStart.value)
            refreshTranscriptWindow()
            // Example: a page that changed neither the cursor nor the oldest sequence counts as
            // failed.
            success = startCursor != (_state.value?.olderCursor to paperOldest())
            if (!success) recordOlderHistoryFailure(olderHistoryCode, null)
            return success
        } catch (error: TimeoutCancellationException) {
            if (loadHistoryPageCurrent(generation, account, target)) {
                recordOlderHistoryFailure(olderHistoryCode, null)
            }
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (loadHistoryPageCurrent(generation, account, target)) {
                recordOlderHistoryFailure(CursorOlderHistoryPolicy.failureCode(error) ?: olderHistoryCode, error)
            }
        } finally {
            // The request is cleared only if it is still this one, or nobody else started one
            // while the load is current.
            if (olderHistoryRequest == requestId || (olderHistoryRequest == null && loadHistoryPageCurrent(generation, account, target))) {
                olderHistoryRequest = null
                olderHistoryStartCursor = null
            }
        }
        return success
    }

    /** True while the stream, account and target captured by a history page load are still current. */
    internal fun loadHistoryPageCurrent(generation: Long, account: String?, target: String): Boolean =
        generation == streamGeneration && account == api.currentUserIdForStorage() && target == executionTargetId()

    /** Oldest sequence currently drawn: the detached window's, else the live stream's. */
    internal fun paperOldest(): Long? =
        _detachedWindow.value?.oldest ?: streamStates[executionTargetId()]?.oldestSequence

    /**
     * Example: floor 100 and oldest 250 means frames 100 to 249 may be stored locally.
     */
    fun canAttachOlderLocal(): Boolean {
        val floor = localFloor ?: return false
        val oldest = paperOldest() ?: return false
        return floor < oldest
    }

    /**
     * Asks for zero frames and keeps only the window's floor and generation.
     */
    internal suspend fun refreshArchiveBounds(target: String) {
        val account = api.currentUserIdForStorage() ?: return
        val generation = streamGeneration
        val window = withContext(Dispatchers.IO) { store.newestFrames(account, target, 0) }
        // The stream may have moved on while the archive was read.
        if (generation != streamGeneration || target != executionTargetId()) return
        localFloor = window.floor
        archiveGen = window.gen
    }

    /** Opens the readable stored frames; frames that fail to open are skipped. */
    internal fun openStored(list: List<CursorStoredFrame>, target: String): List<JSONObject> =
        readableCachedPrefix(list, target).mapNotNull { frame ->
            runCatching {
                CursorProtectedEvent.open(frame.frame, keyStore, prefs.e2eProtectionRequired)
            }.getOrNull()?.also { opened ->
                if (frame.sequence > 0L) opened.put("_sequence", frame.sequence)
            }
        }

    suspend fun attachOlderLocalPage(): Boolean {
        val target = executionTargetId()
        val account = api.currentUserIdForStorage() ?: return false
        val generation = streamGeneration
        val oldest = paperOldest() ?: return false
        if (!canAttachOlderLocal()) return false
        val gen = archiveGen
        val frames = withContext(Dispatchers.IO) {
            store.framesBefore(account, target, oldest, 500, gen)
        }
        if (generation != streamGeneration || target != executionTargetId()) return false
        // The drawn oldest moved during the read, so these frames may no longer fit.
        if (paperOldest() != oldest) return false
        // Nothing older stored: the floor becomes the drawn oldest, so canAttachOlderLocal turns
        // false.
        if (frames.isNullOrEmpty()) {
            // Nothing older is stored locally; the drawn oldest is the floor.
            localFloor = oldest
            refreshTranscriptWindow()
            return false
        }
        val opened = openStored(frames, target)
        // The first returned frame's sequence is passed as the new oldest.
        val beforeFrom = frames.first().sequence
        val window = _detachedWindow.value
        // With a detached window the frames extend the window; otherwise they extend the live
        // state.
        if (window != null) {
            val state = streamStates[target] ?: return false
            val session = state.session ?: return false
            val prepared = CursorSessionState(
                session = session,
                transcript = window.blocks,
                oldestSequence = window.oldest,
                blockSequences = window.sequences
            )
            val merged = CursorProtectedEvent.prependOlderHistory(prepared, opened, false, beforeFrom)
            _detachedWindow.value = window.copy(
                blocks = merged.transcript,
                oldest = merged.oldestSequence,
                sequences = merged.blockSequences
            )
        } else {
            val state = streamStates[target] ?: return false
            streamStates[target] =
                CursorProtectedEvent.prependOlderHistory(state, opened, state.serverHasOlder, beforeFrom)
        }
        publishStreams()
        refreshTranscriptWindow()
        return true
    }

    /** Moves live blocks older than [liveBefore]'s first block into the detached window. */
    internal fun moveOlderPageIntoDetached(target: String, liveBefore: List<CursorTranscriptBlock>) {
        // Requires a detached window, a live state and a previous first block.
        val window = _detachedWindow.value ?: return
        val state = streamStates[target] ?: return
        val anchorId = liveBefore.firstOrNull()?.id ?: return
        val anchor = state.transcript.indexOfFirst { it.id == anchorId }
        // When the anchor is first or missing there is nothing older to move.
        if (anchor <= 0) return
        // Example: live [a,b,c] with anchor c moves [a,b] to the window, minus ids it already has,
        // and leaves [c] live.
        val moved = state.transcript.subList(0, anchor).filter { block ->
            window.blocks.none { it.id == block.id }
        }
        val movedSequences = moved.mapNotNull { block ->
            state.blockSequences[block.id]?.let { block.id to it }
        }.toMap()
        val oldestSequence = state.oldestSequence
        streamStates[target] = state.copy(
            transcript = state.transcript.drop(anchor),
            oldestSequence = CursorProtectedEvent.firstSequenceFrom(state, anchor) ?: state.oldestSequence,
            blockSequences = state.blockSequences - movedSequences.keys
        )
        _detachedWindow.value = window.copy(
            blocks = moved + window.blocks,
            oldest = listOfNotNull(oldestSequence, window.oldest).minOrNull(),
            sequences = window.sequences + movedSequences
        )
        publishStreams()
    }

    fun attachOlderLocal() {
        // Only one local window job runs at a time.
        if (windowJob?.isActive == true) return
        windowJob = viewModelScope.launch { attachOlderLocalPage() }
    }

    fun attachNewerLocal() {
        val window = _detachedWindow.value ?: return
        if (windowJob?.isActive == true) return
        val target = executionTargetId()
        val state = streamStates[target] ?: return
        val oldestSequence = state.oldestSequence
        // The window already reaches the live stream: join instead of loading.
        if (oldestSequence == null || window.end >= oldestSequence) {
            joinDetachedWindow(target)
            return
        }
        val account = api.currentUserIdForStorage() ?: return
        val generation = streamGeneration
        val gen = archiveGen
        // Loads newer stored frames in the background; the overload checks the captured generation
        // and archive.
        windowJob = viewModelScope.launch {
            attachNewerLocal(generation, this@CursorConnectionViewModel, target, window, account, oldestSequence, gen)
        }
    }

    /** 把检视窗中底窗尚未包含的块接回 [target] 的底窗，并关闭检视窗。 */
    internal fun joinDetachedWindow(target: String) {
        val dw = _detachedWindow.value ?: return
        val state = streamStates[target] ?: return
        // Example: window [x,y,z] and live [z,w] give [x,y,z,w]; only x and y keep their window
        // sequences.
        val liveIds = state.transcript.map { it.id }.toSet()
        val olderBlocks = dw.blocks.filter { it.id !in liveIds }
        streamStates[target] = state.copy(
            transcript = olderBlocks + state.transcript,
            oldestSequence = listOfNotNull(dw.oldest, state.oldestSequence).minOrNull(),
            blockSequences = dw.sequences.filterKeys { id -> olderBlocks.any { it.id == id } } +
                state.blockSequences,
        )
        _detachedWindow.value = null
        publishStreams()
        refreshTranscriptWindow()
    }

    internal fun dropDetachedWindow() {
        windowJob?.cancel()
        _detachedWindow.value = null
    }

    /**
     * 丢弃 [keepFromId] 之前的块：有检视窗时截检视窗，否则截底窗。
     */
    fun unloadWindowHead(keepFromId: String) {
        val target = executionTargetId()
        val dw = _detachedWindow.value
        if (dw != null) {
            val drop = dw.blocks.indexOfFirst { it.id == keepFromId }
            // Missing or first block: nothing to drop.
            if (drop <= 0) return
            val newBlocks = dw.blocks.drop(drop)
            val live = streamStates[target] ?: return
            val liveCombined = CursorSessionState(
                session = live.session ?: return,
                transcript = dw.blocks,
                blockSequences = dw.sequences,
            )
            // The new oldest is the sequence of the first kept block; without one nothing changes.
            val newOldest = CursorProtectedEvent.firstSequenceFrom(liveCombined, drop) ?: return
            _detachedWindow.value = dw.copy(
                blocks = newBlocks,
                oldest = newOldest,
                sequences = dw.sequences.filterKeys { id -> newBlocks.any { it.id == id } },
            )
        } else {
            val state = streamStates[target] ?: return
            val drop = state.transcript.indexOfFirst { it.id == keepFromId }
            // dropHead with a missing id returns null and nothing changes.
            val trimmed = CursorProtectedEvent.dropHead(state, drop) ?: return
            streamStates[target] = trimmed
        }
        publishStreams()
        refreshTranscriptWindow()
    }

    /**
     * 丢弃 [fromId] 起的块；无检视窗时把底窗中其前的块拆为检视窗。
     */
    fun unloadWindowTail(fromId: String) {
        val target = executionTargetId()
        val dw = _detachedWindow.value
        if (dw != null) {
            val cut = dw.blocks.indexOfFirst { it.id == fromId }
            // Cutting at the first block would empty the window, so it is refused.
            if (cut <= 0) return
            val liveState = streamStates[target] ?: return
            val combined = CursorSessionState(
                session = liveState.session ?: return,
                transcript = dw.blocks,
                blockSequences = dw.sequences,
            )
            // The window now ends before the first dropped block's sequence.
            val sequenceAfterCut = CursorProtectedEvent.firstSequenceFrom(combined, cut) ?: return
            val kept = dw.blocks.take(cut)
            _detachedWindow.value = dw.copy(
                blocks = kept,
                end = sequenceAfterCut,
                sequences = dw.sequences.filterKeys { id -> kept.any { it.id == id } },
            )
            publishStreams()
            return
        }
        val state = streamStates[target] ?: return
        val cut = state.transcript.indexOfFirst { it.id == fromId }
        if (cut <= 0) return
        val sequenceAfterCut = CursorProtectedEvent.firstSequenceFrom(state, cut) ?: return
        val kept = state.transcript.take(cut)
        // Without a window, the blocks before the cut become the window and the live state keeps
        // from the segment start the policy picks.
        _detachedWindow.value = CursorDetachedWindow(
            blocks = kept,
            oldest = state.oldestSequence,
            end = sequenceAfterCut,
            sequences = state.blockSequences.filterKeys { id -> kept.any { it.id == id } },
        )
        val trimmed = CursorProtectedEvent.dropHead(
            state,
            CursorPaperWindowPolicy.detachedSegmentStart(state.transcript, cut),
        )
        if (trimmed != null) streamStates[target] = trimmed
        publishStreams()
        refreshTranscriptWindow()
    }

    /** 检视窗打开时按策略削减 [target] 底窗的头部块。 */
    internal fun trimDetachedLive(target: String) {
        if (_detachedWindow.value == null) return
        val state = streamStates[target] ?: return
        // The policy decides how many head blocks to drop; 0 keeps them.
        val trim = CursorPaperWindowPolicy.detachedTrim(state.transcript)
        if (trim > 0) {
            val trimmed = CursorProtectedEvent.dropHead(state, trim)
            if (trimmed != null) streamStates[target] = trimmed
        }
    }

    /** 关闭检视窗回到底窗；无检视窗时返回 false。 */
    fun reanchorToLatest(): Boolean {
        // Returns false with no window, so callers can tell nothing moved.
        if (_detachedWindow.value == null) return false
        windowJob?.cancel()
        _detachedWindow.value = null
        publishStreams()
        refreshTranscriptWindow()
        // Observers re-anchor the view on each bump.
        _reanchorEpoch.value += 1
        return true
    }

    fun isRebuildingPaper(): Boolean = rebuildingEpoch

    /**
     * Tail is dropped first, then head, so the head id is found in the shortened window.
     */
    fun shrinkWindow(keepFromId: String?, dropFromId: String?) {
        dropFromId?.let { unloadWindowTail(it) }
        keepFromId?.let { unloadWindowHead(it) }
    }

    internal fun recordOlderHistoryFailure(code: String?, error: Throwable?) {
        // The code is kept so the next load can decide whether to reanchor.
        olderHistoryCode = code
        _olderHistoryFailure.value = CursorOlderHistoryPolicy.failedText(
            code,
            connectionReducer.phase,
            CursorHistoryFailurePolicy.isPhoneOffline(error),
            L10n.isZh,
        )
    }

    /**
     * Clears the window, archive bounds and paging flags, so a new session starts from its newest
     * rows.
     */
    internal fun resetTranscriptWindow() {
        windowJob?.cancel()
        windowJob = null
        _detachedWindow.value = null
        localFloor = null
        archiveGen = null
        windowSettled = false
        windowInitialized = false
        userExpanded = false
        lastPaperSignature = null
        _paperLoading.value = false
        _windowStart.value = 0
        _hasOlder.value = false
    }

    internal fun refreshTranscriptWindow() {
        val rows = CursorTranscriptPresentation.rows(_state.value?.transcript.orEmpty(), L10n.isZh)
        // Indices of user rows, passed so the window can start at a user message.
        val all = rows.indices.filter { rows[it].kind == "user" }
        _windowStart.value = CursorTranscriptWindowPolicy.windowStart(
            rows.size,
            _windowStart.value,
            windowSettled,
            userExpanded,
            windowInitialized,
            all,
        )
        // Marked after the first computation; publishFolded's skip check depends on it.
        windowInitialized = true
        // Older history exists when rows precede the window, a server cursor exists, the server
        // reports more, or local frames remain.
        _hasOlder.value = if (CursorTranscriptWindowPolicy.hasOlder(_windowStart.value)) {
            true
        } else if (_state.value?.olderCursor != null) {
            true
        } else {
            _state.value?.serverHasOlder == true || canAttachOlderLocal()
        }
    }

    /**
     * The first refresh waits 30 s, then repeats every 30 s while the mode stays active.
     */
    internal fun startListPoll() {
        listPollJob?.cancel()
        if (CursorSidebarSyncPolicy.shouldLivePollList()) {
            listPollJob = viewModelScope.launch {
                if (!_active.value) return@launch
                delay(30_000L)
                while (_active.value) {
                    // Live polling uses ENTER, which merges; the other branch uses HEARTBEAT,
                    // which applySessionList ignores.
                    refreshOnce(CursorSidebarSyncPolicy.ListFetchReason.ENTER)
                    if (!_active.value) break
                    delay(30_000L)
                }
            }
            return
        }
        listPollJob = viewModelScope.launch {
            if (!_active.value) return@launch
            delay(30_000L)
            while (_active.value) {
                refreshOnce(CursorSidebarSyncPolicy.ListFetchReason.HEARTBEAT)
                if (!_active.value) break
                delay(30_000L)
            }
        }
    }

    internal fun applySessionList(next: List<CursorSession>, reason: CursorSidebarSyncPolicy.ListFetchReason) {
        val resolved = when (reason) {
            // User-driven fetches replace the list; ENTER merges incrementally.
            CursorSidebarSyncPolicy.ListFetchReason.PULL_TO_REFRESH,
            CursorSidebarSyncPolicy.ListFetchReason.MUTATE,
            CursorSidebarSyncPolicy.ListFetchReason.CREATE,
            -> next
            CursorSidebarSyncPolicy.ListFetchReason.ENTER ->
                CursorSidebarSyncPolicy.mergeIncremental(_sessions.value, next) { it.id }
            // Heartbeat results are neither applied nor persisted.
            CursorSidebarSyncPolicy.ListFetchReason.HEARTBEAT -> return
        }
        val continued = CursorContinuationListPolicy.merge(
            current = _sessions.value,
            next = resolved,
        )
        val before = _sessions.value.map { CursorSidebarSyncPolicy.identity(it) }
        val after = continued.map { CursorSidebarSyncPolicy.identity(it) }
        // The list is replaced when identities or any row changed, or when the shown list is
        // empty.
        if (CursorSidebarSyncPolicy.identitiesChanged(before, after) ||
            _sessions.value != continued ||
            _sessions.value.isEmpty()
        ) {
            _sessions.value = continued
        }
        persistVerifiedList()
    }

    internal fun publishConnectionPhase() {
        // Edges are computed against the previous phase before it is replaced.
        val macReachedNow = connectionReducer.phase.macReached && !_phase.value.macReached
        val wasServerReached = _phase.value.serverReached
        val nextServerReached = connectionReducer.phase.serverReached
        val nowServerReached = nextServerReached && !wasServerReached

        _phase.value = connectionReducer.phase
        _cliBlock.value = connectionReducer.cliBlock

        // The Mac becoming reachable resumes pending deliveries; the server becoming reachable
        // resumes waiting ones.
        if (macReachedNow) {
            delivery.resumePending()
        }
        if (nowServerReached) {
            delivery.resumeWaiting()
        }
        // Once the Mac becomes reachable again, revive a failed stream and refetch history if due.
        if (macReachedNow && _selected.value != null) {
            val targetId = executionTargetId()
            if (streamFailing && eventObservationJob != null && targetId.isNotEmpty()) {
                startEventObservation(targetId)
            }
            if (autoRefetchDue()) {
                viewModelScope.launch { refreshConversationHistory() }
            }
        }
        // Online means the phase allows browsing tasks.
        _online.value = connectionReducer.phase.canBrowseTasks
        _canCreateTask.value =
            connectionReducer.phase.canBrowseTasks && _capabilities.value.canCreate == true
    }

    internal fun parseInboxRequest(json: JSONObject?): CursorControlRequest? {
        json ?: return null
        // requestId wins, falling back to id; a blank id or session drops the request.
        val id = json.optString("requestId").ifBlank { json.optString("id") }
        val sessionId = json.optString("sessionId")
        if (id.isBlank() || sessionId.isBlank()) return null
        return CursorControlRequest(
            id = id,
            kind = json.optString("kind").ifBlank { "question" },
            title = json.optString("title"),
            sessionId = sessionId,
        )
    }

    internal fun autoRefetchDue(): Boolean {
        val hasTranscript = _state.value?.transcript?.isNotEmpty() == true
        return CursorHistoryHealthPolicy.shouldAutoRefetch(
            state = _historyState.value,
            hasPaintedContent = hasTranscript,
            failure = _historyFailure.value ?: CursorHistoryFailure.COMPUTER_NOT_RESPONDING,
            awaitingFirstRecord = awaitingFirstRecord,
        )
    }

    internal fun recordHistoryFailure(code: String?, error: Throwable?) {
        // Classifies from the code, the phase and whether the phone itself is offline.
        _historyFailure.value = CursorHistoryFailurePolicy.classify(
            code = code,
            phase = connectionReducer.phase,
            phoneOffline = CursorHistoryFailurePolicy.isPhoneOffline(error),
        )
    }

    internal suspend fun catchUpAfterRestore(
        restored: CompletableDeferred<Unit>,
        session: CursorSession,
    ) {
        val generation = streamGeneration
        // Waits for the cached restore, then starts only if the selection did not change
        // meanwhile.
        restored.await()
        if (generation != streamGeneration) return
        catchUpFromMacLoop(session)
    }

    internal suspend fun catchUpFromMacLoop(session: CursorSession) {
        val generation = streamGeneration
        val source = session
        // Every 8 s while active and current: refetch history if due and 8 s passed, catch up the
        // tail if needed, and check the source every 60 s.
        while (_active.value && generation == streamGeneration) {
            if (autoRefetchDue() && System.currentTimeMillis() - lastHistoryAttemptMs >= 8_000) {
                refreshConversationHistory()
            }
            if (!CursorNewSessionAdoptPolicy.isProvisional(source.id)) {
                val hasSnapshot = !streamStates[source.id]?.transcript.isNullOrEmpty()
                val phase = _state.value?.phase ?: source.phase
                val nowMs = System.currentTimeMillis()
                // No snapshot yet always reads the tail; otherwise the watch policy decides by
                // phase and last catch-up time.
                if (!hasSnapshot || CursorWatchPolicy.shouldCatchUp(phase, lastCatchUpMs, nowMs)) {
                    fetchHistoryTail(source, true)
                }
            }
            val watchedSource = sourceSession
            if (watchedSource != null &&
                System.currentTimeMillis() - lastSourceCheckMs >= 60_000
            ) {
                lastSourceCheckMs = System.currentTimeMillis()
                fetchHistoryTail(watchedSource, true)
            }
            delay(8_000)
        }
    }

    internal suspend fun stream(sessionId: String) {
        // Suspends until the observation job ends or is cancelled.
        startEventObservation(sessionId).join()
    }

    internal fun startEventObservation(sessionId: String): Job {
        // The previous observation is cancelled before the new one is stored.
        eventObservationJob?.cancel()
        return viewModelScope.launch { observeEvents(sessionId) }
            .also { eventObservationJob = it }
    }

    internal suspend fun observeEvents(sessionId: String) {
        // Captured so the loop, every collected event and every persist can tell when a newer
        // stream or a cleared store has superseded this one.
        val cacheOwner = store.historyGeneration
        val generation = streamGeneration
        val userId = api.currentUserIdForStorage() ?: return
        // Reconnect delay, doubled after each attempt up to 15 s; an applied frame resets it.
        val backoff = Ref.LongRef().apply { element = 1_000L }
        val streamSequence = Ref.LongRef()
        // Reconnects while active, current and still targeting this session.
        while (_active.value && generation == streamGeneration && executionTargetId() == sessionId) {
            streamReplayPreparing = true
            rebuildFlush?.cancel()
            try {
                // Resumes from the last folded sequence, or 0.
                streamSequence.element = streamStates[sessionId]?.lastSequence ?: 0L
                flow {
                    streamCursor(sessionId, epochPolicy.current(sessionId), api, streamSequence.element) { sequence ->
                        // Comment lines report -1 and keep the previous sequence.
                        if (sequence > 0L) streamSequence.element = sequence
                    }
                }.flowOn(Dispatchers.IO).collect(ObserveEventsCollector(generation, this, userId, sessionId, streamSequence, backoff, cacheOwner))
                // The stream ended: either history replay never completed or the server closed it.
                if (streamReplayPreparing) throw IllegalStateException("cursor_history_replay_incomplete")
                // A normal close ends the attempt without marking the stream as failing.
                throw CursorStreamClosed()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only failures of the current generation mark the stream failing; an empty
                // transcript also marks history failed.
                if (generation == streamGeneration && error !is CursorStreamClosed) {
                    streamFailing = true
                    if (streamStates[sessionId]?.transcript.isNullOrEmpty()) {
                        recordHistoryFailure(null, error)
                        _historyState.value = "failed"
                    }
                }
            }
            // Example: waits of 1, 2, 4, 8 and then 15 s each.
            delay(backoff.element)
            backoff.element = (backoff.element * 2).coerceAtMost(15_000L)
        }
    }

    internal fun rememberWritableTwin(desktopSessionId: String, acpSessionId: String) {
        // The twin map is saved for the signed-in user, or kept in memory only without one.
        writableTwins = CursorDesktopWritePolicy.rememberTwin(writableTwins, desktopSessionId, acpSessionId)
        api.currentUserIdForStorage()?.let { userId -> store.saveWritableTwins(userId, writableTwins) }
    }

    fun visibleResumeId(session: CursorSession): String =
        resumeChrome(session).displayId

    fun resumeChrome(session: CursorSession): CursorResumeChromeSnapshot =
        CursorResumeCommandPolicy.snapshot(
            sessionId = session.id,
            sessionResumeId = session.resumeId,
            twinSessionId = writableTwins[session.id],
            isDesktopAppThread = session.isDesktopAppThread,
            isLegacyAcp = session.isLegacyAcp,
            surface = session.sidebarSurface
        )

    suspend fun refreshOpenResumeIdentity() {
        val selected = _selected.value ?: return
        if (CursorNewSessionAdoptPolicy.isProvisional(selected.id)) return
        // A missing binding or a failed fetch leaves the session unchanged.
        val binding = runCatching { api.getCursorBinding(selected.id) }.getOrNull()
            ?.optJSONObject("binding") ?: return
        val canonical = binding.stringOrNull("sessionId") ?: return
        // Same id already adopted: nothing to do.
        if (canonical == selected.id && executionSession != null) return
        adoptExecution(
            paperId = selected.id,
            canonicalSessionId = canonical,
            fallbackRevision = binding.stringOrNull("capabilityRevision"),
            knownBinding = binding
        )
    }

    /**
     * The adopted execution, else the selection, else empty.
     */
    internal fun executionTargetId(): String = executionSession?.id ?: _selected.value?.id.orEmpty()

    /**
     * The execution's revision when known, else the probed capability revision.
     */
    internal fun targetRevision(): String = executionRevision ?: _capabilities.value.revision

    suspend fun send(prompt: String, attachmentUris: List<String> = emptyList()): Boolean {
        // A send always returns the view to the latest rows.
        reanchorToLatest()
        return beginSend(prompt, attachmentUris)
    }

    internal suspend fun beginSend(
        prompt: String,
        attachmentUris: List<String> = emptyList(),
        annotation: ByteArray? = null,
        storedAttachments: List<CursorPendingFile> = emptyList(),
        onReserved: () -> Unit = {},
    ): Boolean {
        loadPendingAccount()
        val account = pendingAccount ?: return false
        // Captured so a store purge during attachment staging aborts the send.
        val expectedGeneration = store.invalidations.value
        val paper = _selected.value ?: return false
        // Desktop app threads cannot take a send here.
        if (paper.isDesktopAppThread) return false
        // A send needs text, an attachment or an annotation.
        if (
            prompt.isBlank() &&
            attachmentUris.isEmpty() &&
            annotation == null &&
            storedAttachments.isEmpty()
        ) return false
        _turnWasInterrupted.value = false
        val intentId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        val provisional = CursorNewSessionAdoptPolicy.isProvisional(paper.id)
        // A provisional draft's send targets its origin or a new cursor-new id; otherwise the
        // execution target.
        val origin = if (provisional) paper.originSessionId ?: "cursor-new:$intentId" else executionTargetId()
        val sessionSourceDeviceId = (executionSession ?: paper).sourceDeviceId
        var pending = CursorPendingSend(
            intentId = intentId,
            paperId = paper.id,
            sessionId = origin,
            workspace = paper.workspace,
            text = prompt.trim(),
            model = if (provisional && !paper.isContinuation) _selectedModelId.value else null,
            capabilityRevision = targetRevision(),
            create = provisional && !paper.isContinuation,
            attachments = storedAttachments,
            sourceDeviceId = if (sessionSourceDeviceId.isBlank()) selectedSourceDeviceId else sessionSourceDeviceId,
            preparingAttachments = attachmentUris.isNotEmpty() || annotation != null,
        )
        var stagedAttachments = storedAttachments
        // Each staged file is recorded at once; an account change throws so nothing lands in the
        // wrong account.
        fun recordAttachment(added: CursorPendingFile) {
            stagedAttachments = stagedAttachments + added
            if (
                api.currentUserIdForStorage() != account ||
                store.invalidations.value != expectedGeneration
            ) error("Cursor account changed")
            pending = pending.copy(attachments = stagedAttachments)
            updatePending(pending)
        }
        try {
            // Reserved before any attachment work, so the row shows immediately.
            pending = store.reservePending(account, pending)
            pendingSends = store.loadPending(account)
            onReserved()
            publishStreams()
            for (raw in attachmentUris.distinct()) recordAttachment(savePendingAttachment(this, raw))
            val jpeg = annotation
            if (jpeg != null) {
                // Annotations above 26,214,400 bytes, the same 25 MiB as MAX_ATTACHMENT_BYTES, are
                // refused.
                if (jpeg.size > 26_214_400) {
                    throw IllegalArgumentException("Cursor annotation exceeds 25 MB")
                }
                recordAttachment(
                    withContext(Dispatchers.IO) {
                        store.saveAttachment(DisplayImageCompress.displayJpeg(jpeg), "cursor-annotation.jpg", "image/jpeg")
                    }
                )
            }
            if (api.currentUserIdForStorage() != account) return false
            store.updatePending(account, intentId) { current ->
                current.copy(preparingAttachments = false)
            }
            pending = store.loadPending(account).first { it.intentId == intentId }
            // A send waiting for a binding is handed to the draft path rather than dispatched.
            if (pending.waitingForBinding) {
                delivery.resumeReadyDraft(pending.paperId)
                return true
            }
            val currentPaper = _selected.value ?: paper
            // An unsendable session marks the send with a precheck code; the waiting time is
            // stamped only when the server is unreachable.
            if (!canSend(currentPaper)) {
                val precheck = CursorOfflineSplit.precheckCode(_phase.value.serverReached, _phase.value.macReached)
                updatePending(
                    pending.copy(
                        localFailure = precheck,
                        waitingSince = if (!_phase.value.serverReached) System.currentTimeMillis() else null,
                    )
                )
                return true
            }
            // Dispatch runs in the background; true means the send is queued.
            viewModelScope.launch { dispatchPending(pending.intentId) }
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            _error.value = error.message
            // The failure is written to the send only if the same account and store generation
            // still hold.
            if (
                api.currentUserIdForStorage() == account &&
                store.invalidations.value == expectedGeneration
            ) {
                runCatching { updatePending(pending.copy(localFailure = error.message ?: L10n.cursorNotSent)) }
            }
            return false
        }
    }

    internal fun persistPending() {
        val token = pendingAccount ?: error("Cursor account is unavailable")
        // Writing under another account throws instead.
        check(api.currentUserIdForStorage() == token) { "Cursor account changed" }
        store.savePending(token, pendingSends)
    }

    internal fun updatePending(pending: CursorPendingSend) {
        val token = pendingAccount ?: return
        check(api.currentUserIdForStorage() == token) { "Cursor account changed" }
        // Replaces the stored send with this one and reloads the list.
        store.updatePending(token, pending.intentId, pending) { pending }
        pendingSends = store.loadPending(token)
        publishStreams()
    }

    internal suspend fun dispatchPending(intentId: String, retry: Boolean = false) {
        inFlight.incrementAndGet()
        _sending.value = true
        // Example: two dispatches running, one finishes: 2 becomes 1, so sending stays true.
        try { delivery.submit(intentId, retry) }
        finally { _sending.value = inFlight.decrementAndGet() > 0 }
    }

    internal fun reconcileLater(intentId: String) { delivery.reconcile(intentId) }

    internal suspend fun drainFollowUps() {
        val selected = _selected.value ?: return
        val targetId = executionSession?.id ?: return
        // Drains sends that waited for the adopted execution, using the current revision.
        delivery.drainWaiting(selected.id, targetId, targetRevision())
    }

    // ── Attachments ──────────────────────────────────────────────────────────

    suspend fun sendAnnotation(bytes: ByteArray): Boolean =
        beginSend("", annotation = bytes)

    // ── Control requests ─────────────────────────────────────────────────────

    internal fun controlOwner(session: CursorSession): ControlOwner? = accounts.state.value.account
        .takeIf { it.userId != null }
        ?.let { ControlOwner(it, streamGeneration, session.id, targetRevision()) }

    /**
     * Holds only for the same account, generation and execution or selected session.
     */
    internal fun ownsControl(owner: ControlOwner): Boolean =
        accounts.state.value.account == owner.account &&
            streamGeneration == owner.generation &&
            (executionSession ?: _selected.value)?.id == owner.sessionId

    fun respond(request: CursorControlRequest, result: Any) {
        val session = executionSession ?: _selected.value ?: return
        // Desktop threads and sessions without inline requests cannot answer here.
        if (session.isDesktopAppThread || !session.supportsInlineRequests) {
            _error.value = if (L10n.isZh())
                "当前能力暂不支持在手机处理此请求。"
            else
                "This request cannot currently be handled on the phone."
            return
        }
        // Requests for other sessions, or already being confirmed, are ignored.
        if (request.sessionId != session.id || request.id in _confirmingIds.value) return
        val owner = controlOwner(session) ?: return
        _confirmingIds.value += request.id
        _error.value = null
        viewModelScope.launch {
            try {
                if (!ownsControl(owner)) return@launch
                api.respondCursorRequest(owner.sessionId, request.id, owner.revision, result, owner.account)
            }
            catch (e: CancellationException) {
                throw e
            }
            catch (e: Exception) {
                if (ownsControl(owner)) {
                    // On failure the confirmation is withdrawn and the error shown, only if
                    // control is still held.
                    _confirmingIds.value -= request.id
                    _error.value = e.message
                }
            }
        }
    }

    // ── Quick actions ─────────────────────────────────────────────────────────

    fun continueTurn() {
        // Sends the policy's continue prompt as a normal send.
        _turnWasInterrupted.value = false; viewModelScope.launch { send(AgentComposerActionPolicy.continuePrompt(L10n.isZh())) }
    }

    fun cancel() {
        val session = executionSession ?: _selected.value ?: return
        val owner = controlOwner(session) ?: return
        val userId = api.currentUserIdForStorage() ?: return
        // Runs only where cancel is supported and no stop is already pending.
        if (session.isDesktopAppThread || !session.supportsCancel) return
        if (_stopRequestedTarget.value == session.id) return
        _turnWasInterrupted.value = false
        val requestId = UUID.randomUUID().toString().lowercase()
        // The stop record stores the sequence and epoch at request time, so foldFrames can settle
        // it on a later delivery frame.
        store.saveStop(
            userId,
            session.id,
            JSONObject()
                .put("requestId", requestId)
                .put("afterSequence", streamStates[session.id]?.lastSequence ?: 0L)
                .put("streamEpoch", epochPolicy.current(session.id))
        )
        _stopRequestedTarget.value = session.id
        deliver(owner) { api.cancelCursorSession(owner.sessionId, requestId, owner.account) }
    }

    fun checkStop() {
        val selected = executionSession ?: _selected.value ?: return
        // Re-reads the tail so a settled stop shows up.
        viewModelScope.launch { fetchHistoryTail(selected, true) }
    }

    fun setConfig(id: String, value: Any) {
        val session = executionSession ?: _selected.value ?: return
        // Only sessions that support runtime configuration accept config changes.
        if (!session.supportsRuntimeConfiguration) return
        val owner = controlOwner(session) ?: return
        deliver(owner) {
            api.setCursorConfig(owner.sessionId, owner.revision, id, value, owner.account)
            // The list carries the session's mode and model, so it is read again to show the change.
            forceRefreshAndWait()
        }
    }

    fun requestReview() {
        val session = executionSession ?: _selected.value ?: return
        if (!session.supportsReview) {
            // The other branch is chosen when L10n.isZh() is true.
            _error.value = if (L10n.isZh()) "请在 Cursor 中查看代码变更。" else "Review code changes in Cursor."
            return
        }
        val owner = controlOwner(session) ?: return
        deliver(owner) { api.requestCursorScm(owner.sessionId, "review", account = owner.account) }
    }

    fun mergeReview(review: CursorReview) {
        val session = executionSession ?: _selected.value ?: return
        if (!session.supportsReview || _mergingReview.value) return
        val owner = controlOwner(session) ?: return
        // A merge needs a pull request number, an expected head and a confirmation token.
        val number = review.pullRequestNumber ?: return
        val head = review.expectedHeadSha ?: return
        val token = review.confirmationToken ?: return
        val operation = UUID.randomUUID()
        mergeOwner = operation
        _mergingReview.value = true
        deliver(owner, onFinished = {
            if (mergeOwner == operation) {
                mergeOwner = null
                _mergingReview.value = false
            }
        }) {
            api.mergeCursorReview(
                owner.sessionId,
                JSONObject()
                    .put("number", number)
                    .put("expectedHeadSha", head)
                    .put("confirmationToken", token),
                owner.account
            )
            // After merging, a fresh review is requested while control is held.
            if (ownsControl(owner))
                api.requestCursorScm(owner.sessionId, "review", account = owner.account)
        }
    }

    /**
     * Runs a control mutation for the given owner. Nothing runs, and failures
     * are not shown, once the owner no longer holds control; [onFinished]
     * always runs at the end.
     */
    internal fun deliver(
        owner: ControlOwner,
        onFinished: () -> Unit = {},
        block: suspend () -> Unit
    ) {
        viewModelScope.launch {
            try {
                if (!ownsControl(owner)) return@launch
                _error.value = null
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                // Errors show for a few seconds, only while control is held.
                if (ownsControl(owner))
                    showTransientError(error.message ?: "Delivery unconfirmed")
            } finally {
                onFinished()
            }
        }
    }

    fun dismissError() {
        _error.value = null
    }

    fun acknowledgeContinuationDisclosure() {
        store.acknowledgeContinuation()
        _continuationAcknowledged.value = true
    }

    internal fun failedSendForRow(id: String): CursorPendingSend? {
        val session = _selected.value ?: return null
        return CursorPendingOverlayPolicy.pendingForRow(
            id,
            _state.value?.transcript.orEmpty(),
            pendingSends,
            session.id
        )
    }

    fun retryFailed(id: String) {
        val failedSend = failedSendForRow(id) ?: return
        // REPLAY re-dispatches the same intent, RESEND_AS_NEW queues a copy, NONE does nothing.
        when (failedSend.retryMode) {
            CursorSendDeliveryPolicy.Retry.REPLAY -> {
                if (!retryingIntents.add(failedSend.intentId)) return
                publishStreams()
                viewModelScope.launch {
                    try {
                        dispatchPending(failedSend.intentId, retry = true)
                    } finally {
                        retryingIntents.remove(failedSend.intentId)
                        publishStreams()
                    }
                }
            }
            CursorSendDeliveryPolicy.Retry.RESEND_AS_NEW -> resendAsNew(failedSend)
            CursorSendDeliveryPolicy.Retry.NONE -> Unit
        }
    }

    internal fun resendAsNew(failed: CursorPendingSend) {
        // Only for the selected session and once per intent.
        if (_selected.value?.id != failed.paperId || !resending.add(failed.intentId)) return
        viewModelScope.launch {
            try {
                beginSend(failed.text, storedAttachments = failed.attachments) {
                    // The failed row is retired once its content has been queued again as a new send.
                    updatePending(failed.copy(hidden = true))
                }
            } finally {
                resending.remove(failed.intentId)
            }
        }
    }

    fun checkDelivery(id: String) {
        // Rows are matched by localId here, not intentId.
        val send = pendingSends.firstOrNull { it.localId == id } ?: return
        reconcileLater(send.intentId)
    }

    fun discardFailed(id: String) {
        val send = failedSendForRow(id) ?: return
        // The policy decides whether the send may be discarded.
        if (!CursorRetryPolicy.canDiscard(send)) return
        updatePending(send.copy(hidden = true))
        // Hand the discarded content back to the composer so it can be edited and sent again.
        if (send.text.isNotBlank() || send.attachments.isNotEmpty()) {
            _composerRestore.value = CursorComposerRestore(
                send.paperId,
                send.text,
                send.intentId,
                send.attachments.map { CursorComposerRestore.attachmentToken(it) },
            )
        }
        // A stale capability revision triggers a revision refresh.
        if (send.failureReason?.contains("cursor_capability_revision_stale") == true) {
            viewModelScope.launch { refreshExecutionRevision() }
        }
    }

    internal fun consumeComposerRestore(restore: CursorComposerRestore) {
        // Clears only the restore that was consumed.
        if (_composerRestore.value == restore) _composerRestore.value = null
    }

    internal suspend fun refreshExecutionRevision() {
        val targetId = executionTargetId()
            .takeUnless { it.isBlank() || CursorNewSessionAdoptPolicy.isProvisional(it) }
        // No real target: the revision is cleared and a probe refreshes the capability revision.
        if (targetId == null) {
            executionRevision = null
            probeNow()
            return
        }
        val generation = streamGeneration
        val response = runCatching { api.getCursorSession(targetId) }.getOrNull() ?: return
        val session = response.optJSONObject("session") ?: return
        // Drop the result if the stream or the execution target changed while it was loading.
        if (generation != streamGeneration || targetId != executionTargetId()) return
        // A missing revision keeps the current one.
        session.stringOrNull("capabilityRevision")?.let { executionRevision = it }
    }

    internal fun showTransientError(text: String) {
        _error.value = text
        viewModelScope.launch {
            delay(6_000L)
            // Cleared only if no newer error replaced it.
            if (_error.value == text) _error.value = null
        }
    }

    internal suspend fun decodeSessions(arr: JSONObject, requireComplete: Boolean = false) =
        decodeCursorSessionSnapshot(arr, keyStore, prefs, api, requireComplete)

    fun canSend(session: CursorSession): Boolean {
        // Sending requires the pending sends to belong to the signed-in account.
        if (api.currentUserIdForStorage() != pendingAccount) return false
        if (_cliBlock.value != null) return false
        // For the selected session, the adopted execution's sendability is used.
        val e = executionSession?.takeIf { _selected.value?.id == session.id } ?: session
        return CursorComposerSendPolicy.sessionSendable(
            CursorConnectionLightPolicy.composerAcceptsInput(_phase.value),
            CursorNewSessionAdoptPolicy.isProvisional(session.id),
            session.isContinuation,
            session.capabilityRevision.isNotBlank(),
            _canCreateTask.value,
            session.isDesktop,
            e.canSend,
        )
    }

    override fun onCleared() {
        // Removes the process observer, which would otherwise keep this ViewModel alive.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(appLifecycleObserver)
        super.onCleared()
    }
}
