package com.belmevo.app.ui.grok

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GrokChatViewModel(
    private val api: QuanemexCloudAPI,
    val agentDisplayMode: AgentDisplayMode,
) : ViewModel() {

    private var catchUpJob: Job? = null
    private var sessionWatchJob: Job? = null
    private var listWatchJob: Job? = null
    private var watchRefreshJob: Job? = null
    private var watchRefreshNeedsHistory: Boolean = false
    private var watchRefreshQueued: Boolean = false
    private var degradeJob: Job? = null
    private var watchGeneration: Int = 0
    private var historyInFlight: Boolean = false
    private var recoveryPaused: Boolean = false
    private var observationAccountId: String? = null
    private var watchStartedAt: Long = 0L
    private var watchOkAt: Long? = null
    private var lastCatchUpMs: Long? = null
    private var listAfter: Int = 0
    val _open = MutableStateFlow<QuanemexCloudAPI.GrokSession?>(null)
    private val _isWorking = MutableStateFlow(false)
    private val active = MutableStateFlow(false)

    /** Pulls device_tool_call events from the session list stream and handles each one. */
    private suspend fun pullDeviceTools() {
        val events =
            runCatching {
                api.grokEvents("__sessions__", listAfter)
            }.getOrNull() ?: return
        for (ev in events) {
            // The cursor advances past every event, not just device tool calls, so skipped kinds
            // are not fetched again on the next pull.
            if (ev.seq > listAfter) listAfter = ev.seq
            if (ev.kind != "device_tool_call") continue
            handleDeviceTool(ev)
        }
    }

    /** Sends a pending grok auto-send prompt, opening a draft first when no session is open. */
    private suspend fun flushPendingInstall() {
        val pending = agentDisplayMode.pendingAutoSend.value ?: return
        if (pending.engine != "grok") return
        // The prompt is consumed before sending, so a later call does not pick up the same pending
        // prompt again.
        agentDisplayMode.consumeAutoSend()
        if (_open.value == null) openDraft("~")
        send(pending.prompt)
    }

    /** Periodically reloads the open session's history, every 8s. */
    private suspend fun catchUpFromMacLoop() {
        while (true) {
            val key = _open.value?.key
            // Draft sessions are never reloaded.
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

    fun startWatching() {
        if (!active.value || recoveryPaused) return
        watchGeneration += 1
        val accountId = accountId()
        // Turn state is reset only when the account changes, so restarting the watch for the same
        // account keeps it.
        if (observationAccountId != accountId) {
            observationAccountId = accountId
            updateTurnLifecycle(GrokTurnLifecycleState())
        }
        // Earlier jobs are cancelled before relaunching, so only one set of watchers runs at a
        // time.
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
        // Cleared so the degrade check counts only a healthy report from this start.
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
        // This job is not kept, so a later restart does not cancel it.
        viewModelScope.launch { flushPendingInstall() }
    }
}
