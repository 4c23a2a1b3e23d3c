/*
 * Drives the agent chat screen. It holds the selected computer's session list, the open session
 * and its transcript rows as state flows, and fills the rows from three sources in turn: a cached
 * transcript painted first, paged history fetched from the server, and live events from a
 * long-poll watch that falls back to timed polling. Each asynchronous result captures the account,
 * the history generation and the request scope when it starts. It is dropped if any of these moved
 * on, so changing account, computer or session makes all work in flight stale. Sends go through a
 * queue that calls back through a port. The paper can detach an older window for scrolling back,
 * and attachment media loads lazily by ref.
 */
package com.belmevo.app.ui.grok

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.GrokTranscriptCache
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.chat.RefreshState
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import com.belmevo.app.util.AgentSendRetryTicker
import kotlin.Pair
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import androidx.lifecycle.LifecycleObserver
import kotlinx.coroutines.async
import com.belmevo.app.ui.cc.AgentConnectLifecyclePolicy
import com.belmevo.app.ui.components.AgentBridgeChainPolicy
import kotlinx.coroutines.delay
import com.belmevo.app.ui.cursor.CursorUsagePolicy
import com.belmevo.app.data.remote.QuanemexCloudAPI.GrokEvent
import com.belmevo.app.data.remote.QuanemexCloudAPI.GrokSession
import com.belmevo.app.ui.cc.AgentConnectSurface
import com.belmevo.app.util.L10n
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlinx.coroutines.isActive
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.ui.chat.PendingAttachment
import com.belmevo.app.util.DisplayImageCompress
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import com.belmevo.app.service.PushReadEvidence
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlin.random.Random

/**
 * Each private MutableStateFlow is exposed through a read-only StateFlow of the same name without
 * the underscore. The plain vars are read and written from coroutines in viewModelScope, which
 * runs on the main dispatcher. Every launch below captures the generation, account or scope it
 * started under, and checks it again before writing results back.
 */
