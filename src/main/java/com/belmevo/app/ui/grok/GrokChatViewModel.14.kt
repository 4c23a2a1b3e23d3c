package com.belmevo.app.ui.grok

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class GrokChatViewModel : ViewModel() {

    private val api = QuanemexCloudAPI.shared

    // --- state ---
    private val _open = MutableStateFlow<QuanemexCloudAPI.GrokSession?>(null)
    private val _isWorking = MutableStateFlow(false)
    private var historyState: GrokHistorySyncState = GrokHistorySyncState.Partial

    var after = 0                                  // session-scoped seq (GrokWatchPolicy)
    private var listAfter = 0                      // sessions_changed watch seq
    private var historyGeneration = 0
    private var watchGeneration = 0
    private var historyInFlight = false
    private var watchRefreshJob: Job? = null
    private var watchRefreshQueued = false
    private var watchRefreshNeedsHistory = false
    private var degradeJob: Job? = null
    private var recoveryPaused = false
    private var watchOkAt: Long? = null

    private fun startDegradedPoll() {
        // The previous poll is cancelled so that only one poll loop runs at a time.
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
                        isRunning = _isWorking.value,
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
        // With the default sessionId, the session check compares the open key with itself, so only
        // account and generation are checked.
        return account == accountId() &&
            generation == historyGeneration &&
            sessionId == _open.value?.key
    }

    private suspend fun consumeSessionWatch() {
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
                // Cancellation must propagate so the loop stops when its scope ends. Any other
                // failure ends this attempt and falls through to the retry and backoff below.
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
            // The backoff doubles per failed attempt, 1 s, 2 s, 4 s, 8 s, then stays at 15 s. Any
            // received event resets it to 1 s.
            backoff = (backoff * 2).coerceAtMost(15_000L)
        }
    }

    // sessions_changed → 刷新列表
    private suspend fun consumeListWatch() {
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

    private fun scheduleWatchRefresh(history: Boolean) {
        watchRefreshQueued = true
        watchRefreshNeedsHistory = watchRefreshNeedsHistory || history
        // A running job picks up the flags just set, so a second job is never launched.
        if (watchRefreshJob?.isActive == true) return
        val generation = watchGeneration
        watchRefreshJob = viewModelScope.launch {
            while (watchRefreshQueued) {
                // The flag is cleared before the delay, so a request that arrives during the delay
                // or the refresh runs one more pass. Several requests in one window collapse into
                // a single refresh.
                watchRefreshQueued = false
                val needsHistory = watchRefreshNeedsHistory
                watchRefreshNeedsHistory = false
                delay(GrokWatchPolicy.WATCH_REFRESH_COALESCE_MS)
                // This job stops once the watch generation changes.
                if (generation != watchGeneration) return@launch
                refreshNow()
                if (!needsHistory) continue

                val activeKey = _open.value?.key ?: continue
                if (GrokNewSessionPolicy.isDraft(activeKey)) continue
                if (!GrokWatchPolicy.shouldRefetchHistory(
                        historyVerified,
                        _isWorking.value,
                        recoveryAllowed,
                        recoveryPaused
                    ) ||
                    !GrokWatchPolicy.shouldStartHistoryFetch(historyInFlight, recoveryPaused)
                ) continue
                loadHistory(activeKey, GrokHistoryPinReason.CATCH_UP)
            }
        }
    }

    suspend fun handleWatchEvent(event: QuanemexCloudAPI.GrokEvent) {
        when (event.kind) {
            "device_tool_call" -> {
                // This advances the list cursor, not the session cursor. maxOf keeps it from going
                // backwards.
                listAfter = maxOf(listAfter, event.seq)
                handleDeviceTool(event)
            }
            "watch_ok" -> {
                after = maxOf(after, event.seq)
                watchOkAt = System.currentTimeMillis()
                degradeJob?.cancel()
                degradeJob = null
                scheduleWatchRefresh(history = true)
            }
            "stream_open" -> {
                // A stream_open seq below the cursor means the sequence went backwards. History is
                // then marked Partial and the turn lifecycle is reset. The cursor is taken as
                // given, even when it is lower.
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
                // The cursor only moves forward here, so duplicate or replayed events are applied
                // once.
                if (event.seq <= after) return   // drop stale/backlog events
                after = event.seq
                ingestLive(event)
                _open.value?.key?.let { persistCache(it) }
            }
        }
    }

}
