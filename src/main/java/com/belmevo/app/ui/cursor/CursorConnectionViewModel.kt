package com.belmevo.app.ui.cursor

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ViewModel
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.service.CursorOngoingNotifier
import com.belmevo.app.ui.cc.AgentDisplayMode
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the connection, session list, history window, sending and model state behind one Cursor
 * connection screen. Each observable value is a MutableStateFlow paired with a read-only view.
 */
class CursorConnectionViewModel(
    val context: Context,
    val api: QuanemexCloudAPI,
    val displayMode: AgentDisplayMode,
    private val keyStore: E2EKeyStore,
    private val prefs: PreferencesManager,
    val store: CursorSessionStore,
    private val delivery: CursorReliableDelivery,
    private val notifier: CursorOngoingNotifier,
    private val accounts: AccountSubscriptionStore,
) : ViewModel() {

    /**
     * 2^53 - 1 is the largest integer an IEEE 754 double holds exactly, so this sentinel survives
     * any round trip through a double unchanged. The attachment cap works out as 25 * 1024 * 1024
     * = 26214400 bytes.
     */
    companion object {
        // 2^53 - 1
        private const val LATEST_HISTORY_SEQUENCE = 9007199254740991L
        // 25 MiB
        private const val MAX_ATTACHMENT_BYTES = 26214400
    }

    /**
     * Backing flows without the private modifier, such as this one, can be written by code outside
     * this class. The matching read-only views stay private.
     */
    val _active = MutableStateFlow(false)
    private val active: StateFlow<Boolean> = _active.asStateFlow()
    private val _online = MutableStateFlow(false)
    private val online: StateFlow<Boolean> = _online.asStateFlow()
    private val _phase = MutableStateFlow<CursorConnectionPhase?>(null)
    private val phase: StateFlow<CursorConnectionPhase?> = _phase.asStateFlow()
    val _cliBlock = MutableStateFlow<CursorCliBlock?>(null)
    private val cliBlock: StateFlow<CursorCliBlock?> = _cliBlock.asStateFlow()
    val _sessions = MutableStateFlow<List<CursorSession>>(emptyList())
    private val sessions: StateFlow<List<CursorSession>> = _sessions.asStateFlow()
    private val _capabilities = MutableStateFlow<CursorCapabilities?>(null)
    private val capabilities: StateFlow<CursorCapabilities?> = _capabilities.asStateFlow()
    private val _runtimeKind = MutableStateFlow<String?>(null)
    private val runtimeKind: StateFlow<String?> = _runtimeKind.asStateFlow()
    private val _canCreateTask = MutableStateFlow(false)
    private val canCreateTask: StateFlow<Boolean> = _canCreateTask.asStateFlow()
    val _selected = MutableStateFlow<CursorSession?>(null)
    private val selected: StateFlow<CursorSession?> = _selected.asStateFlow()
    val _state = MutableStateFlow<CursorSessionState?>(null)
    private val state: StateFlow<CursorSessionState?> = _state.asStateFlow()
    private val _loading = MutableStateFlow(false)
    private val loading: StateFlow<Boolean> = _loading.asStateFlow()
    val _historyState = MutableStateFlow<String?>(null)
    private val historyState: StateFlow<String?> = _historyState.asStateFlow()
    private val _historyFailure = MutableStateFlow<CursorHistoryFailure?>(null)
    private val historyFailure: StateFlow<CursorHistoryFailure?> = _historyFailure.asStateFlow()
    private val _sourceMissing = MutableStateFlow(false)
    private val sourceMissing: StateFlow<Boolean> = _sourceMissing.asStateFlow()
    private val _revalidateRequests = MutableStateFlow(0)
    private val revalidateRequests: StateFlow<Int> = _revalidateRequests.asStateFlow()
    /**
     * A plain set rather than a flow, so adding or removing entries notifies no collector.
     */
    private val seenContentSessions: MutableSet<String> = mutableSetOf()
    private val _conversationRefreshState = MutableStateFlow<String?>(null)
    private val conversationRefreshState: StateFlow<String?> = _conversationRefreshState.asStateFlow()
    private val _paperLoading = MutableStateFlow(false)
    private val paperLoading: StateFlow<Boolean> = _paperLoading.asStateFlow()
    private val _sending = MutableStateFlow(false)
    private val sending: StateFlow<Boolean> = _sending.asStateFlow()
    val _lastDeliveryState = MutableStateFlow<String?>(null)
    private val lastDeliveryState: StateFlow<String?> = _lastDeliveryState.asStateFlow()
    val _error = MutableStateFlow<String?>(null)
    private val error: StateFlow<String?> = _error.asStateFlow()
    private val _newTaskRequested = MutableStateFlow(false)
    private val newTaskRequested: StateFlow<Boolean> = _newTaskRequested.asStateFlow()
    private val _requests = MutableStateFlow<List<CursorControlRequest>>(emptyList())
    private val requests: StateFlow<List<CursorControlRequest>> = _requests.asStateFlow()
    val _confirmingIds = MutableStateFlow<Set<String>>(emptySet())
    private val confirmingIds: StateFlow<Set<String>> = _confirmingIds.asStateFlow()
    val _composerRestore = MutableStateFlow<CursorComposerRestore?>(null)
    private val composerRestore: StateFlow<CursorComposerRestore?> = _composerRestore.asStateFlow()
    /**
     * Like seenContentSessions, changes here emit nothing to observers.
     */
    private val resending: MutableSet<String> = mutableSetOf()
    val _mergingReview = MutableStateFlow(false)
    private val mergingReview: StateFlow<Boolean> = _mergingReview.asStateFlow()
    val _firstLoadDone = MutableStateFlow(false)
    private val firstLoadDone: StateFlow<Boolean> = _firstLoadDone.asStateFlow()
    private val _everBound = MutableStateFlow(false)
    private val everBound: StateFlow<Boolean> = _everBound.asStateFlow()
    private val _continuationAcknowledged = MutableStateFlow(false)
    private val continuationAcknowledged: StateFlow<Boolean> = _continuationAcknowledged.asStateFlow()
    private val _officialModels = MutableStateFlow<List<CursorOfficialModel>>(emptyList())
    private val officialModels: StateFlow<List<CursorOfficialModel>> = _officialModels.asStateFlow()
    private val _modelsFetching = MutableStateFlow(false)
    private val modelsFetching: StateFlow<Boolean> = _modelsFetching.asStateFlow()
    private val _modelsFetchFailed = MutableStateFlow(false)
    private val modelsFetchFailed: StateFlow<Boolean> = _modelsFetchFailed.asStateFlow()
    private val _usageSnapshot = MutableStateFlow<CursorUsagePolicy.OfficialWindow?>(null)
    private val usageSnapshot: StateFlow<CursorUsagePolicy.OfficialWindow?> = _usageSnapshot.asStateFlow()
    private val _selectedModelId = MutableStateFlow<String?>(null)
    private val selectedModelId: StateFlow<String?> = _selectedModelId.asStateFlow()
    private val _windowStart = MutableStateFlow(0)
    private val windowStart: StateFlow<Int> = _windowStart.asStateFlow()
    private val _hasOlder = MutableStateFlow(false)
    private val hasOlder: StateFlow<Boolean> = _hasOlder.asStateFlow()
    val _detachedWindow = MutableStateFlow<CursorDetachedWindow?>(null)
    private val detachedWindow: StateFlow<CursorDetachedWindow?> = _detachedWindow.asStateFlow()
    private val _reanchorEpoch = MutableStateFlow(0)
    private val reanchorEpoch: StateFlow<Int> = _reanchorEpoch.asStateFlow()
    private val connectionReducer = CursorConnectionReducer()
    /**
     * Starts at 0. Increments and decrements are atomic, so concurrent changes don't lose a count.
     */
    private val inFlight = AtomicInteger()
    /**
     * Starts null. Because the type is nullable, null is a separate state from an empty map.
     */
    var writableTwins: Map<String, String>? = null

    /**
     * LinkedHashMap keeps insertion order, so iterating these maps visits keys in the order they
     * were first added. Replacing the value of an existing key keeps that key's position.
     */
    val streamStates: MutableMap<String, CursorSessionState> = LinkedHashMap()
    val streamEpochs: MutableMap<String, String> = LinkedHashMap()
    val epochPolicy = CursorStreamEpochPolicy()
    private var selectedSourceDeviceId: String? = null
    val _continuationTarget = MutableStateFlow<String?>(null)
    private val continuationTarget: StateFlow<String?> = _continuationTarget.asStateFlow()
    val _openingContinuation = MutableStateFlow(false)
    private val openingContinuation: StateFlow<Boolean> = _openingContinuation.asStateFlow()
    private val _turnWasInterrupted = MutableStateFlow(false)
    private val turnWasInterrupted: StateFlow<Boolean> = _turnWasInterrupted.asStateFlow()
    private val appLifecycleObserver = object : DefaultLifecycleObserver {}
    /**
     * Reassigned as a whole list rather than mutated in place, and it is not a flow, so observers
     * are not told when it changes.
     */
    var pendingSends: List<CursorPendingSend> = emptyList()
    val retryingIntents: MutableSet<String> = mutableSetOf()
    private val _olderHistoryFailure = MutableStateFlow<String?>(null)
    private val olderHistoryFailure: StateFlow<String?> = _olderHistoryFailure.asStateFlow()
    /**
     * Insertion-ordered like streamStates, keyed by string with one Job per key. Putting a new Job
     * under an existing key drops the map's reference to the old Job but does not cancel it.
     */
    val reconciliationJobs: MutableMap<String, Job> = LinkedHashMap()
    private val _stopRequestedTarget = MutableStateFlow<String?>(null)
    private val stopRequestedTarget: StateFlow<String?> = _stopRequestedTarget.asStateFlow()
    val _sourceHasNewContent = MutableStateFlow(false)
    private val sourceHasNewContent: StateFlow<Boolean> = _sourceHasNewContent.asStateFlow()
    private val restoredPaperSessions: MutableSet<String> = mutableSetOf()

    /**
     * These plain vars are internal bookkeeping. None of them is a flow, so changing one never
     * updates the UI by itself.
     */
    private var archiveGen: String? = null
    private var awaitingFirstRecord = false
    var streamJob: Job? = null
    var eventObservationJob: Job? = null
    var listPollJob: Job? = null
    var catchUpJob: Job? = null
    private var contextCheckpoint: CursorContextCheckpoint? = null
    var continuationAutoChecks = 0
    var continuationPrepareInterrupted = false
    private var draftOriginId: String? = null
    private var executionRevision: String? = null
    var executionSession: CursorSession? = null
    private var forcedListRefresh: Deferred<Boolean>? = null
    private var forcedListRefreshAccount: String? = null
    private var historyFailedReceipt = false
    var historyReceipt: Boolean? = null
    private var historyRefreshTask: Deferred<Boolean>? = null
    private var historyRequestId: String? = null
    private var lastCatchUpMs: Long? = null
    /**
     * These timestamps start at 0, while lastCatchUpMs starts at null. Code reading them must
     * handle the two starting states differently.
     */
    private var lastHistoryAttemptMs = 0L
    private var lastHistoryErrorCode: String? = null
    private var lastHistoryReadError: Throwable? = null
    private var lastPaperSignature: String? = null
    private var lastSourceCheckMs = 0L
    private var lastUsageFetchMs = 0L
    var listCacheAccount: String? = null
    private var localFloor: Long? = null
    var mergeOwner: UUID? = null
    private var olderHistoryCode: String? = null
    private var olderHistoryReanchor = false
    var pendingAccount: String? = null
    var olderHistoryRequest: String? = null
    var olderHistoryStartCursor: Pair<String, Long>? = null
    var rebuildFlush: Job? = null
    private var rebuildStartedAt = 0L
    var rebuildingEpoch = false
    private var refreshFeedbackGeneration = 0L
    var sourcePreviewState: CursorSessionState? = null
    private var sourceScopeUnverified = false
    var sourceSession: CursorSession? = null
    var streamFailing = false
    @Volatile
    var streamGeneration: Long = 0L
    var streamReplayPreparing = false
    private var userExpanded = false
    private var windowInitialized = false
    private var windowJob: Job? = null
    private var windowSettled = false
}