@HiltViewModel
class GrokChatViewModel @Inject constructor(
    internal val api: QuanemexCloudAPI,
    internal val auth: SupabaseAuth,
    internal val agentDisplayMode: AgentDisplayMode,
    internal val e2eKeys: E2EKeyStore,
    internal val e2eCodec: E2ECodec,
    internal val prefs: PreferencesManager,
    @ApplicationContext internal val appContext: Context,
) : ViewModel() {
    /**
     * Request scope the media loader is currently working for, or null after cancelHistoryMedia.
     * ownsMedia compares it with requestScope and the current account. currentMediaLoader cancels
     * the loader and takes ownership again whenever they differ.
     */
    internal var mediaOwner: GrokHistoryRequestScope? = null
    /**
     * Set by pauseHistoryRecovery when the process stops, and cleared only by
     * resumeHistoryRecovery. While it is true, startWatching returns early, scheduleRecovery
     * schedules nothing and the history-fetch gates in the watch policy are given a paused flag.
     */
    internal var recoveryPaused = false
    val workSelection: StateFlow<AgentWorkDeviceStore.Selection> = api.workDevices.state
    /**
     * Session list of the selected computer. hydrateFromCache seeds it from disk, refreshNow
     * replaces it when the restore policy accepts the network answer, and resetForComputer empties
     * it. The combine in init reacts to each change so an open request can wait for its session.
     */
    internal val _sessions = MutableStateFlow<List<QuanemexCloudAPI.GrokSession>>(emptyList())
    val sessions: StateFlow<List<QuanemexCloudAPI.GrokSession>> = _sessions.asStateFlow()
    /**
     * Open session, or a draft whose key is "new", or null when nothing is open. Most async paths
     * compare its key with the key they captured, directly or through isCurrentObservation, before
     * applying results.
     */
    internal val _open = MutableStateFlow<QuanemexCloudAPI.GrokSession?>(null)
    val open: StateFlow<QuanemexCloudAPI.GrokSession?> = _open.asStateFlow()
    /**
     * Live transcript rows. The first row sits at absolute history index committedStart, so every
     * change that drops or prepends rows must move committedStart by the same count. persistCache
     * writes these rows, together with committedStart, to the transcript cache.
     */
    internal val _blocks = MutableStateFlow<List<GrokBlock>>(emptyList())
    val blocks: StateFlow<List<GrokBlock>> = _blocks.asStateFlow()
    /**
     * Gate flags taken from the last session-list answer. adoptProbeAccount and selectComputer
     * force them to false, and so does noteRpc when the policy decides the cloud is offline.
     */
    internal val _online = MutableStateFlow(false)
    val online: StateFlow<Boolean> = _online.asStateFlow()
    /**
     * Tri-state flag. Null means no cloud answer has been seen yet for the current account and
     * computer. refreshNow only falls back to offline on a failed fetch while it is still null, so
     * one failed poll does not close a gate that an earlier answer opened.
     */
    internal val _lastCloudOnline = MutableStateFlow<Boolean?>(null)
    val lastCloudOnline: StateFlow<Boolean?> = _lastCloudOnline.asStateFlow()
    internal val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()
    /**
     * True only when history failed while no rows are visible; applyHistoryFailure derives it. A
     * failure with rows already on screen sets _catchUpFailed below instead.
     */
    internal val _historyFailed = MutableStateFlow(false)
    val historyFailed: StateFlow<Boolean> = _historyFailed.asStateFlow()
    internal val _catchUpFailed = MutableStateFlow(false)
    val catchUpFailed: StateFlow<Boolean> = _catchUpFailed.asStateFlow()
    internal val _createFailed = MutableStateFlow(false)
    val createFailed: StateFlow<Boolean> = _createFailed.asStateFlow()
    internal val _sendFailureNotice = MutableStateFlow<String?>(null)
    val sendFailureNotice: StateFlow<String?> = _sendFailureNotice.asStateFlow()
    /**
     * Set by loadEarlier when an older page fails to fetch, is not continuous with the paper, or
     * adds nothing. Cleared when a retry starts or an older page is installed.
     */
    internal val _olderPageFailed = MutableStateFlow(false)
    val olderPageFailed: StateFlow<Boolean> = _olderPageFailed.asStateFlow()
    /**
     * Set by startFirstScreenTimer when the paper is still empty eight seconds after a session was
     * opened. publishCanvas clears it as soon as any row is visible.
     */
    internal val _firstScreenExplain = MutableStateFlow(false)
    val firstScreenExplain: StateFlow<Boolean> = _firstScreenExplain.asStateFlow()
    internal val _lastHistoryFailureCode = MutableStateFlow<String?>(null)
    val lastHistoryFailureCode: StateFlow<String?> = _lastHistoryFailureCode.asStateFlow()
    /**
     * Usually derived from historyState and the rows by publishCanvas. openDraft and
     * restoreCachedPaper set READY directly, and resetForComputer sets IDLE.
     */
    internal val _transcriptPhase = MutableStateFlow(GrokTranscriptPhase.IDLE)
    val transcriptPhase: StateFlow<GrokTranscriptPhase> = _transcriptPhase.asStateFlow()
    internal val _refreshState = MutableStateFlow(RefreshState.IDLE)
    val refreshState: StateFlow<RefreshState> = _refreshState.asStateFlow()
    internal val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()
    /**
     * Only replaced through updateTurnLifecycle, which also bumps activityRevision and copies its
     * working flag, label and start time into the three flows further down.
     */
    internal var turnLifecycle = GrokTurnLifecycleState()
    /**
     * The last control_request event, which the permission card renders. answerPending reads its
     * promptId, and a control_resolved event clears it only when the promptId matches and the
     * event reports ok.
     */
    internal val _pending = MutableStateFlow<QuanemexCloudAPI.GrokEvent?>(null)
    val pending: StateFlow<QuanemexCloudAPI.GrokEvent?> = _pending.asStateFlow()
    /**
     * True from the moment answerPending sends an answer until the prompt resolves or the answer
     * is refused, so a second tap cannot send another answer for the same prompt.
     */
    internal val _confirming = MutableStateFlow(false)
    val confirming: StateFlow<Boolean> = _confirming.asStateFlow()
    /**
     * Recomputed by refreshOlderSlot from paperStart, the verification state and _loadingOlder
     * each time the window or the history state changes.
     */
    internal val _hasOlder = MutableStateFlow(false)
    val hasOlder: StateFlow<Boolean> = _hasOlder.asStateFlow()
    internal val _pinEpoch = MutableStateFlow(0)
    val pinEpoch: StateFlow<Int> = _pinEpoch.asStateFlow()
    // Events received while catch-up fetches the committed gap.
    internal val heldCatchUpEvents = GrokHistoryLiveGate<QuanemexCloudAPI.GrokEvent>()
    internal val _loadingOlder = MutableStateFlow(false)
    val loadingOlder: StateFlow<Boolean> = _loadingOlder.asStateFlow()
    /**
     * Mirrors of turnLifecycle, written together by updateTurnLifecycle so the three values never
     * describe different turns.
     */
    internal val _isWorking = MutableStateFlow(false)
    val isWorking: StateFlow<Boolean> = _isWorking.asStateFlow()
    internal val _workPhase = MutableStateFlow<String?>(null)
    val workPhase: StateFlow<String?> = _workPhase.asStateFlow()
    internal val _workingSince = MutableStateFlow<Long?>(null)
    val workingSince: StateFlow<Long?> = _workingSince.asStateFlow()
    // Remaining Grok plan credits; null until reported.
    internal val _usageRemaining = MutableStateFlow<Int?>(null)
    val usageRemaining: StateFlow<Int?> = _usageRemaining.asStateFlow()
    internal val _usageWindow = MutableStateFlow<GrokComposerStatusPolicy.UsageWindow?>(null)
    val usageWindow: StateFlow<GrokComposerStatusPolicy.UsageWindow?> = _usageWindow.asStateFlow()
    /**
     * The whole usage window from the last successful usage fetch. The remaining percentage and
     * the window id are copied out of it into the two flows above.
     */
    internal val _usageSnapshot = MutableStateFlow<GrokComposerStatusPolicy.OfficialWindow?>(null)
    val usageSnapshot: StateFlow<GrokComposerStatusPolicy.OfficialWindow?> = _usageSnapshot.asStateFlow()
    // Draft settings for the next new session, restored from the new-session prefs below.
    internal val _draftPermissionMode = MutableStateFlow("")
    val draftPermissionMode: StateFlow<String> = _draftPermissionMode.asStateFlow()
    internal val _draftEffort = MutableStateFlow("")
    val draftEffort: StateFlow<String> = _draftEffort.asStateFlow()
    internal val _draftModel = MutableStateFlow<String?>(null)
    val draftModel: StateFlow<String?> = _draftModel.asStateFlow()
    /**
     * Seeded from the display mode at construction. startWatching does nothing while this is
     * false, and the process-start observer only resumes recovery when it is true.
     */
    val active = MutableStateFlow(agentDisplayMode.mode.value == "grokbuild")
    /**
     * Set after the first session-list answer for the current computer, whether it succeeded or
     * failed. selectComputer resets it, and connectSurface uses it to leave the initial loading
     * surface.
     */
    internal val _firstLoadDone = MutableStateFlow(false)
    val firstLoadDone: StateFlow<Boolean> = _firstLoadDone.asStateFlow()
    /**
     * Whether the server was reached recently. recordServerReachability sets it, and a true value
     * falls back to false after one minute unless a newer mark replaces it.
     */
    internal val _probeReached = MutableStateFlow(false)
    val probeReached: StateFlow<Boolean> = _probeReached.asStateFlow()
    /**
     * Account the probe flags above belong to. adoptProbeAccount compares it with the current
     * account and resets those flags when they differ.
     */
    internal var probeAccountId = accountId()
    /**
     * Loaded from prefs on the first refreshNow and written back once by markBound. Nothing in
     * this class sets it back to false.
     */
    internal val _everBound = MutableStateFlow(false)
    val everBound: StateFlow<Boolean> = _everBound.asStateFlow()
    /**
     * Null means no computer is selected. In that case refreshNow returns false without fetching,
     * hydrateFromCache and restoreLast do nothing, and the draft carries no source device.
     */
    internal var selectedComputerId = api.workDevices.state.value.computerId
    /**
     * Older window shown in place of the live rows while the user scrolls back. When it is
     * non-null, paperStart, paperSnapshot, paperMedia and the unload methods work on it instead of
     * _blocks.
     */
    internal val _detachedWindow = MutableStateFlow<GrokDetachedWindow?>(null)
    internal val detachedWindow: StateFlow<GrokDetachedWindow?> = _detachedWindow.asStateFlow()
    /**
     * Sync state of the open session's history. historyVerified derives from it, and
     * publishCanvas, refreshOlderSlot and the recovery policy all read it.
     */
    internal var historyState: GrokHistorySyncState = GrokHistorySyncState.Unknown
    /**
     * Incremented each time reanchorToLatest drops a detached window, so observers can scroll back
     * to the live tail.
     */
    internal val _reanchorEpoch = MutableStateFlow(0)
    val reanchorEpoch: StateFlow<Int> = _reanchorEpoch.asStateFlow()
    // Account/computer scope captured for each history request
    internal var requestScope = GrokHistoryRequestScope("", "", "", 0)
    /**
     * Idle, Loading(before) or Failed(before), where before is the paper start the older-page
     * request was made for.
     */
    internal var olderPageState: GrokOlderPageState = GrokOlderPageState.Idle
    /**
     * Retryable and corrupt flags of the last history failure. recoveryAllowed passes them to the
     * recovery policy. resetRecoveryBudget and each successful page reset them to true and false.
     */
    internal var lastFailureRetryable = true
    /**
     * Callbacks route the loader's results back into the paper. fetch reads requestScope.sessionId
     * at call time and sends a new request id each time. onLoading marks the refs pending, onItem
     * patches one result in, and onFailed marks a ref unavailable with its reason. onUnsupported
     * switches historyMediaCapable off, so requestHistoryMedia stops issuing requests until a page
     * reports the capability again.
     */
    internal val mediaLoader = GrokHistoryMediaLoader(
        parent = viewModelScope,
        fetch = { refs, epoch -> api.grokHistoryMedia(requestScope.sessionId, UUID.randomUUID().toString(), epoch, refs) },
        paperItem = ::paperMedia,
        onLoading = { refs -> patchMedia(refs, "pending", null, null) },
        onItem = ::applyMediaItem,
        onFailed = { ref, reason, retryable -> patchMedia(listOf(ref), "unavailable", reason, null, retryable) },
        onUnsupported = { historyMediaCapable = false },
    )
    /**
     * Account whose paper (rows and cache) is currently shown. persistCache, sendOwner and
     * ownsOpenPaper require it to equal the signed-in account, and adoptPaperAccount switches it.
     */
    internal var paperAccountId: String = accountId()
    internal val sendPort: GrokSendPort = GrokChatViewModelSendPort(this)
    /**
     * The onWaiting lambda refers to networkRetryTicker, which is declared on the next property. A
     * lambda body is only evaluated when it runs, so the forward reference is resolved once
     * construction has finished.
     */
    internal val sendQueue: GrokSendQueue = GrokSendQueue(viewModelScope, sendPort, onWaiting = { networkRetryTicker.kick() })
    /**
     * Ticks only while the queue reports waiting work. Each retry hops to the main dispatcher
     * because the queue and the rows are main-thread state.
     */
    internal val networkRetryTicker: AgentSendRetryTicker = AgentSendRetryTicker(
        viewModelScope,
        hasWaitingWork = { sendQueue.hasWaiting() },
        retry = { viewModelScope.launch(Dispatchers.Main) { resumeWaitingOnRetryTick() } },
    )
    internal val newSessionPrefs = GrokNewSessionPrefs(appContext)
    /**
     * Observes the whole process rather than one screen. Going to the background pauses recovery
     * and stops polling. Coming back resumes queued sends, and resumes recovery only if the screen
     * is active and recovery was actually paused.
     */
    internal val recoveryLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStop(owner: LifecycleOwner) {
            pauseHistoryRecovery()
        }
        override fun onStart(owner: LifecycleOwner) {
            sendQueue.resumeWaiting()
            if (active.value && recoveryPaused) resumeHistoryRecovery()
        }
    }
    /**
     * ConnectivityManager calls onAvailable on its own thread, so the resume work is moved to the
     * main dispatcher before it touches any state.
     */
    internal val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            viewModelScope.launch(Dispatchers.Main) { resumeWaitingOnAvailable() }
        }
    }
    /**
     * Maps a session key to the mode and the time of the last successful switch.
     * composerPermission passes the entry and the current time to the policy, which decides
     * whether the switch still overrides the session's reported mode.
     */
    internal val _switchedPermission = MutableStateFlow<Map<String, Pair<String, Long>>>(emptyMap())
    val switchedPermission: StateFlow<Map<String, Pair<String, Long>>> = _switchedPermission.asStateFlow()
    /**
     * Key of the session whose permission switch is in flight, or null. setPermissionMode starts
     * no new switch while it is set.
     */
    internal val _permissionSwitching = MutableStateFlow<String?>(null)
    val permissionSwitching: StateFlow<String?> = _permissionSwitching.asStateFlow()
    internal val _permissionNotice = MutableStateFlow<String?>(null)
    val permissionNotice: StateFlow<String?> = _permissionNotice.asStateFlow()
    /**
     * Created with no replay, so a draft restore emitted while no collector is subscribed is not
     * kept.
     */
    internal val _draftRestores = MutableSharedFlow<GrokDraftRestore>()
    val draftRestores: SharedFlow<GrokDraftRestore> = _draftRestores.asSharedFlow()
    /**
     * Time of the last usage fetch attempt. It is written before the network call, so a failed
     * fetch still counts against the throttle. resetForComputer sets it back to 0.
     */
    internal var lastUsageFetchMs = 0L
    /**
     * Bumped by every updateTurnLifecycle call. refreshNow and cancelTurn compare a value taken
     * before a suspending call with the value afterwards, and skip their update if live activity
     * arrived in between.
     */
    internal var activityRevision = 0
    internal var degradeJob: Job? = null
    internal var serverReachExpiry: Job? = null
    /**
     * Main staleness counter. openSession, bindScope, stopObserving, stopPolling(clearActivity)
     * and resetForComputer bump it, and isCurrentObservation and the finally block of loadHistory
     * compare against it.
     */
    internal var historyGeneration = 0
    /**
     * Highest live event seq applied for the open session. The watch and pull resume from
     * GrokWatchPolicy.liveAfter(after), and events at or below it are dropped as backlog.
     */
    internal var after = 0
    /**
     * Lowest absolute index known to be in the local transcript cache for this paper, or null. It
     * only moves down when pages are saved, and localOlderPage raises it to the paper start when
     * the cache turns out to be empty there.
     */
    internal var archiveStart: Int? = null
    internal var catchUpJob: Job? = null
    /**
     * Absolute history index of the first row in _blocks. apply, trimDetachedTail, mergeDetached
     * and the unload methods keep it in step with the rows.
     */
    internal var committedStart = 0
    internal var firstScreenJob: Job? = null
    /**
     * Set once an older page has been prepended. After that, applyHistoryPage only pins to the
     * latest page on a header refresh, so a background reload does not jump the reader away from
     * the older rows.
     */
    internal var hasLoadedOlderPage = false
    /**
     * Claim that lets only one history fetch run at a time. The caller that sets it releases it in
     * loadHistory's finally, and only if its scope and generation are still current. Otherwise
     * stopPolling, stopObserving or resetForComputer clear it directly.
     */
    internal var historyInFlight = false
    internal var historyMediaCapable = false
    internal var lastCatchUpMs: Long? = null
    internal var lastFailureCorrupt = false
    /**
     * Turns of the last accepted server page. forceRefresh checks that they appear on the paper
     * before it reports success.
     */
    internal var lastMacTail: List<GrokCachedTurn>? = null
    /**
     * Key of the last cache write. An identical save only touches the cache entry. Every path that
     * drops or moves rows sets it to null, so the next persistCache writes again.
     */
    internal var lastPaperSave: GrokPaperSaveKey? = null
    /**
     * Seq cursor for the "__sessions__" list stream and for device tool calls arriving on it. It
     * only moves forward.
     */
    internal var listAfter = 0
    internal var listWatchJob: Job? = null
    /**
     * Set when live media needs a canonical history read while another read holds the claim.
     * loadHistory's finally starts the deferred catch-up read.
     */
    internal var liveMediaReadQueued = false
    internal var observationAccountId: String? = null
    /**
     * Bumped by each refreshNow and by account or computer changes. A session-list answer whose
     * captured value no longer matches is discarded.
     */
    internal var probeGeneration = 0L
    /**
     * Attempts, start time and fingerprint of the current auto-recovery chain. resetRecoveryBudget
     * restarts all three.
     */
    internal var recoveryAttempts = 0
    internal var recoveryFingerprint: String? = null
    internal var recoveryJob: Job? = null
    internal var recoveryStartedAtMs: Long? = null
    internal var restoredCachedPaper = false
    internal var sessionWatchJob: Job? = null
    internal var sourceCursorCapable = false
    /**
     * Source cursor of the server history. It is sent as expectedSourceEpoch when the source is
     * cursor-capable, and cleared on source_changed or when a different session or a draft is
     * opened.
     */
    internal var sourceEpoch: String? = null
    internal var sourceRevision: Int? = null
    // Catch-up batch staged for a request scope until it can be applied
    internal var stagedCatchUp: Pair<GrokHistoryRequestScope, GrokHistoryCatchUpBatch>? = null
    /**
     * Bumped by startWatching and by every stopPolling. The watch loops and scheduled refreshes
     * exit as soon as their captured value differs, even if their job has not been cancelled yet.
     */
    internal var watchGeneration = 0
    /**
     * Time of the last watch_ok event. Null means the current watch has not yet proven healthy,
     * and the degrade check after six seconds relies on that.
     */
    internal var watchOkAt: Long? = null
    internal var watchRefreshJob: Job? = null
    /**
     * Requests that arrive while a refresh job runs are folded into these two flags instead of
     * starting another job. runWatchRefresh consumes them.
     */
    internal var watchRefreshNeedsHistory = false
    internal var watchRefreshQueued = false
    internal var watchStartedAt = 0L
    internal var windowJob: Job? = null
    internal val historyVerified: Boolean get() = historyState.isVerified
    // 自動恢復的判斷以「嘗試次數 + 已經過秒數」交給策略決定；尚未開始則以 0 秒計。
    internal val recoveryAllowed: Boolean
        get() {
            // Example: a chain started 12.5 s ago gives 12.5, and a chain that was never started
            // gives 0.0. Unlike scheduleRecovery, which passes the failure it is handling, this
            // reads the flags stored by the last failure.
            val elapsedSec = recoveryStartedAtMs?.let { (System.currentTimeMillis() - it) / 1000.0 } ?: 0.0
            return GrokHistoryRecoveryPolicy.shouldContinueAutoRecovery(
                recoveryAttempts,
                elapsedSec,
                lastFailureRetryable,
                lastFailureCorrupt,
            )
        }
    /**
     * Order matters here. Drafts and the cached list are restored before restoreLast so the last
     * session can be matched against cached entries. The collectors start before startWatching,
     * and the network callback is registered last.
     */
    init {
        // Each sign-in change is mapped to an account id, with empty for signed out, and handed to
        // a collector that adopts the new account.
        viewModelScope.launch { auth.currentUserIdFlow.map { it.orEmpty() }.collect(ProbeAccountCollector(this@GrokChatViewModel)) }
        // Has to run before hydrateFromCache below, which reads from this cache.
        GrokTranscriptCache.configure(appContext)
        // Restore the draft settings for new sessions.
        _draftPermissionMode.value = newSessionPrefs.mode()
        _draftEffort.value = newSessionPrefs.effort()
        _draftModel.value = newSessionPrefs.model()
        // Show the cached transcript before the live session list returns.
        hydrateFromCache()

        // Reopen the last Grok session the user was in.
        restoreLast()

        // Only a change of computer id selects another computer. The StateFlow replays its current
        // value, so this also runs once at startup with the seeded id.
        viewModelScope.launch {
            SelectionPairFlow(api.workDevices.state).distinctUntilChanged().collect(SelectComputerCollector(this@GrokChatViewModel))
        }
        // One collector follows the display mode to update the active flag, and another follows
        // the last pinned session key of this mode.
        viewModelScope.launch { agentDisplayMode.mode.collect(ActiveStateCollector(this@GrokChatViewModel)) }
        viewModelScope.launch { agentDisplayMode.currentKey("grokbuild").collect(RestoreLastCollector(this@GrokChatViewModel)) }
        // combine emits again whenever either source changes, so an open request waits for its
        // session to be listed.
        viewModelScope.launch {
            combine(agentDisplayMode.openRequests.flow("grokbuild"), _sessions) { request, grok -> request to grok }
                .collect(OpenRequestCollector(this@GrokChatViewModel))
        }
        // Does nothing unless the display mode was already active when the view model was created.
        startWatching()
        // Lifecycle observers must be added on the main thread. The immediate dispatcher runs this
        // at once when init is already on the main thread.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(recoveryLifecycleObserver)
        }
        // Registration can throw, for example when the app already holds too many network
        // callbacks. The failure only removes the nudge on network availability, and the retry
        // ticker keeps running.
        runCatching {
            appContext.getSystemService(ConnectivityManager::class.java)
                ?.registerDefaultNetworkCallback(networkCallback)
        }
    }

    /**
     * Unregistering throws when the callback was never registered, which is why it is wrapped like
     * the registration.
     */
    override fun onCleared() {
        runCatching {
            appContext.getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(networkCallback)
        }
        ProcessLifecycleOwner.get().lifecycle.removeObserver(recoveryLifecycleObserver)
        super.onCleared()
    }

    /**
     * Marks this agent as the shown one, paints cached state, and then resumes recovery. That only
     * acts if recovery was paused. Finally it fetches the session list.
     */
    fun enter() {
        agentDisplayMode.claudeCode = false
        agentDisplayMode.codex = false
        agentDisplayMode.grok = true
        hydrateFromCache()
        restoreLast()
        resumeHistoryRecovery()
        refresh()
    }

    /**
     * Pausing first sets recoveryPaused, so nothing in stopObserving or later restarts the watches
     * while the screen is gone.
     */
    fun exit() {
        pauseHistoryRecovery()
        stopObserving()
        agentDisplayMode.grok = false
    }

    /**
     * Stops every watch and poll job. Bumping watchGeneration makes a loop that is between
     * cancellation checks exit on its next check. With clearActivity, in-flight history work is
     * also invalidated and the turn lifecycle is reset.
     */
    internal fun stopPolling(clearActivity: Boolean = true) {
        watchGeneration++
        if (clearActivity) {
            // 遞增世代，讓在途的拉史結果作廢。
            historyGeneration++
            requestScope = requestScope.copy(viewGeneration = historyGeneration)
            // The owner's finally block will no longer match the new generation, so the claim is
            // released here instead.
            historyInFlight = false
            stagedCatchUp = null
            heldCatchUpEvents.clear()
            updateTurnLifecycle(GrokTurnLifecycleState())
        }
        sessionWatchJob?.cancel()
        listWatchJob?.cancel()
        degradeJob?.cancel()
        catchUpJob?.cancel()
        watchRefreshJob?.cancel()
        watchRefreshJob = null
        watchRefreshQueued = false
        watchRefreshNeedsHistory = false
        sessionWatchJob = null
        listWatchJob = null
        degradeJob = null
        catchUpJob = null
        watchOkAt = null
        watchStartedAt = 0
        lastCatchUpMs = null
    }

    /**
     * Together with the default stopPolling, this bumps historyGeneration twice. Resetting after
     * to 0 makes the next watch or pull start without a live cursor, which sends pull back to a
     * history read.
     */
    internal fun stopObserving() {
        historyGeneration++
        after = 0
        historyInFlight = false
        stopPolling()
    }

    fun refresh() {
        viewModelScope.launch { refreshNow() }
    }

    /**
     * The fetch runs as its own job in viewModelScope. Cancelling the caller cancels only the
     * await, not the fetch or the state updates it applies.
     */
    suspend fun refreshSessions(): Boolean = viewModelScope.async { refreshNow() }.await()

    /**
     * Each call cancels the previous expiry first, so only the newest positive mark can time out.
     * A negative mark schedules nothing.
     */
    internal fun recordServerReachability(reached: Boolean) {
        serverReachExpiry?.cancel()
        _probeReached.value = reached
        if (!reached) return
        // A positive reachability mark expires after one minute.
        serverReachExpiry = viewModelScope.launch {
            delay(60_000L)
            _probeReached.value = false
        }
    }

    /**
     * Shows the refresh header state. The extras run beside the history reload of the open
     * non-draft session. Nothing open or a draft counts as pinned. The result only reads as
     * success if the policy agrees on the scope, the cloud state and whether the last server tail
     * is on the paper. After 1.8 s the header returns to IDLE unless another refresh has started
     * meanwhile.
     */
    fun forceRefresh() {
        if (_refreshState.value == RefreshState.LOADING) return
        viewModelScope.launch {
            _refreshState.value = RefreshState.LOADING
            // Captured before any reload so the policy can tell whether the request scope moved
            // while the refresh ran.
            val baseline = requestScope
            resetRecoveryBudget()
            val extras = launch { forceRefreshExtras() }
            // Reload the current open session unless it is still a draft.
            val key = _open.value?.key
            val keyed = key != null && !GrokNewSessionPolicy.isDraft(key)
            val pinned = if (!keyed) true else loadHistory(key!!, GrokHistoryPinReason.HEADER_REFRESH)
            extras.join()
            val storage = _blocks.value.map { it.toCached() }
            // Still offline after the refresh means the connection needs rebinding.
            val rebind = !_online.value
            // With no accepted server page yet, there is nothing to compare, so this check counts
            // as passed.
            val macAhead = lastMacTail?.let { GrokRefreshPolicy.macTailOnPaper(storage, it) } ?: true
            _refreshState.value = if (GrokRefreshPolicy.headerSucceeded(
                keyed, pinned, rebind, macAhead,
                GrokHistoryRecoveryPolicy.headerCurrentScope(baseline, requestScope),
                historyVerified,
            )) RefreshState.SUCCESS else RefreshState.FAILURE
            delay(1800)
            if (_refreshState.value != RefreshState.LOADING) _refreshState.value = RefreshState.IDLE
        }
    }

    /**
     * Only failures are inspected. Any error that still proves the server answered counts as
     * reachable, and the policy then decides the new cloud-online value from the message. A false
     * result closes both gates at once.
     */
    fun noteRpc(error: Throwable?) {
        // An HTTP answer or a bridge-offline RPC error proves the server was reached.
        if (error == null) return
        if (AgentConnectLifecyclePolicy.httpAnswered(error.message) ||
            AgentBridgeChainPolicy.isBridgeOfflineRpc(null, error.message)) {
            recordServerReachability(true)
        }
        _lastCloudOnline.value = AgentBridgeChainPolicy.lastCloudOnlineAfterRpc(
            previous = _lastCloudOnline.value,
            status = null,
            message = error.message,
        )
        if (_lastCloudOnline.value == false) {
            _online.value = false
            _ready.value = false
        }
    }

    /** Account-scoped temporary composer state; never part of the paper. */
    fun adoptProbeAccount() {
        // The paper account is switched first, so paper and probe state move to a new account
        // together. Everything after the early return runs only on a real account change, and
        // bumping probeGeneration makes any refreshNow in flight discard its answer.
        adoptPaperAccount()
        val accountId = accountId()
        if (accountId == probeAccountId) return
        probeAccountId = accountId
        probeGeneration++
        _createFailed.value = false
        _sendFailureNotice.value = null
        recordServerReachability(false)
        _lastCloudOnline.value = null
        // The old row belongs to the old account; closed is the truthful gate
        // until the new account’s freshly bound probe passes.
        _online.value = false
        _ready.value = false
    }

    /** Rebinds to this account's paper when the account changes: cancels the
     * outgoing account's send queue, reloads the selected computer and cache,
     * and restores the last-used session if it is still listed. */
    internal fun adoptPaperAccount() {
        val accountId = accountId()
        if (accountId == paperAccountId) return
        // The old account's queue is cancelled before paperAccountId changes, while the outgoing
        // paper is still the one bound.
        sendQueue.cancelAccount()
        _sending.value = false
        paperAccountId = accountId
        stopObserving()
        resetForComputer()
        // Re-read after resetForComputer cleared the sessions, so the cache lookup in
        // hydrateFromCache uses the current selection.
        selectedComputerId = api.workDevices.state.value.computerId
        hydrateFromCache()
        val lastKey = agentDisplayMode.currentKey("grokbuild").value
        // resetForComputer has just emptied the list, so this only matches when hydrateFromCache
        // found the last session in the new account's cache.
        if (lastKey != null && _sessions.value.any { it.key == lastKey }) {
            restoreLast()
        }
        if (active.value) {
            startWatching()
            refresh()
        }
    }

    /** Refreshes the session list of the selected computer; returns whether the result was applied. */
    internal suspend fun refreshNow(): Boolean {
        adoptProbeAccount()
        val probeAccount = accountId()
        // Every call claims a new generation. Only the latest of several overlapping refreshes can
        // apply its answer.
        val generation = ++probeGeneration
        val watchedHistoryGeneration = historyGeneration
        val activityRevisionBefore = activityRevision
        // The persisted flag is loaded lazily, once, and only while it is still false in memory.
        if (!_everBound.value) _everBound.value = prefs.getGrokEverBound()
        val probeComputerId = selectedComputerId ?: return false
        // Failures are kept as a Result so they can be inspected after the staleness check below.
        val result = runCatching { api.getGrokSessions() }
        // Cancellation must propagate instead of being treated as a failed fetch.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        // Drop the answer once the account, history, probe or computer has moved on.
        if (probeAccount != accountId() || watchedHistoryGeneration != historyGeneration ||
            generation != probeGeneration || probeComputerId != selectedComputerId
        ) return false
        // An answer that belongs to another computer is dropped silently. It neither marks the
        // cloud offline nor records reachability.
        if (result.exceptionOrNull() is GrokComputerScopeException) return false
        noteRpc(result.exceptionOrNull())
        val value = result.getOrNull()
        // Set even on failure, so the connect surface can leave its first-load state after one
        // answer of any kind.
        _firstLoadDone.value = true
        value ?: run {
            // A failed fetch still counts as reached when the error shows an HTTP answer came
            // back.
            recordServerReachability(AgentConnectLifecyclePolicy.httpAnswered(result.exceptionOrNull()?.message))
            // Only fall back to offline while no cloud state has been confirmed yet.
            if (_lastCloudOnline.value == null) { _online.value = false; _ready.value = false }
            return false
        }
        val pickerSessions = value.sessions
        val openKey = _open.value?.key.orEmpty()
        // The limit is the full list size, so the policy can reorder the sessions around the open
        // key but never truncates them.
        val availableSessions = GrokSessionPickerPolicy.landingSessions(
            sessions = pickerSessions,
            currentKey = openKey,
            limit = value.sessions.size,
        )
        // The restore policy decides from the old and new list sizes whether the network list
        // replaces the current one. Only a replaced list is cached under the account and computer
        // key.
        val firstCommit = GrokLastSessionRestorePolicy.adoptNetworkSessions(
            _sessions.value.size,
            availableSessions.size,
            failed = false,
        )
        if (firstCommit) {
            _sessions.value = availableSessions
            GrokTranscriptCache.saveSessions(sessionListCacheId(), availableSessions.map { it.asCached() })
        }
        // Captured before it is overwritten, so an offline-to-online change can be detected below.
        val wasOnline = _online.value
        _online.value = value.online
        _lastCloudOnline.value = value.online
        _ready.value = value.ready
        recordServerReachability(true)
        // A good answer means the server is reachable again, so sends waiting in the queue are
        // retried.
        sendQueue.resumeWaiting()
        // On offline→online, reload the history of the open (non-draft) session.
        if (!wasOnline && value.online && !historyVerified) {
            _open.value?.key?.takeIf { !GrokNewSessionPolicy.isDraft(it) }?.let {
                loadHistory(it, GrokHistoryPinReason.BACKGROUND_RECONCILE)
            }
        }
        // Mark bound once the cloud reported anything usable.
        if (value.online || value.ready || availableSessions.isNotEmpty()) markBound()
        // Skipped if any lifecycle update happened during the fetch, so a snapshot taken before a
        // live activity event cannot undo it.
        if (activityRevision == activityRevisionBefore && active.value) {
            applyWorking(availableSessions.firstOrNull { it.key == _open.value?.key })
        }
        // Re-pin the open session from its fresh entry, or pick a default when none is open.
        val cur = _open.value
        if (cur != null) {
            // Replaces the open entry with its fresh copy from the list. If the session is no
            // longer listed, the old entry stays open.
            availableSessions.firstOrNull { it.key == cur.key }?.let { _open.value = it }
        } else {
            loadDefault(availableSessions)
        }
        refreshUsageIfNeeded()
        return true
    }

    fun refreshUsage(force: Boolean = false) {
        viewModelScope.launch { refreshUsageIfNeeded(force) }
    }

    /**
     * Throttled by the usage policy unless forced. A failed fetch or a response with no usable
     * window keeps the current values.
     */
    internal suspend fun refreshUsageIfNeeded(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && !CursorUsagePolicy.shouldRefresh(lastUsageFetchMs, now)) return
        lastUsageFetchMs = now
        val response = runCatching {
            api.getGrokUsage()
        }.getOrNull() ?: return
        val window = GrokComposerStatusPolicy.officialWindow(
            response.id, response.usedPercent, response.remainingPercent, response.resetsAt
        ) ?: return
        _usageSnapshot.value = window
        _usageRemaining.value = window.remainingPercent
        _usageWindow.value = window.id
    }

    /** Persist a new-session default; existing sessions do not use it. */
    fun setDraftPermissionMode(mode: String) {
        newSessionPrefs.setMode(mode)
        _draftPermissionMode.value = mode
    }

    fun setDraftEffort(effort: String) { newSessionPrefs.setEffort(effort); _draftEffort.value = effort }

    fun setDraftModel(model: String) { newSessionPrefs.setModel(model); _draftModel.value = model }

    fun clearPermissionNotice() { _permissionNotice.value = null }

    /**
     * A null session is treated as a new chat, so the draft mode applies. The policy weighs the
     * draft mode, the session's reported mode and any recent switch recorded for this key.
     */
    fun composerPermission(session: GrokSession?): String? {
        val isNewChat = session?.let { GrokNewSessionPolicy.isDraft(it.key) } ?: true
        return GrokComposerStatusPolicy.sessionPermission(
            isNewChat,
            _draftPermissionMode.value,
            session?.permissionMode,
            session?.key?.let { _switchedPermission.value[it] },
            System.currentTimeMillis()
        )
    }

    /**
     * Drafts only update the default for new sessions. A real session switches only to a known
     * mode, only when no other switch is in flight, and only when the mode differs from what the
     * composer shows now.
     */
    fun setPermissionMode(mode: String) {
        val session = _open.value
        if (session != null && !GrokNewSessionPolicy.isDraft(session.key)) {
            if (mode in GrokComposerStatusPolicy.permissionModes
                && _permissionSwitching.value == null
                && composerPermission(session) != mode) {
                val key = session.key
                // 身份快照：挂起返回前账号可能轮转，结果必须只落回发起账号的内存态
                val acct = accountId()
                _permissionSwitching.value = key
                viewModelScope.launch {
                    try {
                        api.setGrokPermissionMode(key, mode)
                        if (acct != accountId()) return@launch
                        // Recording the time lets composerPermission prefer this mode over the
                        // session's reported one for as long as the policy allows.
                        _switchedPermission.value = _switchedPermission.value + (key to (mode to System.currentTimeMillis()))
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        if (acct != accountId()) return@launch
                        // 从错误信息里取出 HTTP 状态码，给行内反馈
                        if (_open.value?.key == key) {
                            // Example: the message "HTTP 403 Forbidden" gives 403, and a message
                            // with no three-digit status gives null, which the policy still turns
                            // into a notice.
                            val code = Regex("HTTP (\\d{3})")
                                .find(e.message.orEmpty())
                                ?.groupValues?.get(1)?.toIntOrNull()
                            _permissionNotice.value = GrokComposerStatusPolicy.permissionSwitchFailure(code, L10n.isZh())
                        }
                    } finally {
                        // Clears the in-flight marker only if it still names this session, so a
                        // marker set for another session is not cleared.
                        if (_permissionSwitching.value == key) _permissionSwitching.value = null
                    }
                }
            }
        } else {
            setDraftPermissionMode(mode)
        }
    }

    fun composerStatus(session: GrokSession?): GrokComposerStatusPolicy.Line {
        val isNewChat = session?.let { GrokNewSessionPolicy.isDraft(it.key) } ?: true
        val permissionMode = composerPermission(session)
        // An existing session without its own effort shows none. The draft effort applies only to
        // new chats.
        val effort = session?.effort ?: _draftEffort.value.takeIf { isNewChat }
        // 候补模型按各会话的 (model, lastActiveAt) 选出
        val fallback = GrokComposerStatusPolicy.fallbackModel(_sessions.value.map { it.model to it.lastActiveAt })
        // The model falls back from the session's own model, to the draft model for a new chat, to
        // the model picked from the session list.
        val model = session?.model
            ?: GrokComposerStatusPolicy.draftSelectedId(_draftModel.value.takeIf { isNewChat }, fallback)
        return GrokComposerStatusPolicy.line(
            model,
            effort,
            permissionMode,
            _usageRemaining.value,
            _usageWindow.value
        )
    }

    /**
     * Runs the prefs write at most once per process. Every later call returns at the first check.
     */
    internal suspend fun markBound() {
        if (_everBound.value) return
        _everBound.value = true
        prefs.setGrokEverBound(true)
    }

    /**
     * Passes the size of the session list both as a sign of an earlier bind and as the count the
     * surface policy shows.
     */
    internal fun connectSurface(): AgentConnectSurface = AgentConnectLifecyclePolicy.surface(
        _firstLoadDone.value,
        _probeReached.value,
        _online.value || _ready.value,
        AgentConnectLifecyclePolicy.everBound(_everBound.value, _online.value || _ready.value, _sessions.value.size),
        _sessions.value.size
    )

    /** 会话列表缓存键：账号 + 所选电脑。 */
    internal fun sessionListCacheId(): String {
        val account = accountId()
        val computer = selectedComputerId ?: "unselected"
        return "$account|$computer"
    }

    /** 用上次缓存预填所选电脑的会话列表。 */
    internal fun hydrateFromCache() {
        // Never overwrites a list that is already filled, so a fresher network list is not
        // replaced by older cache.
        if (_sessions.value.isNotEmpty()) return
        val currentComputer = selectedComputerId ?: return
        // Falls back to the older cache entry keyed by account only.
        val cached = GrokTranscriptCache.loadSessions(sessionListCacheId())
            ?: GrokTranscriptCache.loadSessions(accountId())
        val preserved = (cached ?: emptyList())
            .map { it.asSession() }
            .filter { it.sourceDeviceId == currentComputer }
        if (preserved.isNotEmpty()) {
            // Recording the sources lets sourceComputer resolve these session ids later, after the
            // list changes.
            api.rememberGrokSessionSources(preserved)
            _sessions.value = preserved
        }
    }

    /** 会话的来源电脑：当前请求范围 > 会话列表 > api 记录。 */
    internal fun sourceComputer(sessionId: String?): String? {
        if (sessionId.isNullOrEmpty()) return null
        if (requestScope.sessionId == sessionId && requestScope.sourceDeviceId.isNotEmpty()) {
            return requestScope.sourceDeviceId
        }
        return _sessions.value.firstOrNull { it.key == sessionId }?.sourceDeviceId
            ?: api.grokSessionSource(sessionId)
    }

    /**
     * Steps: adopt the current account, then stop on a repeated id. The previous session's source
     * is resolved before resetForComputer clears the list and the scope. The probe and gate state
     * are closed and the paper is reset. The last session is restored only when its source matches
     * the new computer.
     */
    internal fun selectComputer(id: String?) {
        adoptPaperAccount()
        if (selectedComputerId == id) return
        val previousComputer = selectedComputerId
        // Uses the open non-draft session, or else the session pinned for this mode.
        val previousSessionId = _open.value?.key?.takeUnless(GrokNewSessionPolicy::isDraft)
            ?: agentDisplayMode.currentKey("grokbuild").value
        val previousSource = previousSessionId?.let(::sourceComputer)
        selectedComputerId = id
        stopObserving()
        probeGeneration++
        _online.value = false
        _ready.value = false
        _lastCloudOnline.value = null
        _firstLoadDone.value = false
        recordServerReachability(false)
        resetForComputer()
        hydrateFromCache()
        // True only when going from no computer to one, and the previous session came from that
        // computer. Example: startup goes from null to A with the last session from A, so it is
        // restored. A switch from A to B never restores, and the pinned session is cleared.
        val restoreProvenComputer = previousComputer == null && id != null &&
            (previousSource ?: sourceComputer(previousSessionId)) == id
        if (!restoreProvenComputer) {
            agentDisplayMode.setCurrentSession("grokbuild", null)
        }
        if (id != null) {
            if (restoreProvenComputer) restoreLast()
            if (active.value) {
                startWatching()
                refresh()
            }
        }
    }

    /**
     * Drops all state tied to the previous computer's paper and usage. The generation bump comes
     * first, so requests still in flight fail acceptsResponse against the blank scope. It does not
     * change selectedComputerId or stop the watches; callers do that.
     */
    internal fun resetForComputer() {
        val generation = ++historyGeneration
        requestScope = GrokHistoryRequestScope("", "", "", generation)
        _sessions.value = emptyList()
        _open.value = null
        _blocks.value = emptyList()
        after = 0
        listAfter = 0
        committedStart = 0
        resetWindow()
        lastMacTail = null
        stagedCatchUp = null
        heldCatchUpEvents.clear()
        historyState = GrokHistorySyncState.Unknown
        historyInFlight = false
        hasLoadedOlderPage = false
        _loadingOlder.value = false
        _hasOlder.value = false
        _pending.value = null
        _confirming.value = false
        _historyFailed.value = false
        _catchUpFailed.value = false
        _olderPageFailed.value = false
        _firstScreenExplain.value = false
        _createFailed.value = false
        _sendFailureNotice.value = null
        _lastHistoryFailureCode.value = null
        olderPageState = GrokOlderPageState.Idle
        cancelHistoryMedia()
        recoveryJob?.cancel()
        firstScreenJob?.cancel()

        // 用量水位属于上一台电脑，切换后清空。
        _usageRemaining.value = null
        _usageWindow.value = null
        _usageSnapshot.value = null
        lastUsageFetchMs = 0L
        restoredCachedPaper = false
        updateTurnLifecycle(GrokTurnLifecycleState())
        _transcriptPhase.value = GrokTranscriptPhase.IDLE
        applyWorking(null)
    }

    /** 恢复所选电脑上最后打开的会话。 */
    internal fun restoreLast() {
        // Does nothing if a session or draft is already open, or no computer is selected.
        if (_open.value != null || selectedComputerId == null) return
        val last = agentDisplayMode.currentKey("grokbuild").value
        // The policy may reject the pinned key, in which case nothing is restored.
        val snapshot = GrokLastSessionRestorePolicy.restore(
            last?.let { GrokLastSessionRestorePolicy.Snapshot(it) }
        ) ?: return
        // A listed entry is preferred because it carries the server's source, status and model.
        _sessions.value.firstOrNull { it.key == snapshot.sessionId }?.let {
            openRestoredSession(it)
            return
        }
        // Builds a minimal idle session from the pinned reference. The title falls back to the
        // session id.
        val cwd = agentDisplayMode.currentSessionRef("grokbuild").value?.cwd.orEmpty()
        val title = snapshot.title.ifBlank { snapshot.sessionId }
        openRestoredSession(GrokSession(snapshot.sessionId, title, "idle", cwd, "idle"))
    }

    /**
     * Reopens a restored session: paints the cached transcript when the paper is still blank,
     * binds the request scope and then reconciles history. Returns false for empty or draft keys.
     */
    internal fun openRestoredSession(session: QuanemexCloudAPI.GrokSession): Boolean {
        if (session.key.isEmpty() || GrokNewSessionPolicy.isDraft(session.key)) return false
        // Painting is launched in the background and stops by itself once any rows exist. Cache
        // and network can both run, and the first one to fill the paper wins.
        paintRestoredTranscriptIfNeeded(session)
        hasLoadedOlderPage = false
        // Binds the scope before either branch, so the loads started below capture the restored
        // session.
        bindScope(session.key, session.sourceDeviceId.orEmpty())

        // Rows on screen can only come from this same session here, so the paper stays and only a
        // background reconcile runs.
        if (_blocks.value.isNotEmpty()) {
            // Same-session warm restore: keep paper painted, reconcile newest page silently.
            _open.value = session
            startWatching()
            viewModelScope.launch {
                loadHistory(session.key, GrokHistoryPinReason.BACKGROUND_RECONCILE)
            }
            return true
        }

        val live = _sessions.value.firstOrNull { it.key == session.key }
        if (live != null) {
            // pin is false, so the session pointer stored for this mode is not rewritten on
            // restore.
            openSession(live, pin = false)
            return true
        }

        // Not in the current list: open the restored session as is and load its history.
        _open.value = session
        startWatching()
        viewModelScope.launch {
            loadHistory(session.key, GrokHistoryPinReason.OPEN)
        }
        return true
    }

    internal fun paintRestoredTranscriptIfNeeded(session: QuanemexCloudAPI.GrokSession) {
        if (session.key.isEmpty() || GrokNewSessionPolicy.isDraft(session.key)) return
        if (_blocks.value.isNotEmpty()) return
        viewModelScope.launch {
            restoreCachedPaper(session.key, session.sourceDeviceId.orEmpty())
        }
    }

    /**
     * Paints the cached window only if, after the disk read, the account, open key, request scope
     * and empty paper are all still what they were. The state is Unknown, not verified, so the
     * history load still reconciles it with the server.
     */
    internal suspend fun restoreCachedPaper(sessionId: String, source: String) {
        if (_blocks.value.isNotEmpty()) return
        val scope = requestScope
        val expectedAccount = accountId()
        val cached = withContext(Dispatchers.IO) {
            GrokTranscriptCache.loadOpenWindow(expectedAccount, sessionId, source)
        } ?: return
        val snapshot = cached.snapshot
        if (accountId() != expectedAccount) return
        if (_open.value?.key != sessionId || _blocks.value.isNotEmpty()) return
        if (!GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope)) return
        if (snapshot.turns.isEmpty()) return

        restoredCachedPaper = true
        archiveStart = cached.archiveStart
        apply(GrokCachePolicy.install(snapshot), live = false)
        // Lets the send queue take over rows restored with a pending delivery.
        sendOwner()?.let { sendQueue.adopt(it, _blocks.value) }
        // Waiting sends are resumed only when the server was reached recently.
        if (_probeReached.value) sendQueue.resumeWaiting()
        historyState = GrokHistorySyncState.Unknown
        _transcriptPhase.value = GrokTranscriptPhase.READY
        publishCanvas()
    }

    /**
     * The restore policy chooses a default from the pinned key and the listed ids. Nothing opens
     * if it picks none or picks an id that is not listed.
     */
    internal fun loadDefault(sessions: List<QuanemexCloudAPI.GrokSession>) {
        val key = agentDisplayMode.currentKey("grokbuild").value
        val switchDraft = GrokLastSessionRestorePolicy.defaultSessionId(
            lastSessionId = key,
            sessionIds = sessions.map { it.key },
        )
        if (switchDraft != null) {
            val s = sessions.firstOrNull { it.key == switchDraft } ?: return
            openSession(s)
        }
    }

    /**
     * Failures come back inside the Result. On success, both the list entry and the open session
     * are replaced with the server's copy.
     */
    suspend fun renameSession(
        session: QuanemexCloudAPI.GrokSession,
        title: String,
    ): Result<QuanemexCloudAPI.GrokSession> = runCatching {
        val updated = api.renameGrokSession(session, title)
        _sessions.value = _sessions.value.map { if (it.key == updated.key) updated else it }
        if (_open.value?.key == updated.key) _open.value = updated
        updated
    }

    /**
     * Rebinds when the policy asks for it, or when the account or source device differs from the
     * current scope. A rebind bumps the generation, so responses to the old scope are ignored.
     */
    fun bindScope(sessionId: String, sourceDeviceId: String) {
        val shouldBind = GrokHistoryRecoveryPolicy.shouldBindRestoredScope(
            sessionId = sessionId,
            isDraft = GrokNewSessionPolicy.isDraft(sessionId),
            currentSessionId = requestScope.sessionId,
        ) || requestScope.accountId != accountId() || requestScope.sourceDeviceId != sourceDeviceId
        if (!shouldBind) return
        hasLoadedOlderPage = false
        _loadingOlder.value = false
        historyGeneration += 1
        requestScope = GrokHistoryRequestScope(accountId(), sourceDeviceId, sessionId, historyGeneration)
    }

    // MARK: - Commands

    /** Opens a session, resets all per-session state and starts loading its history. */
    fun openSession(session: QuanemexCloudAPI.GrokSession, pin: Boolean = true) {
        // Records the session's source so that sourceComputer and cache lookups can find it after
        // the list changes.
        api.rememberGrokSessionSources(listOf(session))
        restoredCachedPaper = false
        _open.value = session
        if (pin) agentDisplayMode.setCurrentSession("grokbuild", session.key, session.cwd)
        after = 0
        hasLoadedOlderPage = false
        _loadingOlder.value = false
        // New generation and scope, so any load, media fetch or recovery started for the previous
        // session becomes stale.
        historyGeneration += 1
        requestScope = GrokHistoryRequestScope(
            accountId(),
            session.sourceDeviceId.orEmpty(),
            session.key,
            historyGeneration
        )
        historyState = GrokHistorySyncState.Loading
        // The claim is taken here, so the launched loadHistory passes alreadyClaimed and skips the
        // in-flight gate that would refuse it.
        historyInFlight = true
        committedStart = 0
        resetWindow()
        lastMacTail = null
        stagedCatchUp = null
        heldCatchUpEvents.clear()
        _hasOlder.value = false
        _pending.value = null
        _confirming.value = false
        _historyFailed.value = false
        _catchUpFailed.value = false
        _olderPageFailed.value = false
        _firstScreenExplain.value = false
        _createFailed.value = false
        _sendFailureNotice.value = null
        _lastHistoryFailureCode.value = null
        olderPageState = GrokOlderPageState.Idle
        historyMediaCapable = false
        sourceCursorCapable = false
        sourceEpoch = null
        sourceRevision = null
        resetRecoveryBudget()
        cancelHistoryMedia()
        recoveryJob?.cancel()
        updateTurnLifecycle(GrokTurnLifecycleState())
        // The rows are cleared after the lifecycle reset, and publishCanvas then shows the loading
        // phase.
        _blocks.value = emptyList()
        historyState = GrokHistorySyncState.Loading
        publishCanvas()
        startFirstScreenTimer()

        // Captured after the bump, so every launch below can detect that another session was
        // opened meanwhile.
        val generation = historyGeneration
        val account = accountId()
        // The cache paint and the history load run one after the other. The load is skipped if the
        // user moved on while the cache was read.
        viewModelScope.launch {
            restoreCachedPaper(session.key, session.sourceDeviceId.orEmpty())
            if (!isCurrentObservation(account, generation, session.key)) return@launch
            startWatching()
            loadHistory(sessionId = session.key, reason = GrokHistoryPinReason.OPEN, alreadyClaimed = true)
        }
        // Marking the session seen is fire-and-forget, and its failure is ignored.
        viewModelScope.launch {
            runCatching { api.markGrokSessionSeen(session.key) }
        }
        viewModelScope.launch {
            if (isCurrentObservation(account, generation, session.key)) refreshNow()
        }
    }

    /** Cancels the running turn of the open session. */
    fun cancelTurn() {
        val session = _open.value ?: return
        val generation = historyGeneration
        val account = accountId()
        // A lifecycle change that happens before or during the request, such as the turn ending,
        // cancels the local reset.
        val activity = activityRevision
        viewModelScope.launch {
            if (
                !isCurrentObservation(account, generation, session.key) ||
                activity != activityRevision
            ) return@launch
            val result = runCatching {
                api.cancelGrok(session.key, UUID.randomUUID().toString())
            }
            // The local turn is only cleared when the server confirms with true and nothing
            // changed while the call ran.
            if (
                result.isSuccess &&
                result.getOrNull() == true &&
                isActive &&
                isCurrentObservation(account, generation, session.key) &&
                activity == activityRevision
            ) {
                updateTurnLifecycle(GrokTurnLifecycleState())
                refresh()
            }
        }
    }

    // MARK: - Project picker

    fun getProjectPickerAccountId(): String = accountId()

    suspend fun projectPickerSessions(): QuanemexCloudAPI.GrokSessionsResult = api.getGrokSessions()

    suspend fun listDir(path: String?): QuanemexCloudAPI.CCDirListing = api.grokListDir(path.orEmpty())

    /**
     * Loads an older history page. Returns true only when an older page was installed for the
     * still-open session.
     */
    suspend fun loadHistoryPage(): Boolean {
        val session = _open.value ?: return false
        val key = session.key ?: return false
        val before = paperStart()
        loadEarlier(key)
        val current = _open.value
        // Example: a paper start of 120 before and 80 after gives true. An unchanged start, or
        // another open session, gives false.
        return current?.key == key && paperStart() < before
    }

    fun loadEarlier() {
        val session = _open.value ?: return
        // Ignored when no older page is shown or a load is already running.
        if (!_hasOlder.value || _loadingOlder.value) return
        viewModelScope.launch { loadEarlier(session.key) }
    }

    /** Open this selected computer's fresh draft paper. */
    fun openDraft(cwd: String) {
        // Cancelling recovery and stopping observation first keeps late history results from the
        // previous session out of the draft.
        cancelHistoryRecoveryWork()
        stopObserving()
        // Keep the draft empty and selected-machine aware.
        _open.value = QuanemexCloudAPI.GrokSession(
            key = "new",
            displayName = L10n.grokNewSession,
            status = "idle",
            cwd = cwd,
            presence = "idle",
            sourceDeviceId = selectedComputerId,
        )
        after = 0
        committedStart = 0
        resetWindow()
        lastMacTail = null
        stagedCatchUp = null
        heldCatchUpEvents.clear()
        _hasOlder.value = false
        _pending.value = null
        _confirming.value = false
        _historyFailed.value = false
        _catchUpFailed.value = false
        _olderPageFailed.value = false
        _firstScreenExplain.value = false
        _createFailed.value = false
        _sendFailureNotice.value = null
        historyState = GrokHistorySyncState.Unknown
        historyMediaCapable = false
        sourceCursorCapable = false
        sourceEpoch = null
        sourceRevision = null
        olderPageState = GrokOlderPageState.Idle
        hasLoadedOlderPage = false
        _loadingOlder.value = false
        resetRecoveryBudget()
        // Uses the current generation without bumping it. stopObserving above has already
        // invalidated older requests.
        requestScope = GrokHistoryRequestScope(
            accountId(),
            selectedComputerId.orEmpty(),
            "new",
            historyGeneration,
        )
        _blocks.value = emptyList()
        // A draft has no history to wait for, so its empty paper is shown as ready at once.
        _transcriptPhase.value = GrokTranscriptPhase.READY
        applyWorking(null)
        startWatching()
    }

    /**
     * Pre-uploads one composer attachment for the current send owner.
     * Returns null when there is no owner or the upload fails.
     */
    suspend fun uploadAttachment(
        id: String,
        bytes: ByteArray,
        filename: String,
        mimeType: String,
    ): String? {
        val owner = sendOwner() ?: return null
        // Draft uploads fail closed while E2E protection is required.
        if (GrokNewSessionPolicy.isDraft(owner.sessionId) && prefs.e2eProtectionRequired) return null
        // The queue returns null when it cannot start the upload.
        val upload = sendQueue.preUpload(owner, id, bytes, filename, mimeType) ?: return null
        return try {
            upload.await()
        } catch (cancelled: CancellationException) {
            currentCoroutineContext().ensureActive()
            null
        } catch (error: Exception) {
            null
        }
    }

    internal suspend fun uploadBytes(
        owner: GrokSendOwner,
        bytes: ByteArray,
        filename: String,
        mediaType: String,
    ): String {
        val sessionId = owner.sessionId
        // Drafts and blank ids upload under the session id "new".
        val uploadSessionId = if (GrokNewSessionPolicy.isDraft(sessionId) || sessionId.isBlank()) {
            "new"
        } else {
            sessionId
        }
        var uploadBytes = bytes
        var uploadMime = mediaType
        var uploadName = filename
        // Images are recompressed to JPEG and renamed. Example: "photo.png" becomes "photo.jpg",
        // "photo" with no dot becomes "photo.jpg", and "a.JPG" keeps its name.
        if (mediaType.startsWith("image/")) {
            uploadBytes = DisplayImageCompress.displayJpeg(bytes)
            uploadMime = "image/jpeg"
            if (!filename.endsWith(".jpg", ignoreCase = true)) {
                uploadName = filename.substringBeforeLast('.') + ".jpg"
            }
        }
        val result = api.uploadBridgeMedia("grok", uploadBytes, uploadName, uploadMime, uploadSessionId)
        // For an encrypted upload, the bare URL is replaced by the phone media reference built
        // from it.
        return if (result.encrypted) {
            api.phoneMediaReference(result.url, uploadName, uploadMime)
        } else {
            result.url
        }
    }

    /** Binds a send to the paper that is visible now, or nowhere when the paper cannot yet name one. */
    internal fun sendOwner(): GrokSendOwner? {
        val current = _open.value ?: return null
        val account = accountId()
        // No owner for a blank key or while the paper still belongs to another account. Callers
        // then drop the send.
        if (current.key.isBlank() || account != paperAccountId) return null
        return GrokSendOwner(
            account = account,
            sessionId = current.key,
            sourceDeviceId = requestScope.sourceDeviceId
                .takeIf { requestScope.sessionId == current.key && it.isNotEmpty() }
                ?: current.sourceDeviceId.orEmpty(),
            cwd = current.cwd,
        )
    }

    /** True when the owner's account and session still match the open paper. */
    internal fun ownsOpenPaper(owner: GrokSendOwner): Boolean =
        owner.account == accountId() &&
            owner.account == paperAccountId &&
            _open.value?.key == owner.sessionId

    /** Source device for this owner's paper cache, preferring the current request scope when it matches. */
    internal fun cacheSource(owner: GrokSendOwner): String =
        requestScope.sourceDeviceId.takeIf {
            // Uses the scope's source only when the scope matches both the owner's session and
            // account. Otherwise the owner's source is used.
            requestScope.sessionId == owner.sessionId && requestScope.accountId == owner.account
        } ?: owner.sourceDeviceId

    /**
     * Adds the row before the send is queued, so the user sees it at once. The row id is also the
     * request id, which later receipts and echoes match on.
     */
    fun send(raw: String, attachments: List<PendingAttachment> = emptyList()) {
        val current = _open.value ?: return
        // The policy needs an open key and some content, text or attachments. It also decides
        // whether sending is allowed while another send is in flight.
        if (!GrokConsecutiveSendPolicy.acceptWhileInFlight(current.key.isNotBlank(), GrokOutboxPolicy.hasContent(raw, attachments.size))) return
        val owner = sendOwner() ?: return
        val protected = attachments.isNotEmpty()
        val id = UUID.randomUUID().toString()
        // Leaves any detached window so the new row appears on the live paper.
        reanchorToLatest()
        val pending = _blocks.value
        // At most eight attachments are kept. The same eight are passed to the queue below.
        val stored = GrokOutbox(text = raw.trim(), attachments = attachments.take(8).map {
            GrokOutboxAttachment(it.id, it.filename, it.mediaType, null, it.uploadedUrl)
        })
        _blocks.value = pending + GrokBlock(
            id = id,
            kind = "user",
            // With attachments, the block carries the outbox and its trimmed text.
            text = if (protected) stored.text else raw,
            isUser = true,
            delivery = GrokConsecutiveSendPolicy.initialDelivery(sendQueue.busy),
            outbox = if (protected) stored else null,
            sentAt = System.currentTimeMillis(),
        )
        // Saved before queuing, so the cached paper already holds the row while the send is in
        // flight.
        persistCache(current.key)
        sendQueue.enqueue(owner, id, attachments.take(8))
    }

    /** Discards a send that the delivery policy allows to drop, and restores its draft. */
    fun discardFailed(blockId: String) {
        val block = _blocks.value.firstOrNull {
            // Only blocks the delivery policy allows to discard can be removed.
            it.id == blockId && GrokSendDeliveryPolicy.canDiscard(it.delivery, it.handOffUnknown)
        } ?: return
        _sendFailureNotice.value = null
        // The queue drops the send before its row disappears.
        sendQueue.discard(blockId)
        _blocks.value = _blocks.value.filterNot { it.id == blockId }
        _open.value?.key?.let(::persistCache)
        val ownerAccount = paperAccountId
        val stored = block.outbox
        if (stored != null) {
            viewModelScope.launch { discardFailedOutbox(ownerAccount ?: return@launch, stored) }
        } else if (block.text.isNotBlank()) {
            viewModelScope.launch { _draftRestores.emit(GrokDraftRestore(block.text)) }
        }
    }

    /** Resolves a transcript media reference for the open session; drafts have none. */
    suspend fun resolveMedia(media: CCMedia, thumbnail: Boolean): String? {
        val sessionId = _open.value?.key ?: return null
        // Drafts have no transcript media to resolve.
        if (GrokNewSessionPolicy.isDraft(sessionId)) return null
        return api.resolveTranscriptMedia(
            "grok",
            sessionId,
            // Media without its own E2E session falls back to the open session.
            media.copy(e2eSessionId = media.e2eSessionId ?: sessionId),
            thumbnail,
        )
    }

    /** True when the block's projection is marked retryable. */
    fun canRetry(blockId: String): Boolean =
        _blocks.value.firstOrNull { it.id == blockId }?.toTUIBlock()?.retryable == true

    /** Re-enqueues one user send whose delivery allows a retry. */
    fun retrySend(blockId: String) {
        val owner = sendOwner() ?: return
        val failed = _blocks.value.firstOrNull { it.id == blockId } ?: return
        // Needs both the delivery policy and the projected retry action to allow it. The same
        // block id is queued again.
        if (!GrokSendDeliveryPolicy.shouldRetry(failed.delivery)) return
        if (!canRetry(blockId)) return
        _sendFailureNotice.value = null
        sendQueue.enqueue(owner, blockId)
    }

    internal fun setDelivery(id: String, delivery: String?) {
        // A failed delivery also ends the local dispatch of this request in the turn lifecycle.
        if (delivery == "failed") {
            updateTurnLifecycle(turnLifecycle.finishDispatch(id))
        }
        _blocks.value = _blocks.value.map { if (it.id == id) it.copy(delivery = delivery) else it }
    }

    /**
     * Applies a send receipt. A failed receipt does not overwrite a send that is still live.
     */
    internal fun applySendReceipt(event: QuanemexCloudAPI.GrokEvent) {
        // True when the receipt's request id is nonempty and matches a row, a live delivery or a
        // waiting send in the queue. Only such receipts may be shown as a refusal of the user's
        // own send.
        val activeDispatch = event.requestId?.takeIf { it.isNotEmpty() }?.let { id ->
            _blocks.value.any { it.id == id } || sendQueue.liveDelivery(id) != null || sendQueue.isWaiting(id)
        } == true
        GrokSendDeliveryPolicy.refusalNotice(
            ok = event.ok,
            error = event.text,
            boundToLocalSend = activeDispatch,
            isZh = L10n.isZh,
        )?.let { _sendFailureNotice.value = it }
        val requestId = event.requestId ?: return
        val delivery = GrokSendDeliveryPolicy.applyReceipt(event.ok) ?: return
        // A late failed receipt is ignored while the queue still holds a live delivery for the
        // same request.
        if (delivery == "failed" && sendQueue.liveDelivery(requestId) != null) return
        setDelivery(requestId, delivery)
    }

    /**
     * Loads the newest history page and merges it into the paper. Drafts return true at once.
     * Unless the caller holds the claim already, the in-flight gate may refuse and return the
     * current verified state. A blank paper is painted from cache first. With rows on screen,
     * earlier pages of 40 are fetched until the server tail joins the cached window. The accepted
     * page then replays the held live events. The result is whether a page was committed.
     */
    internal suspend fun loadHistory(
        sessionId: String,
        reason: GrokHistoryPinReason,
        alreadyClaimed: Boolean = false
    ): Boolean {
        if (GrokNewSessionPolicy.isDraft(sessionId)) return true
        // Hold live events while a nonempty transcript waits for canonical history.
        if (_blocks.value.isNotEmpty()) heldCatchUpEvents.begin(requestScope)
        // The key fetch starts now, in parallel with the page fetch, and is awaited only after an
        // accepted page.
        val keyReady = viewModelScope.async { e2eKeys.ensureSessionKey(api, "grok", sessionId) }
        if (!alreadyClaimed) {
            if (!GrokWatchPolicy.shouldStartHistoryFetch(historyInFlight, recoveryPaused)) {
                return historyVerified
            }
            historyInFlight = true
        }
        // Scope, generation and account are captured once. Every later step compares them with the
        // current values.
        val scope = requestScope
        val generation = historyGeneration
        val account = accountId()
        var deliverHeldLive = false
        try {
            if (_blocks.value.isEmpty()) restoreCachedPaper(sessionId, scope.sourceDeviceId)
            if (!isCurrentObservation(account, generation, sessionId)) return false
            if (_blocks.value.isEmpty()) {
                historyState = GrokHistorySyncState.Loading
                publishCanvas()
            }
            // The cursor is only sent when the policy accepts the last known epoch for a
            // cursor-capable source.
            val sourceCursor = if (GrokHistoryRecoveryPolicy.shouldSendSourceCursor(
                    sourceCursorCapable,
                    sourceEpoch
                )
            ) {
                sourceEpoch
            } else {
                null
            }
            // Starts holding again with the captured scope, because the cache paint above may have
            // just filled the paper.
            if (_blocks.value.isNotEmpty()) heldCatchUpEvents.begin(scope)
            // The read evidence is captured before the fetch. It is only reported when a complete
            // tail page is committed.
            val readEvidence = PushReadEvidence.capture("grok", sessionId)
            val page = try {
                val cachedWindow = GrokWindowSnapshot(committedStart, _blocks.value.map { it.toCached() })
                // A batch left by an earlier attempt for this scope is resumed instead of fetching
                // the tail again.
                val staged = stagedCatchUp?.takeIf { it.first == scope }?.second
                var fetched = staged?.page
                if (fetched == null) {
                    // The gate marks the start and end of the tail read, so live events that
                    // arrive during it can later be checked against the canonical turns.
                    heldCatchUpEvents.canonicalReadStarted(scope)
                    fetched = api.grokHistory(sessionId, 2, expectedSourceEpoch = sourceCursor)
                    heldCatchUpEvents.capturedTail(scope)
                }
                // Only a response for the current request and observation may be applied.
                if (!GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope) ||
                    !isCurrentObservation(account, generation, sessionId)
                ) {
                    throw CancellationException("History scope changed")
                }
                // With rows already visible, an incomplete tail cannot be merged safely. The
                // exception takes the failure path below.
                if (cachedWindow.turns.isNotEmpty() && !fetched.bodyComplete) {
                    throw IllegalStateException("history_incomplete")
                }
                // With nothing cached, or an empty tail, the page is used as it is and no batch is
                // staged.
                if (cachedWindow.turns.isEmpty() || fetched.turns.isEmpty()) {
                    fetched
                } else {
                    // Stage a catch-up batch and page earlier history until it joins the cached window.
                    val catchUp = staged ?: GrokHistoryCatchUpBatch(
                        tail = fetched,
                        localStart = cachedWindow.startIndex,
                        localSourceIds = cachedWindow.turns.map { it.sourceId ?: it.id }.toSet()
                    )
                    stagedCatchUp = scope to catchUp
                    // Example: a tail starting at 200 asks for indexes 160 to 200 with limit 40,
                    // then 120 to 160, and so on until the batch joins. A page starting at 30 asks
                    // from 0.
                    while (catchUp.needsEarlier) {
                        val earlier = api.grokHistory(
                            sessionId = sessionId,
                            beforeIndex = catchUp.page.startIndex,
                            fromIndex = (catchUp.page.startIndex - 40).coerceAtLeast(0),
                            limit = 40,
                            expectedSourceEpoch = catchUp.page.sourceEpoch
                        )
                        currentCoroutineContext().ensureActive()
                        if (!GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope) ||
                            !isCurrentObservation(account, generation, sessionId)
                        ) {
                            throw CancellationException("History scope changed")
                        }
                        // The batch lives in stagedCatchUp, so pages prepended before a
                        // cancellation are kept for the next attempt.
                        catchUp.prepend(earlier)
                    }
                    catchUp.page
                }
            } catch (e: Exception) {
                // Cancellation, including the scope-changed signal thrown above, is always
                // rethrown.
                if (e is CancellationException) throw e
                // Only a failure of the current request is recorded. A stale failure leaves all
                // state untouched.
                if (GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope) &&
                    isCurrentObservation(account, generation, sessionId)
                ) {
                    noteRpc(e)
                    val failure = GrokHistoryRecoveryPolicy.failureFromThrowable(e)
                    if (e.message == "source_changed" || failure.code == "source_changed") {
                        // A changed source invalidates the staged batch and the held events.
                        stagedCatchUp = null
                        heldCatchUpEvents.clear()
                        if (_blocks.value.isNotEmpty()) heldCatchUpEvents.begin(scope)
                    }
                    return applyHistoryFailure(failure, reason)
                }
                return GrokHistoryRecoveryPolicy.loadHistoryReturn(
                    scopeMatched = false,
                    bodyVerified = false
                )
            }
            if (GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope) &&
                isCurrentObservation(account, generation, sessionId)
            ) {
                // Decrypting the page needs the session key, so an accepted page waits for it
                // here.
                keyReady.await()
            } else {
                return GrokHistoryRecoveryPolicy.loadHistoryReturn(
                    scopeMatched = false,
                    bodyVerified = false
                )
            }
            // Encrypted turns need the session key before they can be decrypted.
            if (page.turns.any { GrokHistoryRecoveryPolicy.isCiphertext(it.text) }) {
                e2eKeys.ensureSessionKey(api, "grok", sessionId)
            }
            // Whether the staged batch replaces the cached span decides how applyHistoryPage
            // merges the page.
            val replaceCachedSpan = stagedCatchUp?.takeIf { it.first == scope }
                ?.second?.replacesCachedSpan == true
            val committed = applyHistoryPage(page, reason, sessionId, replaceCachedSpan)
            // An authoritative empty page settles the gate with nothing to replay.
            if (committed && page.isAuthoritativeEmpty) {
                stagedCatchUp = null
                heldCatchUpEvents.acceptVerifiedEmpty(scope)
            }
            // Only a complete, nonempty page can settle the held live events. Each replay passes
            // its plaintext, so ingestLive does not hold it again.
            if (committed && page.bodyComplete && page.turns.isNotEmpty()) {
                stagedCatchUp = null
                // Replay the held live events that the decrypted canonical page does not cover.
                val live = heldCatchUpEvents.release(
                    scope,
                    page.turns.map {
                        it.copy(text = e2eCodec.decryptEntryText(sessionId, it.text))
                    }
                )
                live.forEach { ingestLive(it.event, it.text) }
                persistCache(sessionId)
                // If the gate still wants a canonical read after the replay, the finally block
                // schedules a watch refresh with history.
                deliverHeldLive = heldCatchUpEvents.needsCanonicalRead
            }
            if (committed && page.atTail && page.bodyComplete && page.turns.isNotEmpty()) {
                PushReadEvidence.fetched(readEvidence)
            }
            return committed
        } finally {
            // Release the in-flight claim only for the current request and generation.
            if (GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope) &&
                generation == historyGeneration
            ) {
                historyInFlight = false
                if (deliverHeldLive) scheduleWatchRefresh(true)
                // A canonical read deferred by requestCanonicalReadForLiveMedia starts now that
                // the claim is free.
                if (liveMediaReadQueued) {
                    liveMediaReadQueued = false
                    viewModelScope.launch {
                        loadHistory(sessionId, GrokHistoryPinReason.CATCH_UP)
                    }
                }
            }
        }
    }

    /**
     * Loads the page of turns before the current paper window. Either retries the live page
     * through a catch-up history load, or reads an older page from the local cache and falls
     * back to the network when the cache has nothing.
     */
    internal suspend fun loadEarlier(sessionId: String) {
        coroutineContext.ensureActive()
        if (!_hasOlder.value || _loadingOlder.value) return
        val scope = requestScope

        // When the policy says the live page itself needs another try, the older slot reruns the
        // catch-up load instead of paging back.
        if (GrokHistoryRecoveryPolicy.shouldRetryLivePage(committedStart, historyVerified)) {
            _loadingOlder.value = true
            _olderPageFailed.value = false
            refreshOlderSlot()
            try {
                val loaded = loadHistory(sessionId, GrokHistoryPinReason.CATCH_UP)
                if (GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope) && !loaded) {
                    _olderPageFailed.value = true
                }
            } finally {
                if (GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope)) {
                    _loadingOlder.value = false
                    refreshOlderSlot()
                }
            }
            return
        }

        // The paper already starts at index 0, so there is nothing older.
        if (paperStart() <= 0) return
        val before = paperStart()
        // The local archive is tried before the network.
        val cached = localOlderPage(before)
        // A newer request or a moved paper window makes this result stale.
        if (!GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope) || paperStart() != before) return
        if (cached != null) {
            hasLoadedOlderPage = true
            prependPaper(cached)
            ingestCachedOlderMedia(cached)
            return
        }

        _loadingOlder.value = true
        _olderPageFailed.value = false
        // The state records which paper start this request was made for, so a failure can be shown
        // against it.
        olderPageState = GrokOlderPageState.Loading(before)
        try {
            val cursor = if (GrokHistoryRecoveryPolicy.shouldSendSourceCursor(sourceCursorCapable, sourceEpoch)) {
                sourceEpoch
            } else {
                null
            }
            val page = try {
                // Request up to 40 turns ending at the current paper start.
                api.grokHistory(
                    sessionId,
                    beforeIndex = before,
                    fromIndex = (before - 40).coerceAtLeast(0),
                    limit = 40,
                    expectedSourceEpoch = cursor,
                )
            } catch (e: Exception) {
                // A cancelled request leaves the state Idle if the scope is still current, then
                // rethrows.
                if (e is CancellationException) {
                    if (GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope)) {
                        olderPageState = GrokOlderPageState.Idle
                    }
                    throw e
                }
                if (GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope)) {
                    olderPageState = GrokOlderPageState.Failed(before)
                    _olderPageFailed.value = true
                }
                return
            }

            coroutineContext.ensureActive()
            // The result is dropped if the scope, the open session or the paper start changed
            // during the fetch.
            if (!GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope)) return
            if (_open.value?.key != sessionId) return
            if (paperStart() != before) return
            // A page that is not continuous with the paper start counts as a failed older page.
            if (!GrokCachePolicy.isContinuousOlderPage(before, page.startIndex, page.turns.size)) {
                olderPageState = GrokOlderPageState.Failed(before)
                _olderPageFailed.value = true
                return
            }

            val older = GrokWindowSnapshot(page.startIndex, mapped(page.turns).map { it.toCached() })
            val merged = GrokCachePolicy.prepend(paperSnapshot(), older)
            // A page that adds no rows, or does not move the start below before, also counts as
            // failed.
            if (older.turns.isEmpty() || merged.startIndex >= before) {
                olderPageState = GrokOlderPageState.Failed(before)
                _olderPageFailed.value = true
                return
            }

            hasLoadedOlderPage = true
            // Read before prependPaper, so the save below follows the window the page was fetched
            // for.
            val detached = _detachedWindow.value
            prependPaper(older)
            ingestInsertedMedia(page)
            // On the live paper the whole paper is saved. A detached window saves only the older
            // page to its archive and lowers archiveStart.
            if (detached == null) {
                persistCache(sessionId)
            } else if (GrokCachePolicy.ownsPaper(sessionId, _open.value?.key, paperAccountId, accountId())) {
                // A detached window keeps its own archive instead of the live cache.
                GrokTranscriptCache.saveOlder(paperAccountId, sessionId, older, requestScope.sourceDeviceId)
                archiveStart = minOf(archiveStart ?: older.startIndex, older.startIndex)
            }
            olderPageState = GrokOlderPageState.Idle
            _olderPageFailed.value = false
        } finally {
            if (GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope)) {
                // A cancelled load must not leave a Loading state behind.
                if (!coroutineContext.isActive) {
                    olderPageState = GrokOlderPageState.Idle
                }
                _loadingOlder.value = false
                refreshOlderSlot()
            }
        }
    }

    fun retryCurrentSession() {
        resetRecoveryBudget()
        _firstScreenExplain.value = false
        val key = _open.value?.key ?: return
        viewModelScope.launch {
            // A blank paper retries as an open, and a paper with rows retries as a header refresh.
            // The two differ in how applyHistoryPage rebuilds and pins.
            val reason = if (_blocks.value.isEmpty()) {
                GrokHistoryPinReason.OPEN
            } else {
                GrokHistoryPinReason.HEADER_REFRESH
            }
            loadHistory(key, reason)
        }
    }

    fun retryCatchUp() {
        resetRecoveryBudget()
        _catchUpFailed.value = false
        val key = _open.value?.key ?: return
        viewModelScope.launch {
            loadHistory(key, GrokHistoryPinReason.CATCH_UP)
        }
    }

    /**
     * Retry the older page that failed.
     */
    fun retryOlderPage() {
        if (!_hasOlder.value) return
        _olderPageFailed.value = false
        val key = _open.value?.key ?: return
        viewModelScope.launch { loadEarlier(key) }
    }

    fun retryAttachment(ref: String) {
        // Needs the media capability and a known source epoch. Without them a retry is ignored.
        if (!historyMediaCapable) return
        val epoch = sourceEpoch ?: return
        currentMediaLoader().retry(ref, epoch)
    }

    fun pauseHistoryRecovery() {
        // Set first, so nothing started during cancellation can restart the watches or recovery.
        recoveryPaused = true
        cancelHistoryRecoveryWork()
        stopPolling()
    }

    internal fun cancelHistoryRecoveryWork() {
        recoveryJob?.cancel()
        firstScreenJob?.cancel()
        // Evaluated before cancelHistoryMedia, which clears mediaOwner and would always make
        // ownership false.
        val canPatchMedia = ownsMedia()
        val cancelledMedia = cancelHistoryMedia()
        if (canPatchMedia) {
            // Media that was still loading goes back to pending.
            val pending = cancelledMedia.filter { ref ->
                paperMedia(ref)?.state == "loading"
            }
            if (pending.isNotEmpty()) patchMedia(pending, "pending", null, null)
        }
    }

    fun resumeHistoryRecovery() {
        // Only acts after a pause. A second resume, or a resume without a pause, returns at once.
        if (!recoveryPaused) return
        recoveryPaused = false
        resetRecoveryBudget()
        startWatching()
        // A history reload runs only if the paper is unverified or a catch-up or older-page load
        // failed.
        if (!historyVerified || _catchUpFailed.value || _olderPageFailed.value) {
            _open.value?.key?.takeIf { !GrokNewSessionPolicy.isDraft(it) }?.let { key ->
                viewModelScope.launch {
                    loadHistory(key, GrokHistoryPinReason.BACKGROUND_RECONCILE)
                }
            }
        }
        // Media that was still pending when recovery paused is requested again under the current
        // epoch.
        if (historyMediaCapable) {
            val epoch = sourceEpoch
            val pending = pendingMediaRefs()
            if (epoch != null && pending.isNotEmpty()) {
                requestHistoryMedia(pending, epoch, true)
            }
        }
    }

    /**
     * Map decoded history turns to blocks, decrypting each entry's text first.
     */
    internal fun mapped(turns: List<GrokHistoryDecodedTurn>): List<GrokBlock> =
        turns.map { turn ->
            val displayed = GrokHistoryRecoveryPolicy.displayTurn(
                turn.copy(text = e2eCodec.decryptEntryText(requestScope.sessionId, turn.text)),
                L10n.isZh(),
            )
            // isUser follows the kind. An empty media list becomes null, which the rest of this
            // class treats as no media.
            GrokBlock(
                id = displayed.id,
                kind = displayed.kind,
                text = displayed.text,
                isUser = displayed.kind == "user",
                media = displayed.media
                    .takeIf { it.isNotEmpty() }
                    ?.map { it.toCcMedia() },
            )
        }

    /**
     * Needs an open session, a pending prompt and no answer in flight. The session, prompt,
     * generation and account are captured, and the answer is applied only if all of them are still
     * current.
     */
    fun answerPending(allow: Boolean) {
        val sessionAtRequest = _open.value ?: return
        val promptId = _pending.value?.promptId ?: return
        if (_confirming.value) return
        val generation = historyGeneration
        val account = accountId()
        _confirming.value = true
        viewModelScope.launch {
            if (!answerPendingIsCurrent(account, generation, sessionAtRequest, promptId)) return@launch
            val result = runCatching {
                api.answerGrokPermission(sessionAtRequest.key, promptId, allow)
            }.getOrElse { e ->
                if (e is CancellationException) throw e
                // A failed call counts as neither accepted nor resolved. The card stays and
                // _confirming is cleared, so the user can answer again.
                false to false
            }
            if (!coroutineContext.isActive ||
                !answerPendingIsCurrent(account, generation, sessionAtRequest, promptId)
            ) return@launch
            val (accepted, resolved) = result
            // An accepted but unresolved answer keeps _confirming set until a control_resolved
            // event clears the card.
            when {
                resolved -> {
                    _pending.value = null
                    _confirming.value = false
                }
                !accepted -> {
                    _confirming.value = false
                }
            }
            // Pulls once so the resolution shows without waiting for the watch, then refreshes the
            // list if still current.
            pull()
            if (isCurrentObservation(account, generation, sessionAtRequest.key)) refresh()
        }
    }

    internal fun answerPendingIsCurrent(
        account: String,
        generation: Int,
        session: QuanemexCloudAPI.GrokSession,
        promptId: String,
    ): Boolean =
        isCurrentObservation(account, generation, session.key) &&
            _pending.value?.promptId == promptId

    /**
     * With no live cursor yet (fromSeq at or below 0), this only starts a history reload when the
     * policy and the in-flight gate allow it. Otherwise it fetches events from the cursor, skips
     * seqs at or below after, routes device tool calls separately, and saves the paper.
     */
    internal suspend fun pull() {
        val session = _open.value ?: return
        if (GrokNewSessionPolicy.isDraft(session.key)) return
        val generation = historyGeneration
        val account = accountId()
        val fromSeq = GrokWatchPolicy.liveAfter(after)
        if (fromSeq <= 0) {
            val runningHistoryCheck = GrokWatchPolicy.shouldRefetchHistory(
                historyVerified = historyVerified,
                isWorking = _isWorking.value,
                recoveryAllowed = recoveryAllowed,
                recoveryPaused = recoveryPaused,
            )
            if (runningHistoryCheck) {
                val canStart = GrokWatchPolicy.shouldStartHistoryFetch(
                    inFlight = historyInFlight,
                    recoveryPaused = recoveryPaused,
                )
                if (canStart) {
                    loadHistory(
                        session.key,
                        if (historyVerified) GrokHistoryPinReason.CATCH_UP
                        else GrokHistoryPinReason.BACKGROUND_RECONCILE,
                    )
                    lastCatchUpMs = System.currentTimeMillis()
                }
            }
            return
        }
        // A failed fetch returns without changes. The next tick tries again.
        val eps = runCatching { api.grokEvents(session.key, fromSeq) }.getOrNull() ?: return
        if (!isCurrentObservation(account, generation, session.key)) return
        for (ev in eps) {
            if (ev.seq <= after) continue
            after = ev.seq
            if (ev.kind == "device_tool_call") {
                handleDeviceTool(ev)
            } else {
                ingestLive(ev)
            }
        }
        persistCache(session.key)
    }

    /** Pulls device_tool_call events from the session list stream and handles each one. */
    internal suspend fun pullDeviceTools() {
        val events =
            runCatching {
                api.grokEvents("__sessions__", listAfter)
            }.getOrNull() ?: return
        for (ev in events) {
            // The cursor moves over every event, including events that are not device tool calls.
            if (ev.seq > listAfter) listAfter = ev.seq
            if (ev.kind != "device_tool_call") continue
            handleDeviceTool(ev)
        }
    }

    /** Sends a pending grok auto-send prompt, opening a draft first when no session is open. */
    internal suspend fun flushPendingInstall() {
        val pending = agentDisplayMode.pendingAutoSend.value ?: return
        if (pending.engine != "grok") return
        // Consumed before sending, so a second flush does not send the same prompt again.
        agentDisplayMode.consumeAutoSend()
        // Opens a draft in "~" when nothing is open.
        if (_open.value == null) openDraft("~")
        send(pending.prompt)
    }

    /** Periodically reloads the open session's history, every 8s. */
    internal suspend fun catchUpFromMacLoop() {
        // Checks every eight seconds and loads only when the catch-up policy and the in-flight
        // gate allow it. The loop ends only when catchUpJob is cancelled.
        while (true) {
            val key = _open.value?.key
            if (key != null && !GrokNewSessionPolicy.isDraft(key)) {
                if (
                    GrokWatchPolicy.shouldCatchUp(
                        _isWorking.value,
                        lastCatchUpMs,
                        System.currentTimeMillis(),
                        recoveryPaused,
                    ) &&
                    GrokWatchPolicy.shouldStartHistoryFetch(historyInFlight, recoveryPaused)
                ) {
                    loadHistory(key, GrokHistoryPinReason.CATCH_UP)
                    lastCatchUpMs = System.currentTimeMillis()
                }
            }
            delay(8_000)
        }
    }

    /**
     * Restarts every watch job from scratch. The session watch, list watch and catch-up loop are
     * launched together, and a degrade check falls back to polling six seconds later if no
     * watch_ok has arrived.
     */
    fun startWatching() {
        if (!active.value || recoveryPaused) return
        watchGeneration += 1
        val accountId = accountId()
        // A new account also resets the turn lifecycle, since the old turn belongs to the other
        // account.
        if (observationAccountId != accountId) {
            observationAccountId = accountId
            updateTurnLifecycle(GrokTurnLifecycleState())
        }
        sessionWatchJob?.cancel()
        listWatchJob?.cancel()
        degradeJob?.cancel()
        catchUpJob?.cancel()
        watchRefreshJob?.cancel()
        watchRefreshJob = null
        watchRefreshQueued = false
        watchRefreshNeedsHistory = false
        lastCatchUpMs = null
        watchStartedAt = System.currentTimeMillis()
        watchOkAt = null
        sessionWatchJob = viewModelScope.launch { consumeSessionWatch() }
        listWatchJob = viewModelScope.launch { consumeListWatch() }
        catchUpJob = viewModelScope.launch { catchUpFromMacLoop() }
        // Falls back to polling when the watch has not become healthy in time.
        degradeJob = viewModelScope.launch {
            delay(6_000)
            if (
                GrokWatchPolicy.shouldDegrade(
                    watchStartedAt,
                    watchOkAt,
                    System.currentTimeMillis(),
                )
            ) {
                startDegradedPoll()
            }
        }
        // Any auto-send prompt waiting for this mode is sent once watching starts.
        viewModelScope.launch { flushPendingInstall() }
    }

    /**
     * Every three seconds: pull the open session, pull device tools, refresh the list, reload
     * history when the policy allows it, and flush auto-sends. When the degrade check in
     * startWatching calls this, the job cancelled first is the caller itself, which has nothing
     * left to do after the call.
     */
    internal fun startDegradedPoll() {
        degradeJob?.cancel()
        degradeJob = viewModelScope.launch {
            while (true) {
                delay(3_000L)
                if (!isActive) break
                if (_open.value != null) pull()
                pullDeviceTools()
                refreshNow()
                val activeKey = _open.value?.key
                if (activeKey != null &&
                    !GrokNewSessionPolicy.isDraft(activeKey) &&
                    GrokWatchPolicy.shouldRefetchHistory(
                        historyVerified = historyVerified,
                        isWorking = _isWorking.value,
                        recoveryAllowed = recoveryAllowed,
                        recoveryPaused = recoveryPaused
                    ) &&
                    GrokWatchPolicy.shouldStartHistoryFetch(historyInFlight, recoveryPaused)
                ) {
                    loadHistory(
                        activeKey,
                        if (historyVerified) {
                            GrokHistoryPinReason.CATCH_UP
                        } else {
                            GrokHistoryPinReason.BACKGROUND_RECONCILE
                        }
                    )
                }
                flushPendingInstall()
            }
        }
    }

    // ---- Degraded long-poll watches ------------------------

    fun isCurrentObservation(
        account: String,
        generation: Int,
        sessionId: String? = _open.value?.key
    ): Boolean {
        return account == accountId() &&
            generation == historyGeneration &&
            sessionId == _open.value?.key
    }

    /**
     * Resubscribes to the session's live stream from the current cursor. The backoff grows 1, 2,
     * 4, 8 and then 15 seconds, and returns to one second on any event. On each drop it starts the
     * degraded poll if the watch had been healthy or no poll is running.
     */
    internal suspend fun consumeSessionWatch() {
        val session = _open.value ?: return                 // no open session → not consuming
        val key = session.key
        if (GrokNewSessionPolicy.isDraft(key)) return
        val generation = historyGeneration
        val accountId = accountId()
        val watchEpoch = watchGeneration
        var backoff = 1_000L
        while (currentCoroutineContext().isActive &&
            watchEpoch == watchGeneration &&
            isCurrentObservation(accountId, generation, key)
        ) {
            try {
                api.grokWatch(key, GrokWatchPolicy.liveAfter(after)).collect { ev ->
                    if (watchEpoch != watchGeneration ||
                        !isCurrentObservation(accountId, generation, key)) return@collect
                    backoff = 1_000L
                    handleWatchEvent(ev)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
            }
            if (watchEpoch != watchGeneration ||
                !isCurrentObservation(accountId, generation, key)) return
            // The live watch dropped: fall back to polling until it reports healthy again
            if (watchOkAt != null || degradeJob?.isActive != true) {
                watchOkAt = null
                startDegradedPoll()
            }
            delay(backoff)
            backoff = (backoff * 2).coerceAtMost(15_000L)
        }
    }

    // sessions_changed → 刷新列表
    internal suspend fun consumeListWatch() {
        // Same reconnect loop and backoff as the session watch, but bound to no session. A dropped
        // list watch does not start the degraded poll.
        val generation = historyGeneration
        val accountId = accountId()
        val watchEpoch = watchGeneration
        var backoff = 1_000L
        while (currentCoroutineContext().isActive &&
            watchEpoch == watchGeneration &&
            isCurrentObservation(accountId, generation)
        ) {
            try {
                api.grokListWatch(listAfter).collect { ev ->
                    if (watchEpoch != watchGeneration ||
                        !isCurrentObservation(accountId, generation)) return@collect
                    backoff = 1_000L
                    handleWatchEvent(ev)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
            }
            if (watchEpoch != watchGeneration ||
                !isCurrentObservation(accountId, generation)) return
            delay(backoff)
            backoff = (backoff * 2).coerceAtMost(15_000L)
        }
    }

    /**
     * Requests are merged into the two flags. A new job starts only when none is running, and it
     * captures the current watch generation.
     */
    internal fun scheduleWatchRefresh(history: Boolean) {
        watchRefreshQueued = true
        watchRefreshNeedsHistory = watchRefreshNeedsHistory || history
        if (watchRefreshJob?.isActive == true) return
        val generation = watchGeneration
        watchRefreshJob = viewModelScope.launch { runWatchRefresh(this, generation) }
    }

    suspend fun handleWatchEvent(event: QuanemexCloudAPI.GrokEvent) {
        when (event.kind) {
            "device_tool_call" -> {
                listAfter = maxOf(listAfter, event.seq)
                handleDeviceTool(event)
            }
            "watch_ok" -> {
                // watch_ok proves the watch is healthy. It stops the degraded poll and schedules a
                // refresh with history.
                after = maxOf(after, event.seq)
                watchOkAt = System.currentTimeMillis()
                degradeJob?.cancel()
                degradeJob = null
                scheduleWatchRefresh(history = true)
            }
            "stream_open" -> {
                // A stream that reopens behind the cursor means events may have been missed. A
                // verified history is demoted to Partial, the lifecycle resets and the cursor
                // moves back to the new stream.
                if (event.seq < after) {
                    if (historyVerified) {
                        historyState = GrokHistorySyncState.Partial
                    }
                    updateTurnLifecycle(GrokTurnLifecycleState())
                }
                after = event.seq
            }
            "sessions_changed" -> {
                listAfter = maxOf(listAfter, event.seq)
                scheduleWatchRefresh(history = false)
            }
            else -> {
                if (event.seq <= after) return   // drop stale/backlog events
                after = event.seq
                ingestLive(event)
                _open.value?.key?.let { persistCache(it) }
            }
        }
    }

    /**
     * Saves the paper only when this view model owns it for the session and account. Delivered
     * outboxes are finalized first, so the cache stores their final form. A save identical to the
     * last one only touches the cache entry.
     */
    internal fun persistCache(sessionId: String) {
        if (!GrokCachePolicy.ownsPaper(sessionId, _open.value?.key, paperAccountId, accountId())) return
        finalizeDeliveredOutboxes()
        val blocks = _blocks.value
        val saveKey = GrokPaperSaveKey(
            blocks = blocks,
            committedStart = committedStart,
            accountId = paperAccountId,
            sessionId = sessionId,
            sourceDeviceId = requestScope.sourceDeviceId,
            outsideWrites = GrokTranscriptCache.outsideWrites,
        )
        if (saveKey.sameAs(lastPaperSave)) {
            GrokTranscriptCache.touch(paperAccountId, sessionId, requestScope.sourceDeviceId)
            return
        }
        GrokTranscriptCache.save(paperAccountId, sessionId, GrokWindowSnapshot(
            committedStart, blocks.map { it.toCached() }
        ), requestScope.sourceDeviceId)
        // archiveStart only moves down to the earliest committed start.
        val existingArchive = archiveStart ?: committedStart
        archiveStart = minOf(existingArchive, committedStart)
        lastPaperSave = saveKey
        // Runs after the save, so rows trimmed from the live head are already in the cache.
        trimDetachedTail()
    }

    internal fun finalizeDeliveredOutboxes() {
        // Finalize delivered outbox blocks and keep the attachments they sent.
        val current = _blocks.value
        // Returns early without rewriting the rows when no delivered outbox is present.
        if (current.none { it.outbox != null && it.delivery == "delivered" }) return
        val accountId = paperAccountId
        val sweep = mutableListOf<String>()
        _blocks.value = current.map { block ->
            val (finalized, kept) = GrokOutboxPolicy.finalizeDelivered(block) { id ->
                GrokTranscriptCache.sentPath(accountId, id)
            }
            sweep.addAll(kept)
            finalized
        }
        if (sweep.isNotEmpty()) {
            GrokTranscriptCache.keepSentAttachments(accountId, sweep)
        }
    }

    /**
     * Applies an accepted history page. Steps: record the capabilities, let the policy accept or
     * reject the page's source, decide pinning and media settling, then either keep the local rows
     * for an authoritative empty page or merge the page. The source cursor is updated, all failure
     * flags are cleared, the canvas is published, and media loading starts. Returns the policy's
     * result for a matched scope.
     */
    internal fun applyHistoryPage(
        page: GrokHistoryDecodedPage,
        reason: GrokHistoryPinReason,
        sessionId: String,
        replaceCachedSpan: Boolean = false,
    ): Boolean {
        val wasMediaCapable = historyMediaCapable
        historyMediaCapable = page.capabilities.historyMedia
        sourceCursorCapable = page.capabilities.sourceCursor
        val current = GrokWindowSnapshot(committedStart, _blocks.value.map { it.toCached() })
        // A header refresh, or opening with an empty paper, allows rebuilding from a different
        // source. Otherwise a page from an unexpected source is rejected and returns false.
        if (!GrokHistoryRecoveryPolicy.shouldAcceptSource(
            currentEpoch = sourceEpoch,
            currentRevision = sourceRevision,
            incomingEpoch = page.sourceEpoch,
            incomingRevision = page.sourceRevision,
            rebuild = reason == GrokHistoryPinReason.HEADER_REFRESH ||
                (reason == GrokHistoryPinReason.OPEN && current.turns.isEmpty()),
            sentExpectedEpoch = GrokHistoryRecoveryPolicy.shouldSendSourceCursor(
                sourceCursorCapable,
                sourceEpoch
            ),
        )) return false

        // Pins to the latest page only when the policy allows it, and after an older page was
        // loaded only for a header refresh.
        val pinToLatest = GrokHistoryRecoveryPolicy.shouldPinToLatest(
            reason,
            current.turns.isNotEmpty()
        ) && (reason == GrokHistoryPinReason.HEADER_REFRESH || !hasLoadedOlderPage)
        val acceptance = GrokHistoryRecoveryPolicy.decidePage(
            page = page,
            hasVisibleItems = current.turns.isNotEmpty(),
        )
        var decoded = mapped(page.turns)
        if (acceptance.settlePending) {
            // Settle the media state of every turn on the page.
            decoded = decoded.map { turn ->
                turn.copy(media = turn.media?.map { media ->
                    val settled = GrokHistoryRecoveryPolicy.settledMedia(media.toDecodedMedia(), true)
                    media.copy(
                        state = settled.state,
                        reason = settled.reason,
                        retryable = settled.retryable,
                    )
                })
            }
        }
        var accepted = GrokWindowSnapshot(page.startIndex, decoded.map { it.toCached() })
        // An authoritative empty page keeps the local rows and counts as a successful load.
        if (page.isAuthoritativeEmpty && current.turns.isNotEmpty()) {
            historyState = acceptance.history
            _catchUpFailed.value = false
            _lastHistoryFailureCode.value = null
            lastFailureRetryable = true
            lastFailureCorrupt = false
            _historyFailed.value = false
            publishCanvas()
            ingestInsertedMedia(page, GrokHistoryRecoveryPolicy.reasksFailedMedia(reason))
            drainVisiblePendingIfNeeded(wasMediaCapable, page)
            return GrokHistoryRecoveryPolicy.loadHistoryReturn(
                scopeMatched = true,
                bodyVerified = acceptance.bodyVerified,
            )
        }
        // Only nonempty pages or authoritative empty pages change the rows. Any other page only
        // updates the state below.
        if (page.turns.isNotEmpty() || page.isAuthoritativeEmpty) {
            lastMacTail = accepted.turns
            accepted = if (replaceCachedSpan) {
                // Replacing the cached span keeps only the unsettled local groups.
                val settledLocal = GrokWindowSnapshot(
                    startIndex = accepted.startIndex,
                    turns = GrokCachePolicy.unsettledLocalGroups(current.turns),
                )
                dropArchive(sessionId)
                GrokCachePolicy.catchUpFromMac(settledLocal, accepted)
            } else {
                GrokCachePolicy.acceptAfterMac(current, accepted, pinToLatest)
            }
            // Media already loaded on local rows is carried over, so a merge does not reset it to
            // pending.
            accepted = GrokCachePolicy.carryLocalMedia(current.turns, accepted)
            // Repaints only when the merge changed something. The save runs either way and
            // deduplicates itself.
            if (GrokCachePolicy.shouldRepaint(current, accepted)) {
                apply(accepted)
                val repaintReason = GrokHistoryPinReason.HEADER_REFRESH
            }
            persistCache(sessionId)
        }
        historyState = acceptance.history
        // Without a source on the page, a verified history supplies epoch and revision.
        if (acceptance.history is GrokHistorySyncState.Verified) {
            sourceEpoch = page.sourceEpoch ?: (acceptance.history as GrokHistorySyncState.Verified).epoch
            sourceRevision = page.sourceRevision ?: (acceptance.history as GrokHistorySyncState.Verified).revision
        } else {
            sourceEpoch = page.sourceEpoch ?: sourceEpoch
            sourceRevision = page.sourceRevision ?: sourceRevision
        }
        _catchUpFailed.value = false
        _lastHistoryFailureCode.value = null
        lastFailureRetryable = true
        lastFailureCorrupt = false
        _historyFailed.value = false
        refreshOlderSlot()
        publishCanvas()
        ingestInsertedMedia(page, GrokHistoryRecoveryPolicy.reasksFailedMedia(reason))
        drainVisiblePendingIfNeeded(wasMediaCapable, page)
        return GrokHistoryRecoveryPolicy.loadHistoryReturn(
            scopeMatched = true,
            bodyVerified = acceptance.bodyVerified,
        )
    }

    /**
     * Records the failure and decides how visible it is. With no rows the history fails. With
     * rows, catch-up and background failures set catchUpFailed and fail only an unverified
     * history. Other reasons keep a verified history (see below), or fail it. Always returns false
     * after scheduling recovery.
     */
    internal fun applyHistoryFailure(
        failure: GrokHistoryRequestFailure,
        reason: GrokHistoryPinReason,
    ): Boolean {
        _lastHistoryFailureCode.value = failure.code
        lastFailureRetryable = failure.retryable
        lastFailureCorrupt = GrokHistoryRecoveryPolicy.isDeterminedCorrupt(
            failure.code,
            failure.retryable,
        )
        if (_blocks.value.isEmpty()) {
            historyState = GrokHistorySyncState.Failed
        } else if (reason == GrokHistoryPinReason.CATCH_UP || reason == GrokHistoryPinReason.BACKGROUND_RECONCILE) {
            _catchUpFailed.value = true
            if (!historyVerified) historyState = GrokHistorySyncState.Failed
        } else if (historyVerified) {
            // A verified history stays verified after a failed refresh.
            _catchUpFailed.value = true
        } else {
            _catchUpFailed.value = true
            historyState = GrokHistorySyncState.Failed
        }
        _historyFailed.value = historyState == GrokHistorySyncState.Failed &&
            _blocks.value.isEmpty()
        refreshOlderSlot()
        publishCanvas()
        // A changed source clears the cursor and restarts the recovery budget before
        // scheduleRecovery, so the retry starts a fresh chain.
        if (failure.code == "source_changed") {
            sourceEpoch = null
            sourceRevision = null
            resetRecoveryBudget()
        }
        scheduleRecovery(failure.code, failure.retryable)
        return false
    }

    /**
     * Maps the policy's canvas onto the transcript phase, from whether rows are visible, whether
     * history is loading and whether an empty history is verified.
     */
    internal fun publishCanvas() {
        _transcriptPhase.value = when (GrokHistoryRecoveryPolicy.canvas(
            hasVisibleItems = _blocks.value.isNotEmpty(),
            loading = historyState == GrokHistorySyncState.Loading,
            verifiedEmpty = historyVerified && _blocks.value.isEmpty(),
        )) {
            GrokHistoryCanvas.LOADING -> GrokTranscriptPhase.LOADING
            GrokHistoryCanvas.CONTENT -> GrokTranscriptPhase.READY
            GrokHistoryCanvas.EMPTY -> GrokTranscriptPhase.EMPTY
            GrokHistoryCanvas.UNAVAILABLE -> GrokTranscriptPhase.FAILED
        }
        if (_blocks.value.isNotEmpty()) _firstScreenExplain.value = false
    }

    /**
     * Restarts the recovery chain's attempts and clock.
     */
    internal fun resetRecoveryBudget() {
        recoveryAttempts = 0
        recoveryStartedAtMs = System.currentTimeMillis()
        recoveryFingerprint = null
        // Drop retryability / corruption from any prior chain. The next
        // failure sets both again before scheduleRecovery runs.
        lastFailureRetryable = true
        lastFailureCorrupt = false
    }

    /**
     * Replaces any earlier timer. The explanation is shown only if the paper is still empty under
     * the same scope eight seconds later.
     */
    internal fun startFirstScreenTimer() {
        firstScreenJob?.cancel()
        // Pin the timer to the request scope current at launch.
        val scope = requestScope
        firstScreenJob = viewModelScope.launch {
            delay(8_000)
            if (!GrokHistoryRecoveryPolicy.acceptsResponse(this@GrokChatViewModel.requestScope, scope)) return@launch
            if (_blocks.value.isEmpty()) _firstScreenExplain.value = true
        }
    }

    /**
     * Fingerprint example: no epoch, no revision and code source_changed give
     * "|-1|source_changed". Nothing is scheduled while paused or once the policy stops the chain.
     * Each scheduled retry counts one attempt, waits the policy's delay with a 0 to 0.3 jitter
     * (one second when the policy gives none), and replaces any pending retry.
     */
    internal fun scheduleRecovery(code: String, retryable: Boolean) {
        val sourceIdentity = listOf(sourceEpoch.orEmpty(), sourceRevision ?: -1, code).joinToString("|")
        if (sourceIdentity != recoveryFingerprint) {
            recoveryFingerprint = sourceIdentity
        }
        val unsupported = code == "unsupported_history"
        if (recoveryPaused) return
        val elapsed = recoveryStartedAtMs?.let { (System.currentTimeMillis() - it) / 1_000.0 } ?: 0.0
        if (!GrokHistoryRecoveryPolicy.shouldContinueAutoRecovery(
            recoveryAttempts,
            elapsed,
            retryable,
            unsupported,
        )) return
        recoveryAttempts += 1
        val delaySeconds = GrokHistoryRecoveryPolicy.retryDelay(
            recoveryAttempts,
            Random.nextDouble(0.0, 0.3),
        ) ?: 1.0
        // Capture the request scope the retry was scheduled under.
        val scope = requestScope
        recoveryJob?.cancel()
        recoveryJob = viewModelScope.launch { scheduleRecovery(delaySeconds, scope) }
    }

    /**
     * Runs only when the policy sees a change in media capability. Refs still pending on the
     * visible rows are then requested with the page's epoch, or the known epoch.
     */
    internal fun drainVisiblePendingIfNeeded(
        wasMediaCapable: Boolean,
        page: GrokHistoryDecodedPage,
    ) {
        if (!GrokHistoryRecoveryPolicy.shouldDrainVisiblePending(wasMediaCapable, historyMediaCapable)) return
        val refs = GrokHistoryRecoveryPolicy.pendingMediaRefs(
            _blocks.value.map { turn ->
                GrokHistoryDecodedTurn(
                    id = turn.id,
                    kind = turn.kind,
                    text = turn.text,
                    media = (turn.media ?: emptyList()).map { it.toDecodedMedia() },
                )
            }
        )
        val captured = page.sourceEpoch ?: sourceEpoch
        if (refs.isNotEmpty() && captured != null) {
            requestHistoryMedia(refs, captured)
        }
    }

    /**
     * Pending refs inserted by this page are requested when the policy starts media. Otherwise
     * they may be settled at once. Separately, the policy may schedule a recovery for an
     * incomplete or failed page, with invalid_response as the default code.
     */
    internal fun ingestInsertedMedia(page: GrokHistoryDecodedPage, force: Boolean = false) {
        val decision = GrokHistoryRecoveryPolicy.decidePage(page, _blocks.value.isNotEmpty())
        val inserted = GrokHistoryRecoveryPolicy.pendingMediaRefs(page.turns)
        if (decision.startMedia) {
            val epoch = page.sourceEpoch ?: sourceEpoch
            if (epoch != null && inserted.isNotEmpty()) requestHistoryMedia(inserted, epoch, force)
        } else if (
            GrokHistoryRecoveryPolicy.shouldSettleInsertedPending(
                settlePending = decision.settlePending,
                insertedPendingRefs = inserted,
            )
        ) settlePendingAttachments(inserted)
        if (
            GrokHistoryRecoveryPolicy.shouldScheduleRecovery(
                historyState,
                hasVisibleItems = _blocks.value.isNotEmpty(),
                outcome = page.outcome,
                bodyComplete = page.bodyComplete,
                retryable = page.failureCode == null || page.failureRetryable,
                sameRevisionCorrupt = lastFailureCorrupt,
            )
        ) scheduleRecovery(page.failureCode ?: "invalid_response", true)
    }

    /**
     * Older rows restored from cache are requested by ref when the source is media-capable and has
     * an epoch. Otherwise their pending media may be settled, so it does not wait forever.
     */
    internal fun ingestCachedOlderMedia(window: GrokWindowSnapshot) {
        val decoded = window.turns.map {
            GrokHistoryDecodedTurn(
                id = it.id,
                kind = it.kind,
                text = it.text,
                media = it.media.orEmpty().map { media -> media.toDecodedMedia() },
            )
        }
        val pending = GrokHistoryRecoveryPolicy.pendingMediaRefs(decoded)
        if (
            GrokHistoryRecoveryPolicy.shouldPostCacheOlderMedia(
                historyMediaCapable,
                sourceEpoch,
            )
        ) {
            val epoch = sourceEpoch
            if (epoch != null && pending.isNotEmpty()) {
                requestHistoryMedia(pending, epoch)
                return
            }
        }
        if (
            GrokHistoryRecoveryPolicy.shouldSettleCacheOlderPending(
                historyMediaCapable,
            ) && GrokHistoryRecoveryPolicy.shouldSettleInsertedPending(
                settlePending = true,
                insertedPendingRefs = pending,
            )
        ) settlePendingAttachments(pending)
    }

    internal fun settlePendingAttachments(refs: List<String>) {
        // Empty refs are removed, so media without a ref never matches and stays untouched.
        val owned = refs.filter(String::isNotEmpty).toSet()
        if (owned.isEmpty()) return
        // Detached rows are settled too; blocks without a matching ref stay the same instance.
        mapDetachedRows { block ->
            val media = block.media
            if (media == null || media.none { (it.ref ?: "") in owned }) block
            else block.copy(
                media = media.map { item ->
                    if ((item.ref ?: "") !in owned) item
                    else {
                        val settled = GrokHistoryRecoveryPolicy.settledMedia(
                            item.toDecodedMedia(),
                            settlePending = true,
                        )
                        item.copy(
                            state = settled.state,
                            reason = settled.reason,
                            retryable = settled.retryable,
                        )
                    }
                },
            )
        }
        // Live rows with no matching media keep the same instance, so unchanged rows keep their
        // identity.
        _blocks.value = _blocks.value.map { block ->
            val media = block.media ?: return@map block
            var changed = false
            val patched = media.map { item ->
                if ((item.ref ?: "") !in owned) item
                else {
                    val settled = GrokHistoryRecoveryPolicy.settledMedia(
                        item.toDecodedMedia(),
                        settlePending = true,
                    )
                    changed = true
                    item.copy(
                        state = settled.state,
                        reason = settled.reason,
                        retryable = settled.retryable,
                    )
                }
            }
            if (changed) block.copy(media = patched) else block
        }
    }

    /** Refs still shown pending in the VM-owned rows. */
    internal fun pendingMediaRefs(): List<String> {
        val seen = mutableSetOf<String>()
        val refs = mutableListOf<String>()
        fun add(items: List<CCMedia>?) {
            items.orEmpty().forEach { item ->
                val ref = item.ref?.takeIf(String::isNotEmpty) ?: return@forEach
                if (ref in seen) return@forEach
                // Media with no state counts as pending. An unavailable item counts only when
                // marked retryable. Each ref is listed once, in row order.
                val visiblePending =
                    (item.state ?: "pending") == "pending" ||
                        (item.state == "unavailable" && item.retryable == true)
                if (visiblePending && seen.add(ref)) refs += ref
            }
        }
        _blocks.value.forEach { add(it.media) }
        return refs
    }

    /**
     * True only when the loader's owner matches the current scope's account and session and the
     * signed-in account.
     */
    internal fun ownsMedia(): Boolean {
        val owner = mediaOwner ?: return false
        return owner.accountId == requestScope.accountId &&
            owner.sessionId == requestScope.sessionId &&
            owner.accountId == accountId()
    }

    /**
     * A loader owned by another scope is cancelled first, so its late results cannot patch this
     * paper.
     */
    internal fun currentMediaLoader(): GrokHistoryMediaLoader {
        if (!ownsMedia()) {
            mediaLoader.cancelAll()
            mediaOwner = requestScope
        }
        return mediaLoader
    }

    /**
     * Returns the refs that were cancelled, so cancelHistoryRecoveryWork can mark them pending
     * again.
     */
    internal fun cancelHistoryMedia(): List<String> {
        mediaOwner = null
        liveMediaReadQueued = false
        return mediaLoader.cancelAll()
    }

    internal fun requestHistoryMedia(
        refs: List<String>,
        epoch: String,
        force: Boolean = false,
    ) {
        // Ignored when the source cannot serve history media or there is nothing to request.
        if (historyMediaCapable && refs.isNotEmpty()) currentMediaLoader().request(refs, epoch, force)
    }

    /**
     * Looks in the live rows first, then in the detached window.
     */
    internal fun paperMedia(ref: String): CCMedia? =
        _blocks.value.firstNotNullOfOrNull { block ->
            block.media?.firstOrNull { it.ref == ref }
        } ?: _detachedWindow.value?.rows.orEmpty().firstNotNullOfOrNull { block ->
            block.media?.firstOrNull { it.ref == ref }
        }

    internal fun applyMediaItem(item: GrokHistoryMediaItemResult) {
        patchMedia(
            listOf(item.ref),
            state = item.state,
            reason = item.reason,
            url = item.url ?: item.thumbUrl,
            retryable = item.retryable,
            filename = item.filename,
            mimeType = item.mimeType,
            mediaId = item.mediaId,
            encrypted = item.encrypted,
            e2eSessionId = item.e2eSessionId,
        )
    }

    /**
     * state and reason are always overwritten, so null clears them. Every other field keeps its
     * old value when null is passed. The detached window is saved only when one of its rows
     * changed, and the live paper is saved afterwards.
     */
    internal fun patchMedia(
        refs: List<String>,
        state: String?,
        reason: String?,
        url: String?,
        retryable: Boolean? = null,
        filename: String? = null,
        mimeType: String? = null,
        mediaId: String? = null,
        encrypted: Boolean? = null,
        e2eSessionId: String? = null,
    ) {
        val owned = refs.toSet()
        if (mapDetachedRows { block ->
                val media = block.media
                if (media == null || media.none { it.ref in owned }) block
                else block.copy(
                    media = media.map { item ->
                        if (item.ref !in owned) item else item.copy(
                            state = state,
                            reason = reason,
                            url = url ?: item.url,
                            retryable = retryable ?: item.retryable,
                            filename = filename ?: item.filename,
                            mimeType = mimeType ?: item.mimeType,
                            mediaId = mediaId ?: item.mediaId,
                            encrypted = encrypted ?: item.encrypted,
                            e2eSessionId = e2eSessionId ?: item.e2eSessionId,
                        )
                    },
                )
            }
        ) saveDetachedWindow()

        _blocks.value = _blocks.value.map { block ->
            val media = block.media ?: return@map block
            var changed = false
            val patched = media.map { item ->
                if (item.ref !in owned) item
                else {
                    changed = true
                    item.copy(
                        state = state,
                        reason = reason,
                        url = url ?: item.url,
                        retryable = retryable ?: item.retryable,
                        filename = filename ?: item.filename,
                        mimeType = mimeType ?: item.mimeType,
                        mediaId = mediaId ?: item.mediaId,
                        encrypted = encrypted ?: item.encrypted,
                        e2eSessionId = e2eSessionId ?: item.e2eSessionId,
                    )
                }
            }
            if (changed) block.copy(media = patched) else block
        }
        persistCache(requestScope.sessionId)
    }

    /**
     * The detached window's start wins while one is shown.
     */
    internal fun paperStart(): Int = _detachedWindow.value?.start ?: committedStart

    internal fun paperSnapshot(): GrokWindowSnapshot {
        _detachedWindow.value?.let { detached ->
            return GrokWindowSnapshot(detached.start, detached.rows.map { it.toCached() })
        }
        return GrokWindowSnapshot(committedStart, _blocks.value.map { it.toCached() })
    }

    /** True when a local archive page is reachable before the paper top. */
    fun canAttachOlderLocal(): Boolean = archiveStart?.let { it < paperStart() } == true

    /**
     * Discards the detached window and forgets the local archive bound, with no cache write.
     */
    internal fun resetWindow() {
        windowJob?.cancel()
        windowJob = null
        _detachedWindow.value = null
        archiveStart = null
    }

    /**
     * Also invalidates the cached transcript, when this view model owns the paper, and forgets the
     * last save so the next persist writes everything again.
     */
    internal fun dropArchive(sessionId: String) {
        windowJob?.cancel()
        _detachedWindow.value = null
        archiveStart = null
        // Owner/session-gated cache clear.
        if (GrokCachePolicy.ownsPaper(sessionId, _open.value?.key, paperAccountId, accountId())) {
            GrokTranscriptCache.invalidate(paperAccountId, sessionId, requestScope.sourceDeviceId)
        }
        lastPaperSave = null
    }

    /** Loads the local archive page before [before]; `null` when none is available. */
    internal suspend fun localOlderPage(before: Int): GrokWindowSnapshot? {
        // Nothing to read when no archive is known or it starts at or after before.
        val paged = archiveStart ?: return null
        if (paged >= before) return null
        val active = requestScope
        val loader = paperAccountId
        val cache = withContext(Dispatchers.IO) {
            localOlderPage(loader, active, paged, before)
        }
        // An empty read raises archiveStart to before, so canAttachOlderLocal returns false until
        // an archive is saved lower again.
        if (cache == null && GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, active)) archiveStart = before
        return cache
    }

    internal fun prependPaper(older: GrokWindowSnapshot) {
        val live = _detachedWindow.value
        // On the live paper, the older rows are merged by the cache policy and applied, which
        // moves committedStart.
        if (live == null) {
            apply(
                GrokCachePolicy.prepend(
                    GrokWindowSnapshot(committedStart, _blocks.value.map { it.toCached() }),
                    older,
                ),
            )
            return
        }

        // Skip older turns whose id or source id is already in the detached
        // window, so no renderer key appears twice.
        val existingIds = live.rows
            .flatMapTo(mutableSetOf()) { row -> listOf(row.id, row.sourceId ?: row.id) }
        val olderRows = older.turns.filter { turn ->
            turn.id !in existingIds && (turn.sourceId ?: turn.id) !in existingIds
        }
        if (olderRows.isEmpty()) return
        // The window's start is the lower of the two starts, and the older rows go in front.
        _detachedWindow.value = GrokDetachedWindow(
            start = minOf(older.startIndex, live.start),
            rows = olderRows.map { it.toBlock(live = true) } + live.rows,
        )
        refreshOlderSlot()
    }

    /**
     * Returns true only when the transform gave back a different instance for some row. Only then
     * is the window replaced.
     */
    internal fun mapDetachedRows(transform: (GrokBlock) -> GrokBlock): Boolean {
        val live = _detachedWindow.value ?: return false
        var rendererIdentityChanged = false
        val rows = live.rows.map { row ->
            transform(row).also { updated ->
                if (updated !== row) rendererIdentityChanged = true
            }
        }
        if (rendererIdentityChanged) _detachedWindow.value = live.copy(rows = rows)
        return rendererIdentityChanged
    }

    internal fun saveDetachedWindow() {
        val live = _detachedWindow.value ?: return
        val scope = requestScope
        // The archive is written only when this view model owns the paper for the scope's session
        // and the account.
        if (!GrokCachePolicy.ownsPaper(
                scope.sessionId, _open.value?.key, paperAccountId, accountId(),
            )
        ) return
        GrokTranscriptCache.saveOlder(
            paperAccountId, scope.sessionId,
            GrokWindowSnapshot(live.start, live.rows.map { it.toCached() }),
            scope.sourceDeviceId,
        )
    }

    // While a detached window is shown, the live rows are trimmed from the
    // head once there are more than 752 of them.
    internal fun trimDetachedTail() {
        if (_detachedWindow.value == null) return
        val rows = _blocks.value
        if (rows.size <= 752) return
        val trim = GrokPaperWindowPolicy.detachedTrim(rows)
        if (trim <= 0) return
        // Moving committedStart by the trimmed count keeps the absolute indexes of the remaining
        // rows the same.
        committedStart += trim
        _blocks.value = rows.drop(trim)
        lastPaperSave = null
    }

    /**
     * Falls back to the literal "signed-out" when storage has no user id.
     */
    internal fun accountId(): String = api.currentUserIdForStorage() ?: "signed-out"

    // Loads the local page before the paper start and prepends it only if the
    // request scope and the paper start are still the ones it was made for.
    fun attachOlderLocal() {
        // Only one window job runs at a time. A second request is ignored while the first is
        // running.
        if (windowJob?.isActive == true) return
        if (!canAttachOlderLocal()) return
        val cursor = paperStart()
        val scope = requestScope
        windowJob = viewModelScope.launch {
            val page = localOlderPage(cursor) ?: return@launch
            if (!GrokHistoryRecoveryPolicy.acceptsResponse(this@GrokChatViewModel.requestScope, scope)
                || paperStart() != cursor) return@launch
            hasLoadedOlderPage = true
            prependPaper(page)
            ingestCachedOlderMedia(page)
        }
    }

    /**
     * Extends a detached window downwards from its end. Example: start 100 with 50 rows gives a
     * cursor of 150. If committedStart is at or below 150, the window merges into the live rows at
     * once. A missing newer page reanchors to the live tail.
     */
    fun attachNewerLocal() {
        val live = _detachedWindow.value ?: return
        if (windowJob?.isActive == true) return
        val cursor = live.start + live.rows.size
        if (cursor >= committedStart) {
            mergeDetached()
            return
        }
        val scope = requestScope
        val accountId = paperAccountId
        windowJob = viewModelScope.launch {
            val page = withContext(Dispatchers.IO) {
                NewerLocalPageLoader(accountId, scope, cursor, this@GrokChatViewModel)(this)
            }
            val currentDetached = _detachedWindow.value
            // Dropped if the scope changed or the detached window was replaced while the page
            // loaded.
            if (!GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope) ||
                currentDetached !== live) return@launch
            if (page == null) {
                reanchorToLatest()
                return@launch
            }
            _detachedWindow.value = live.copy(
                rows = live.rows + page.turns.map { it.toBlock(live = true) }
            )
            if (cursor + page.turns.size >= committedStart) mergeDetached()
        }
    }

    internal fun mergeDetached() {
        val live = _detachedWindow.value ?: return
        // Example: start 100, 60 rows and committedStart 140 give an overlap of 20. The last 20
        // detached rows are dropped, rows with ids already live are skipped, and committedStart
        // becomes 100.
        val rawOverlap = (live.start + live.rows.size - committedStart).coerceAtLeast(0)
        val ids = _blocks.value.mapTo(mutableSetOf()) { it.id }
        // Drop the detached rows that overlap committedStart and those already
        // present in the live rows, then put the rest in front of them.
        val detachedTail = live.rows
            .dropLast(rawOverlap)
            .filterNot { it.id in ids }
        _detachedWindow.value = null
        committedStart = live.start
        _blocks.value = detachedTail + _blocks.value
        lastPaperSave = null
        refreshOlderSlot()
    }

    // Drops the rows before keepFromId, from the detached window if one is
    // shown, otherwise from the live rows after persisting them.
    fun unloadWindowHead(keepFromId: String) {
        _detachedWindow.value?.let { live ->
            val index = live.rows.indexOfFirst { it.id == keepFromId }
            // Returns when the id is not found, or is already the first row.
            if (index <= 0) return
            archiveStart = minOf(archiveStart ?: live.start, live.start)
            _detachedWindow.value = GrokDetachedWindow(live.start + index, live.rows.drop(index))
            refreshOlderSlot()
            return
        }
        val rows = _blocks.value
        val local = rows.indexOfFirst { it.id == keepFromId }
        // The head cut is aligned by the paper window policy, so it may differ from the row index.
        // Nothing happens when no rows would be removed or the paper is not owned.
        val removeCount = GrokPaperWindowPolicy.alignedHeadCut(rows, local)
        val key = _open.value?.key ?: return
        if (removeCount <= 0 || !GrokCachePolicy.ownsPaper(
                key, key, paperAccountId, accountId())
        ) return
        // Persist the whole visible paper before discarding any prefix.
        persistCache(key)
        archiveStart = minOf(archiveStart ?: committedStart, committedStart)
        committedStart += removeCount
        _blocks.value = rows.drop(removeCount)
        lastPaperSave = null
        refreshOlderSlot()
    }

    /**
     * On a detached window, this drops the rows from fromId on. On the live paper, it moves the
     * rows before fromId into a new detached window and drops an aligned segment from the live
     * head. Drafts and papers that are not owned are left alone.
     */
    fun unloadWindowTail(fromId: String) {
        _detachedWindow.value?.let { live ->
            val index = live.rows.indexOfFirst { it.id == fromId }
            if (index <= 0) return
            _detachedWindow.value = live.copy(rows = live.rows.take(index))
            return
        }
        val rows = _blocks.value
        val local = rows.indexOfFirst { it.id == fromId }
        val key = _open.value?.key ?: return
        if (local <= 0 || GrokNewSessionPolicy.isDraft(key) || !GrokCachePolicy.ownsPaper(
                key, key, paperAccountId, accountId())) return
        // Saved before any row is dropped, so the detached and dropped rows stay in the cache.
        persistCache(key)
        archiveStart = minOf(archiveStart ?: committedStart, committedStart)
        _detachedWindow.value = GrokDetachedWindow(
            start = committedStart,
            rows = rows.take(local),
        )
        // The live rows lose the segment the policy chooses, and committedStart moves by the same
        // count.
        val drop = GrokPaperWindowPolicy.detachedSegmentStart(rows, local)
        committedStart += drop
        _blocks.value = rows.drop(drop)
        lastPaperSave = null
        refreshOlderSlot()
    }

    /**
     * Returns whether a detached window was dropped. Any window load still running is cancelled
     * first.
     */
    fun reanchorToLatest(): Boolean {
        if (_detachedWindow.value == null) return false
        windowJob?.cancel()
        _detachedWindow.value = null
        refreshOlderSlot()
        _reanchorEpoch.value++
        return true
    }

    /**
     * The tail runs first. It may detach a window, and the head cut then applies to that window.
     */
    fun shrinkWindow(keepFromId: String?, dropFromId: String?) {
        dropFromId?.let(::unloadWindowTail)
        keepFromId?.let(::unloadWindowHead)
    }

    internal fun apply(
        snapshot: GrokWindowSnapshot,
        live: Boolean = true,
    ) {
        // Rows with a live delivery in the queue take that delivery and drop any stored failure,
        // so a repaint cannot show an old failure for a send that is still in flight.
        val blocks = snapshot.turns.map { turn ->
            val block = turn.toBlock(live)
            val delivery = sendQueue.liveDelivery(block.id)
            if (delivery != null) block.copy(delivery = delivery, failure = null) else block
        }
        val nextStart = snapshot.startIndex
        // For live snapshots, an unchanged window returns before any write, so observers see no
        // new value.
        if (
                live &&
                GrokWindowSnapshot(
                    committedStart,
                    _blocks.value.map { it.toCached() },
                ) == GrokWindowSnapshot(nextStart, blocks.map { it.toCached() })
        ) return
        committedStart = nextStart
        _blocks.value = blocks
        refreshOlderSlot()
    }

    /**
     * The policy weighs the paper start, verification, a verified empty history and a running
     * older load.
     */
    internal fun refreshOlderSlot() {
        val start = paperStart()
        _hasOlder.value = GrokHistoryRecoveryPolicy.showOlderSlot(
            startIndex = start,
            historyVerified = historyVerified,
            verifiedEmpty = historyVerified && _blocks.value.isEmpty(),
            isLoadingOlder = _loadingOlder.value,
        )
    }

    /**
     * The only writer of turnLifecycle. Bumping activityRevision first lets refreshNow and
     * cancelTurn notice that their snapshot is stale.
     */
    internal fun updateTurnLifecycle(next: GrokTurnLifecycleState) {
        activityRevision++
        turnLifecycle = next
        _isWorking.value = next.isWorking()
        _workPhase.value = next.label
        _workingSince.value = next.startedAtMs
    }

    /** Fold a session snapshot into the local turn lifecycle. */
    internal fun applyWorking(s: QuanemexCloudAPI.GrokSession?) {
        // dispatchBusy is true only while the queue is busy and the lifecycle tracks a local
        // request.
        updateTurnLifecycle(
            turnLifecycle.snapshot(
                activity = s?.activity,
                phase = s?.tuiPhase,
                startedAt = s?.phaseStartedAt,
                label = s?.tuiLabel,
                dispatchBusy = sendQueue.busy && turnLifecycle.localRequestId != null,
                nowMs = System.currentTimeMillis(),
            )
        )
    }

    /**
     * Starts the local waiting state for the request just sent, before the server reports any
     * activity.
     */
    internal fun beginLocalWaiting(requestId: String) {
        updateTurnLifecycle(
            turnLifecycle.phoneSend(
                requestId = requestId,
                nowMs = System.currentTimeMillis(),
            )
        )
    }

    /** Apply a live `activity_status`; inactive resets the turn lifecycle. */
    internal fun applyActivityEvent(event: QuanemexCloudAPI.GrokEvent) {
        // A missing active flag leaves the lifecycle unchanged.
        when (event.active) {
            false -> updateTurnLifecycle(GrokTurnLifecycleState())
            true -> updateTurnLifecycle(
                turnLifecycle.snapshot(
                    activity = "working",
                    phase = event.tuiPhase ?: event.phase,
                    startedAt = event.startedAt,
                    label = event.label,
                    dispatchBusy = sendQueue.busy && turnLifecycle.localRequestId != null,
                    nowMs = System.currentTimeMillis(),
                )
            )
            null -> Unit
        }
    }

    /**
     * Routes a live event. Receipts, turn ends, activity and control events change state and
     * return. Other events may be held while a history read is open. Media-only user or text
     * events attach media, and the rest paint text. A replayed event carries its plaintext and
     * skips both decryption and holding.
     */
    internal fun ingestLive(event: QuanemexCloudAPI.GrokEvent, replayText: String? = null) {
        when (event.kind) {
            "history_snapshot", "history_media" -> return
            "send_receipt" -> {
                applySendReceipt(event)
                return
            }
            "done", "turn_completed", "turn_ended" -> {
                // Ending the turn also refreshes the list, so the session's status catches up.
                updateTurnLifecycle(GrokTurnLifecycleState())
                refresh()
                return
            }
            "cancelled" -> {
                updateTurnLifecycle(GrokTurnLifecycleState())
                refresh()
                return
            }
            "activity_status" -> {
                applyActivityEvent(event)
                return
            }
            "control_request" -> {
                _pending.value = event
                _confirming.value = false
                return
            }
            "control_resolved" -> {
                // Only clear the card we're actually showing.
                if (event.promptId == _pending.value?.promptId && event.ok == true) {
                    _pending.value = null
                    _confirming.value = false
                }
                return
            }
        }
        // A live error that is not control noise ends the visible turn.
        if (
            replayText == null &&
            event.kind == "error" &&
            !GrokTranscriptPolicy.isControlNoise(event.text)
        ) {
            updateTurnLifecycle(GrokTurnLifecycleState())
        }
        // Nothing is painted when no session is open.
        val s = _open.value ?: return
        val plaintext = replayText ?: e2eCodec.decryptEntryText(s.key, event.text)
        if (replayText == null && (GrokTranscriptPolicy.isDisplayableKind(event.kind) ||
                event.kind == "tool_call_update")
        ) {
            // Text, thought and user chunks carry no source id, so the gate matches them by
            // content instead.
            val sourceId = if (event.kind == "text" || event.kind == "thought" || event.kind == "user") null else event.id
            val held = GrokHistoryLiveGate.Held(event, event.seq, sourceId, plaintext)
            if (heldCatchUpEvents.hold(held, requestScope)) return
        }
        // Only user and text events can carry media here. A blank text with media only attaches
        // the media.
        val media = (if (event.kind == "user" || event.kind == "text") event.media else null).orEmpty()
        if (media.isNotEmpty() && plaintext.isBlank()) {
            attachLiveMedia(event, media)
        } else {
            ingestLiveText(event, plaintext, s.key)
            if (media.isNotEmpty()) attachLiveMedia(event, media)
        }
    }

    /**
     * Merges the media into the turn the cache policy finds. Without a match, a media-only row
     * keyed by seq and kind is appended. Pending refs are then requested directly when the source
     * supports history media, or through a canonical history read otherwise.
     */
    internal fun attachLiveMedia(
        event: QuanemexCloudAPI.GrokEvent,
        media: List<CCMedia>,
    ) {
        val blocks = _blocks.value
        val target = GrokCachePolicy.liveMediaTarget(
            turns = blocks.map { it.toCached() },
            turnId = event.mediaTurnId,
            kind = event.kind,
        )
        _blocks.value = if (target != null) {
            blocks.toMutableList().also { children ->
                children[target] = children[target].copy(
                    media = GrokCachePolicy.mergeMedia(children[target].media, media),
                )
            }
        } else {
            blocks + GrokBlock(
                id = "${event.seq}-${event.kind}",
                kind = event.kind,
                text = "",
                isUser = event.kind == "user",
                media = media,
                sourceId = event.mediaTurnId,
            )
        }
        // A live row makes the paper visible, so a Loading state is downgraded to Unknown.
        if (historyState == GrokHistorySyncState.Loading) {
            historyState = GrokHistorySyncState.Unknown
        }
        refreshOlderSlot()
        publishCanvas()
        val lazy = media.filter { it.state == null || it.state == "pending" }
        val refs = lazy.mapNotNull { it.ref }
        if (refs.isNotEmpty()) {
            val epoch = sourceEpoch
            if (historyMediaCapable && epoch != null) {
                requestHistoryMedia(refs, epoch)
                return
            }
            requestCanonicalReadForLiveMedia()
        }
    }

    /**
     * Skipped for drafts or when nothing is open. While another read holds the claim, the read is
     * queued for loadHistory's finally to start.
     */
    internal fun requestCanonicalReadForLiveMedia() {
        val sessionKey = _open.value?.key ?: return
        if (GrokNewSessionPolicy.isDraft(sessionKey)) return
        // Defer while another history read is running.
        if (historyInFlight) {
            liveMediaReadQueued = true
            return
        }
        viewModelScope.launch {
            loadHistory(
                sessionKey,
                GrokHistoryPinReason.CATCH_UP,
            )
        }
    }

    /**
     * Paints one live text event. Agent chunks of the same kind are appended to the last row. Tool
     * updates rewrite their row, matched by id. A user event may fill in, or mark as delivered,
     * the row the user just sent instead of adding a duplicate. Anything else displayable with
     * text is appended.
     */
    internal fun ingestLiveText(e: QuanemexCloudAPI.GrokEvent, text: String, key: String) {
        // Merge consecutive chunks of the same block kind (agent prose).
        val tail = _blocks.value.lastOrNull()
        if (tail != null && !tail.isUser && GrokLivePaintPolicy.appendsToLast(tail.kind, e.kind)) {
            _blocks.value = _blocks.value.dropLast(1) +
                tail.copy(text = tail.text + text)
        } else {
            // The id comes from the event id, or else from "tool-" plus the tool call id.
            val toolUpdateId = e.id ?: e.toolCallId?.let { "tool-$it" }
            when {
                (e.kind == "tool_call" || e.kind == "tool_call_update") && toolUpdateId != null -> {
                    // Tool updates rewrite the matching tool row instead of appending a new one.
                    val idx = _blocks.value.indexOfFirst { it.id == toolUpdateId }
                    if (text.isNotBlank()) {
                        if (idx >= 0) {
                            val merged = _blocks.value.toMutableList()
                            merged[idx] = merged[idx].copy(
                                text = GrokLivePaintPolicy.toolUpdateText(
                                    merged[idx].text,
                                    text,
                                    e.toolTextMode,
                                ),
                            )
                            _blocks.value = merged
                        } else {
                            _blocks.value = _blocks.value + GrokBlock(
                                id = toolUpdateId,
                                kind = "tool_call",
                                isUser = false,
                                text = GrokLivePaintPolicy.toolUpdateText(
                                    "Tool",
                                    text,
                                    e.toolTextMode,
                                ),
                            )
                        }
                        if (historyState == GrokHistorySyncState.Loading) {
                            historyState = GrokHistorySyncState.Unknown
                        }
                        refreshOlderSlot()
                        publishCanvas()
                    }
                }
                // A tool update with no id replaces the text of a trailing tool row.
                e.kind == "tool_call_update" &&
                    tail != null &&
                    (tail.kind == "tool_call" || tail.kind == "tool_call_update") &&
                    text.isNotBlank() -> {
                    _blocks.value = _blocks.value.dropLast(1) + tail.copy(text = text)
                }
                GrokTranscriptPolicy.isDisplayableKind(e.kind) && text.isNotBlank() -> {
                    val isUser = e.kind == "user"
                    if (isUser) {
                        // A user row already known by this source id only gets missing text filled in.
                        val idx = e.id?.let { id ->
                            _blocks.value.indexOfFirst { b -> (b.sourceId ?: b.id) == id }
                        } ?: -1
                        // A known user row is never duplicated. Its text is filled in only when
                        // blank.
                        if (idx >= 0) {
                            val m = _blocks.value[idx]
                            if (m.text.isBlank()) {
                                val merged = _blocks.value.toMutableList()
                                merged[idx] = m.copy(text = text)
                                _blocks.value = merged
                                return
                            }
                            return
                        }

                        // The last row is the user's own send, and the policy matches this text as
                        // its echo. The row is marked delivered and takes the server's id.
                        val bareTail = _blocks.value.lastOrNull()
                        if (
                            bareTail != null &&
                            bareTail.isUser &&
                            GrokSendDeliveryPolicy.permitsUserTextMatch(
                                e.id,
                                bareTail.sourceId,
                                bareTail.delivery,
                            ) &&
                            GrokSendDeliveryPolicy.mergeIncomingUser(
                                bareTail.text,
                                bareTail.delivery,
                                text,
                            )
                        ) {
                            _blocks.value = _blocks.value.dropLast(1) + bareTail.copy(
                                delivery = "delivered",
                                sourceId = e.id ?: bareTail.sourceId,
                            )
                            persistCache(key)
                            return
                        }

                        // Otherwise the last user row may still absorb the echo, if the policy
                        // reads this text as its echo given the kinds of the rows after it.
                        val idxUser = _blocks.value.indexOfLast { it.isUser || it.kind == "user" }
                        if (
                            idxUser >= 0 &&
                            GrokSendDeliveryPolicy.permitsUserTextMatch(
                                e.id,
                                _blocks.value[idxUser].sourceId,
                                _blocks.value[idxUser].delivery,
                            )
                        ) {
                            val user = _blocks.value[idxUser]
                            val tailAfter = _blocks.value.drop(idxUser + 1).map { it.kind }
                            if (GrokSendDeliveryPolicy.liveUserIsEcho(
                                    user.text,
                                    user.delivery,
                                    tailAfter,
                                    text,
                                )
                            ) {
                                // An absorbed echo reads as delivered.
                                val base = if (
                                    GrokSendDeliveryPolicy.absorbsMacEcho(user.delivery)
                                ) {
                                    "delivered"
                                } else {
                                    user.delivery
                                }
                                val merged = _blocks.value.toMutableList()
                                merged[idxUser] = user.copy(
                                    delivery = base,
                                    sourceId = e.id ?: user.sourceId,
                                )
                                _blocks.value = merged
                                persistCache(key)
                                return
                            }
                        }
                    }
                    // A row without an event id gets an id built from seq and kind.
                    _blocks.value = _blocks.value + GrokBlock(
                        id = e.id ?: "${e.seq}-${e.kind}",
                        kind = e.kind,
                        text = text,
                        isUser = e.kind == "user",
                    )
                    if (historyState == GrokHistorySyncState.Loading) {
                        historyState = GrokHistorySyncState.Unknown
                    }
                    refreshOlderSlot()
                    publishCanvas()
                }
            }
        }
    }

    /**
     * Events without a call id or a tool are ignored. The rest are handled asynchronously.
     */
    internal fun handleDeviceTool(e: QuanemexCloudAPI.GrokEvent) {
        val callId = e.callId ?: return
        val tool = e.tool ?: return
        viewModelScope.launch {
            handleDeviceTool(tool, callId, e)
        }
    }
}

