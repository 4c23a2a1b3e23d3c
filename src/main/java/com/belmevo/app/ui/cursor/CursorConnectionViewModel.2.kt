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

/** State for controlling a Cursor CLI session from the app. */
@HiltViewModel
class CursorConnectionViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val api: QuanemexCloudAPI,
    internal val displayMode: AgentDisplayMode,
    private val keyStore: E2EKeyStore,
    private val prefs: PreferencesManager,
    internal val store: CursorSessionStore,
    private val delivery: CursorReliableDelivery,
    private val notifier: CursorOngoingNotifier,
    private val accounts: AccountSubscriptionStore,
) : ViewModel() {

    /**
     * This is read once from the display mode at construction. The mode collector in init does not
     * update it.
     */
    internal val _active = MutableStateFlow(displayMode.mode.value == "cursor")
    private val active: StateFlow<Boolean> = _active.asStateFlow()
    private val _online = MutableStateFlow(false)
    private val online: StateFlow<Boolean> = _online.asStateFlow()
    private val _phase = MutableStateFlow(CursorConnectionPhase.CHECKING)
    private val phase: StateFlow<CursorConnectionPhase> = _phase.asStateFlow()
    internal val _cliBlock = MutableStateFlow<CursorCliBlock?>(null)
    private val cliBlock: StateFlow<CursorCliBlock?> = _cliBlock.asStateFlow()
    internal val _sessions = MutableStateFlow<List<CursorSession>>(emptyList())
    private val sessions: StateFlow<List<CursorSession>> = _sessions.asStateFlow()
    private val _capabilities = MutableStateFlow(CursorCapabilities())
    private val capabilities: StateFlow<CursorCapabilities> = _capabilities.asStateFlow()
    private val _runtimeKind = MutableStateFlow<String?>(null)
    private val runtimeKind: StateFlow<String?> = _runtimeKind.asStateFlow()
    private val _canCreateTask = MutableStateFlow(false)
    private val canCreateTask: StateFlow<Boolean> = _canCreateTask.asStateFlow()
    internal val _selected = MutableStateFlow<CursorSession?>(null)
    private val selected: StateFlow<CursorSession?> = _selected.asStateFlow()
    internal val _state = MutableStateFlow<CursorSessionState?>(null)
    private val state: StateFlow<CursorSessionState?> = _state.asStateFlow()
    private val _loading = MutableStateFlow(false)
    private val loading: StateFlow<Boolean> = _loading.asStateFlow()
    internal val _historyState = MutableStateFlow("loading")
    private val historyState: StateFlow<String> = _historyState.asStateFlow()
    private val _historyFailure = MutableStateFlow<CursorHistoryFailure?>(null)
    private val historyFailure: StateFlow<CursorHistoryFailure?> =
        _historyFailure.asStateFlow()
    private val _sourceMissing = MutableStateFlow(false)
    private val sourceMissing: StateFlow<Boolean> = _sourceMissing.asStateFlow()
    /**
     * A StateFlow skips a value equal to its current one, so each request bumps this counter to
     * give collectors a distinct value.
     */
    private val _revalidateRequests = MutableStateFlow(0)
    private val revalidateRequests: StateFlow<Int> = _revalidateRequests.asStateFlow()
    private val seenContentSessions = mutableSetOf<String>()
    private val _conversationRefreshState = MutableStateFlow("idle")
    private val conversationRefreshState: StateFlow<String> =
        _conversationRefreshState.asStateFlow()
    private val _paperLoading = MutableStateFlow(false)
    private val paperLoading: StateFlow<Boolean> = _paperLoading.asStateFlow()
    private val _sending = MutableStateFlow(false)
    private val sending: StateFlow<Boolean> = _sending.asStateFlow()
    internal val _lastDeliveryState = MutableStateFlow<String?>(null)
    private val lastDeliveryState: StateFlow<String?> = _lastDeliveryState.asStateFlow()
    internal val _error = MutableStateFlow<String?>(null)
    private val error: StateFlow<String?> = _error.asStateFlow()
    private val _newTaskRequested = MutableStateFlow(false)
    private val newTaskRequested: StateFlow<Boolean> = _newTaskRequested.asStateFlow()
    private val _requests = MutableStateFlow<List<CursorControlRequest>>(emptyList())
    private val requests: StateFlow<List<CursorControlRequest>> = _requests.asStateFlow()
    internal val _confirmingIds = MutableStateFlow<Set<String>>(emptySet())
    private val confirmingIds: StateFlow<Set<String>> = _confirmingIds.asStateFlow()
    internal val _composerRestore = MutableStateFlow<CursorComposerRestore?>(null)
    private val composerRestore: StateFlow<CursorComposerRestore?> =
        _composerRestore.asStateFlow()
    private val resending = mutableSetOf<String>()
    internal val _mergingReview = MutableStateFlow(false)
    private val mergingReview: StateFlow<Boolean> = _mergingReview.asStateFlow()
    internal val _firstLoadDone = MutableStateFlow(false)
    private val firstLoadDone: StateFlow<Boolean> = _firstLoadDone.asStateFlow()
    private val _everBound = MutableStateFlow(false)
    private val everBound: StateFlow<Boolean> = _everBound.asStateFlow()
    /**
     * This is seeded once from the store when the view model is created.
     */
    private val _continuationAcknowledged =
        MutableStateFlow(store.continuationAcknowledged())
    private val continuationAcknowledged: StateFlow<Boolean> =
        _continuationAcknowledged.asStateFlow()
    private val _officialModels = MutableStateFlow<List<CursorOfficialModel>>(emptyList())
    private val officialModels: StateFlow<List<CursorOfficialModel>> =
        _officialModels.asStateFlow()
    private val _modelsFetching = MutableStateFlow(false)
    private val modelsFetching: StateFlow<Boolean> = _modelsFetching.asStateFlow()
    private val _modelsFetchFailed = MutableStateFlow(false)
    private val modelsFetchFailed: StateFlow<Boolean> = _modelsFetchFailed.asStateFlow()
    private val _usageSnapshot = MutableStateFlow<CursorUsagePolicy.OfficialWindow?>(null)
    private val usageSnapshot: StateFlow<CursorUsagePolicy.OfficialWindow?> =
        _usageSnapshot.asStateFlow()
    private val _selectedModelId = MutableStateFlow<String?>(null)
    private val selectedModelId: StateFlow<String?> = _selectedModelId.asStateFlow()
    private val _windowStart = MutableStateFlow(0)
    private val windowStart: StateFlow<Int> = _windowStart.asStateFlow()
    private val _hasOlder = MutableStateFlow(false)
    private val hasOlder: StateFlow<Boolean> = _hasOlder.asStateFlow()
    internal val _detachedWindow = MutableStateFlow<CursorDetachedWindow?>(null)
    private val detachedWindow: StateFlow<CursorDetachedWindow?> =
        _detachedWindow.asStateFlow()
    /** Incremented when the conversation should re-anchor at its latest position. */
    private val _reanchorEpoch = MutableStateFlow(0)
    private val reanchorEpoch: StateFlow<Int> = _reanchorEpoch.asStateFlow()
    private val connectionReducer = CursorConnectionReducer()
    private val inFlight = java.util.concurrent.atomic.AtomicInteger(0)

    /** Mapping between twin session ids; empty until filled. */
    internal var writableTwins: Map<String, String> = emptyMap()

    /** Per-session stream state, held in memory only. */
    private val streamStates = mutableMapOf<String, String>()
    private val streamEpochs = mutableMapOf<String, Int>()
    private val epochPolicy = CursorStreamEpochPolicy()

    /** The source device the user pointed the client at, or empty when unset. */
    private var selectedSourceDeviceId = ""

    /** The session whose continuation is pending, if any. */
    internal val _continuationTarget = MutableStateFlow<String?>(null)
    private val continuationTarget: StateFlow<String?> =
        _continuationTarget.asStateFlow()

    /** Whether a continuation is currently being opened. */
    internal val _openingContinuation = MutableStateFlow(false)
    private val openingContinuation: StateFlow<Boolean> =
        _openingContinuation.asStateFlow()

    /** Whether the current turn was interrupted. */
    private val _turnWasInterrupted = MutableStateFlow(false)
    private val turnWasInterrupted: StateFlow<Boolean> =
        _turnWasInterrupted.asStateFlow()

    /**
     * The continuation is resumed before pending deliveries are resumed. Both are triggered by the
     * app-wide start event, not by this view model's own screen.
     */
    private val appLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            resumeContinuationIfNeeded()
            delivery.resumePending()
        }
    }
    /** Send intents not yet confirmed. */
    private val pendingSends: List<CursorPendingSend> = emptyList()
    private val retryingIntents = mutableSetOf<String>()
    /** Failure of the last attempt to load older history, if any. */
    private val _olderHistoryFailure = MutableStateFlow<String?>(null)
    private val olderHistoryFailure: StateFlow<String?> =
        _olderHistoryFailure.asStateFlow()
    internal val reconciliationJobs = mutableMapOf<String, Job>()
    /** The session a stop was requested for, if any. */
    private val _stopRequestedTarget = MutableStateFlow<String?>(null)
    private val stopRequestedTarget: StateFlow<String?> = _stopRequestedTarget.asStateFlow()
    /** Whether the source has content newer than the loaded window. */
    internal val _sourceHasNewContent = MutableStateFlow(false)
    private val sourceHasNewContent: StateFlow<Boolean> =
        _sourceHasNewContent.asStateFlow()

    init {
        // A lifecycle registry brings a newly added observer up to its current state, so if the
        // app is already in the foreground, onStart runs at once during construction. After that
        // it runs each time the whole process returns to the foreground, not on every screen
        // change. Lifecycle observers must be added on the main thread.
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)
        viewModelScope.launch { loadCachedModels() }
        // Skip the current value; react only to later pending-intent changes.
        viewModelScope.launch {
            store.pendingChanges
                .drop(1)
                .collect { items ->
                    recordConfirmations(items)
                    if (_selected.value == null) return@collect
                    // The steps below run only when a session is selected, in this order: resend,
                    // then merge, then refresh.
                    resendWhereCapabilitiesAllow()
                    autoMergeWhenFreshTwinArrives()
                    refreshSelectedSourceIfQuiet()
                }
        }
        viewModelScope.launch {
            // drop(1) skips the value present at subscription. Only later invalidations for the
            // currently selected session trigger a refresh; others are ignored here.
            store.invalidations.drop(1).collect { sessionId ->
                if (_selected.value?.sessionId == sessionId) {
                    refreshSelectedSourceIfQuiet()
                }
            }
        }
        // When the mode is no longer Cursor, drop retained CLI state.
        viewModelScope.launch {
            // Collection starts with the current mode, not only later changes. If the app starts
            // in another mode, the retained CLI state is cleared straight away.
            displayMode.mode.collect { mode ->
                if (mode != "cursor") {
                    store.pages.removeAllExcept("")
                    store.clearEphemerals()
                }
            }
        }
        // Open a session requested from outside once it is in the session list.
        viewModelScope.launch {
            // combine waits until both flows have emitted, then re-runs whenever either one
            // changes. A requested id that is not yet in the list is therefore retried each time
            // the session list updates.
            combine(
                displayMode.openRequests.flow("cursor"),
                _sessions,
            ) { id, list -> id to list }.collect { (id, list) ->
                if (id.isBlank()) return@collect
                val session = list.firstOrNull { it.sessionId == id }
                    ?: return@collect
                select(session)
                // The request is consumed only after a matching session has been selected, so it
                // stays pending until that session appears.
                displayMode.consumeOpenRequest()
            }
        }
    }

    private val restoredPaperSessions = mutableSetOf<String>()

}

/**
 * Equality covers every field, including the capabilities map, so two sends with the same intentId
 * but different text or capabilities are not equal.
 */
internal data class CursorPendingSend(
    val intentId: String,
    val sessionId: String,
    val sourceDeviceId: String,
    val text: String,
    val capabilities: Map<String, String>,
    val createdAtMs: Long,
)
