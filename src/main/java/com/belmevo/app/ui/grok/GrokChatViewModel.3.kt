package com.belmevo.app.ui.grok

import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.chat.RefreshState
import com.belmevo.app.util.AgentSendRetryTicker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class GrokChatViewModel : ViewModel() {

    internal val agentDisplayMode: AgentDisplayMode
    internal val appContext: Context
    val workSelection: StateFlow<AgentWorkDeviceStore.Selection>
    val sessions: StateFlow<List<QuanemexCloudAPI.GrokSession>>
    val open: StateFlow<QuanemexCloudAPI.GrokSession?>
    val blocks: StateFlow<List<GrokBlock>>
    val online: StateFlow<Boolean>
    val lastCloudOnline: StateFlow<Boolean>
    val ready: StateFlow<Boolean>
    val historyFailed: StateFlow<Boolean>
    val catchUpFailed: StateFlow<Boolean>
    val createFailed: StateFlow<Boolean>
    val sendFailureNotice: StateFlow<String>
    val olderPageFailed: StateFlow<Boolean>
    val firstScreenExplain: StateFlow<Boolean>
    val lastHistoryFailureCode: StateFlow<String?>
    val transcriptPhase: StateFlow<GrokTranscriptPhase>
    val refreshState: StateFlow<RefreshState>
    val sending: StateFlow<Boolean>
    val pending: StateFlow<QuanemexCloudAPI.GrokEvent?>
    val confirming: StateFlow<Boolean>
    val hasOlder: StateFlow<Boolean>
    val pinEpoch: StateFlow<Int>
    internal val heldCatchUpEvents: GrokHistoryLiveGate<QuanemexCloudAPI.GrokEvent>
    val loadingOlder: StateFlow<Boolean>
    val isWorking: StateFlow<Boolean>
    val workPhase: StateFlow<String?>
    val workingSince: StateFlow<Long?>
    val usageRemaining: StateFlow<Int?>
    val usageWindow: StateFlow<GrokComposerStatusPolicy.UsageWindow?>
    val usageSnapshot: StateFlow<GrokComposerStatusPolicy.OfficialWindow?>
    val draftPermissionMode: StateFlow<String?>
    val draftEffort: StateFlow<String?>
    val draftModel: StateFlow<String?>
    val active: MutableStateFlow<Boolean>
    val firstLoadDone: StateFlow<Boolean>
    val probeReached: StateFlow<Boolean>
    val everBound: StateFlow<Boolean>
    val detachedWindow: StateFlow<GrokDetachedWindow?>
    val reanchorEpoch: StateFlow<Int>

    private lateinit var historyState: GrokHistorySyncState
    /**
     * historyState is lateinit, so reading this before it is assigned throws.
     */
    internal val historyVerified: Boolean get() = historyState.isVerified
    private var after = 0
    internal var historyInFlight = false
    internal lateinit var requestScope: GrokHistoryRequestScope
    internal var watchGeneration = 0
    private var historyGeneration = 0
    private var sessionWatchJob: Job? = null
    private var listWatchJob: Job? = null
    private var degradeJob: Job? = null
    private var catchUpJob: Job? = null
    private var watchRefreshJob: Job? = null
    internal var watchRefreshQueued = false
    internal var watchRefreshNeedsHistory = false
    private var watchOkAt: Long? = null
    private var watchStartedAt: Long = 0
    internal var lastCatchUpMs: Long? = null
    private var stagedCatchUp: Pair<GrokHistoryRequestScope, GrokHistoryCatchUpBatch>? = null
    private var historyMediaCapable = true
    private var recoveryAttempts = 0
    private var recoveryStartedAtMs: Long? = null
    private var lastFailureRetryable = false
    private var lastFailureCorrupt = false

    // 媒體回呼只在本 model 仍持有媒體時才落到畫面。
    private val mediaLoader = GrokHistoryMediaLoader(
        resolve = { ref: String -> paperMedia(ref) },
        onLoading = { refs: List<String> ->
            if (ownsMedia()) patchMedia(refs, "loading", null, null)
        },
        onItem = { item: GrokHistoryMediaItemResult ->
            if (ownsMedia()) applyMediaItem(item)
        },
        onUnavailable = { ref: String, reason: String, retryable: Boolean ->
            if (ownsMedia()) patchMedia(listOf(ref), "unavailable", reason, null, retryable)
        },
        onUnsupported = {
            if (ownsMedia()) historyMediaCapable = false
        },
    )

    /**
     * The lambda reads networkRetryTicker only when it runs, so onWaiting must not fire before the
     * ticker below is assigned.
     */
    internal val sendQueue = GrokSendQueue(onWaiting = { networkRetryTicker.kick() })

    /**
     * Retries are always launched on Main, whatever thread the ticker calls from.
     */
    private val networkRetryTicker = AgentSendRetryTicker(
        hasWaiting = { sendQueue.hasWaiting() },
        onTick = {
            viewModelScope.launch(Dispatchers.Main) { sendQueue.retryWaiting() }
        },
    )

    private val recoveryLifecycleObserver: LifecycleObserver
    private val networkCallback: ConnectivityManager.NetworkCallback

    // 自動恢復的判斷以「嘗試次數 + 已經過秒數」交給策略決定；尚未開始則以 0 秒計。
    internal val recoveryAllowed: Boolean
        get() {
            // Elapsed time is in fractional seconds; a start 2500 ms ago gives 2.5.
            val elapsedSec = recoveryStartedAtMs?.let { (System.currentTimeMillis() - it) / 1000.0 } ?: 0.0
            return GrokHistoryRecoveryPolicy.shouldContinueAutoRecovery(
                recoveryAttempts,
                elapsedSec,
                lastFailureRetryable,
                lastFailureCorrupt,
            )
        }

    override fun onCleared() {
        // unregisterNetworkCallback throws if the callback is not registered. runCatching lets the
        // observer removal and super.onCleared still run.
        runCatching {
            appContext.getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(networkCallback)
        }
        // ProcessLifecycleOwner outlives this model, so the observer must be removed or it keeps
        // the model reachable.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(recoveryLifecycleObserver)
        super.onCleared()
    }

    fun enter() {
        // Only the grok flag is left set; the other display modes are cleared first.
        agentDisplayMode.claudeCode = false
        agentDisplayMode.codex = false
        agentDisplayMode.grok = true
        hydrateFromCache()
        restoreLast()
        resumeHistoryRecovery()
        refresh()
    }

    fun exit() {
        pauseHistoryRecovery()
        stopObserving()
        agentDisplayMode.grok = false
    }

    private fun stopPolling(clearActivity: Boolean = true) {
        // The watch generation moves on every stop. The history generation and its scope move only
        // when clearActivity is true.
        watchGeneration++
        if (clearActivity) {
            // 遞增世代，讓在途的拉史結果作廢。
            historyGeneration++
            requestScope = requestScope.copy(generation = historyGeneration)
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
        // Each job reference is nulled after cancel, so a later start sees no job and doesn't
        // treat the cancelled one as live.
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

    internal fun stopObserving() {
        // historyGeneration is bumped here and again in stopPolling, so a value of 5 ends at 7,
        // and requestScope carries 7.
        historyGeneration++
        after = 0
        historyInFlight = false
        stopPolling()
    }

    fun refresh() {
        viewModelScope.launch { refreshNow() }
    }

    /**
     * The work runs in viewModelScope, so it is cancelled when the model is cleared, even if the
     * caller's scope lives on.
     */
    suspend fun refreshSessions(): Boolean = viewModelScope.async { refreshNow() }.await()
}