/**
 * A block failure wins over an outbox failure. Either is shown only while the delivery is
 * "failed", and retry and sign-in are offered only when the outbox policy lists those actions.
 */
internal fun GrokBlock.toTUIBlock(): GrokTUIBlock {
    val failure = this.failure ?: outbox?.failure
    // A failure is only shown while the block's delivery is "failed".
    val pendingFailure = failure?.takeIf { delivery == "failed" }
    val actions = GrokOutboxPolicy.failedActions(pendingFailure, outbox)
    return GrokTUIBlock(
        id = id,
        kind = kind,
        text = GrokOutboxPolicy.displayText(text, outbox, delivery),
        isUser = isUser,
        delivery = delivery,
        media = GrokOutboxPolicy.displayMedia(media, outbox, delivery),
        failure = pendingFailure,
        retryable = actions.contains(GrokFailedAction.RETRY),
        signIn = actions.contains(GrokFailedAction.SIGN_IN),
        handOffUnknown = handOffUnknown,
        sentAt = sentAt,
    )
}

/**
 * The delivery goes through the persist policy, so cached rows store only a delivery form the
 * policy allows to persist.
 */
internal fun GrokBlock.toCached(): GrokCachedTurn = GrokCachedTurn(
    id = id,
    kind = kind,
    text = text,
    isUser = isUser,
    delivery = GrokSendDeliveryPolicy.persist(delivery),
    media = media,
    sourceId = sourceId,
    outbox = outbox,
    failure = failure,
    waitingSince = waitingSince,
    handOffUnknown = handOffUnknown,
    sentAt = sentAt,
)

/**
 * Live rows and restored rows restore their delivery through different policy functions.
 */
internal fun GrokCachedTurn.toBlock(live: Boolean = false): GrokBlock = GrokBlock(
    id = id,
    kind = kind,
    text = text,
    isUser = isUser,
    delivery = if (live) GrokSendDeliveryPolicy.restoreLive(delivery) else GrokSendDeliveryPolicy.restore(delivery),
    media = media,
    sourceId = sourceId,
    outbox = outbox,
    failure = failure,
    waitingSince = waitingSince,
    handOffUnknown = handOffUnknown,
    sentAt = sentAt,
)

/**
 * Copies every field as it is, including ref and load state, so the loader can track the media.
 */
internal fun GrokHistoryDecodedMedia.toCcMedia(): CCMedia = CCMedia(
    mediaId = mediaId,
    url = url,
    filename = filename,
    mimeType = mimeType,
    sizeBytes = sizeBytes,
    thumbUrl = thumbUrl,
    encrypted = encrypted,
    e2eSessionId = e2eSessionId,
    ref = ref,
    state = state,
    reason = reason,
    retryable = retryable,
    width = width,
    height = height,
    expiresAt = expiresAt,
)

/**
 * Missing values get defaults: an empty ref, the "pending" state and not retryable. So media
 * without a state reads as pending, the same way pendingMediaRefs treats it.
 */
internal fun CCMedia.toDecodedMedia(): GrokHistoryDecodedMedia = GrokHistoryDecodedMedia(
    ref = ref.orEmpty(),
    state = state ?: "pending",
    filename = filename,
    mimeType = mimeType,
    retryable = retryable ?: false,
    reason = reason,
    url = url,
    thumbUrl = thumbUrl,
    mediaId = mediaId,
    encrypted = encrypted,
    e2eSessionId = e2eSessionId,
    sizeBytes = sizeBytes,
    width = width,
    height = height,
    expiresAt = expiresAt,
)
