package com.belmevo.app.ui.codex

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.accessory.AccessoryAgentSource
import com.belmevo.app.accessory.AccessoryAgentState
import com.belmevo.app.accessory.QuanemexAccessoryManager
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCQuestion
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.PhoneNetworkReachability
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CodexSessionViewModel(
    private val accessoryManager: QuanemexAccessoryManager
) : ViewModel() {
    /**
     * These lateinit fields must be set before detach, onCleared or any network call, or access
     * throws.
     */
    internal lateinit var appContext: Context
    internal lateinit var api: QuanemexCloudAPI
    internal lateinit var sessionId: String
    internal lateinit var engine: String
    private var cleared = false
    internal var entriesVersion = 0
    internal var committedStartIndex = 0
    internal val entries = mutableListOf<CCEntry>()
    private var committedMemo = emptyList<CodexBlock>()
    /**
     * Starts at -1 so the first committedBlocks() call always builds rows, since entriesVersion
     * starts at 0.
     */
    private var committedMemoVersion = -1
    private lateinit var committedRows: CodexCommittedRows
    private lateinit var transcriptWatch: CodexTranscriptWatchRecovery
    private lateinit var transcriptCatchUp: CodexTranscriptCatchUp

    private val _activeAsk = MutableStateFlow<CCAskRequest?>(null)
    internal lateinit var _observation: MutableStateFlow<CodexObservationLifecycle>
    private var observationAttached = false

    private var streamJob: Job? = null
    private var watchdogJob: Job? = null
    private var historySignalsJob: Job? = null
    private var windowJob: Job? = null
    private var waitingSignalsJob: Job? = null
    private var waitingResumeJob: Job? = null
    private var keepaliveJob: Job? = null
    private var interruptRecoveryJob: Job? = null
    private var interruptRetryJob: Job? = null
    private var atomicCreateRecoveryJob: Job? = null
    internal var reconcileRead: Deferred<Boolean>? = null
    internal var reconcileRetry: Job? = null
    private val sendIntentRecoveryJobs = mutableMapOf<String, Job>()
    private lateinit var modelSettings: CodexSessionSettingsController
    private lateinit var threadGoal: CodexThreadGoalController
    private lateinit var accessoryAdapter: CodexAccessoryAdapter
    private val _paperRefreshState = MutableStateFlow<CodexManualRefreshState>(CodexManualRefreshState.Idle)

    fun dismissAsk() {
        val ask = _activeAsk.value ?: return
        // Cleared before the request so the prompt disappears at once; a failed dismiss is
        // swallowed and the ask is not restored.
        _activeAsk.value = null
        viewModelScope.launch {
            runCatching {
                api.ccAnswerAskUser(
                    requestId = ask.requestId,
                    answers = null,
                    dismiss = true,
                    engine = engine
                )
            }
        }
    }

    @Throws(JSONException::class)
    private fun reconstructInput(questions: List<CCQuestion>): JSONObject {
        val arr = JSONArray()
        questions.forEach { q ->
            val opts = JSONArray().apply {
                q.options.forEach { opt ->
                    put(JSONObject().apply {
                        put("label", opt.label)
                        opt.description?.let { put("description", it) }
                        opt.preview?.let { put("preview", it) }
                    })
                }
            }
            arr.put(JSONObject().apply {
                put("question", q.question)
                q.header?.let { put("header", it) }
                put("multiSelect", q.multiSelect)
                put("options", opts)
            })
        }
        val obj = JSONObject().apply { put("questions", arr) }
        return obj
    }

    override fun onCleared() {
        super.onCleared()
        cleared = true
        _paperRefreshState.value = CodexManualRefreshState.Idle
        cancelMediaRefreshes()
        accessoryAdapter.stop()
        streamJob?.cancel()
        watchdogJob?.cancel()
        keepaliveJob?.cancel()
        transcriptCatchUp.reset()
        transcriptWatch.reset()
        reconcileRead?.cancel()
        reconcileRead = null
        reconcileRetry?.cancel()
        reconcileRetry = null
        atomicCreateRecoveryJob?.cancel()
    }

    /** Stops all session work, marks the observation disconnected and
     *  releases the server watch for the session. */
    fun detach() {
        modelSettings.disconnected()
        threadGoal.disconnected()
        cancelMediaRefreshes()
        observationAttached = false
        interruptRecoveryJob?.cancel()
        interruptRetryJob?.cancel()
        publishObservation(_observation.value.disconnected())
        accessoryAdapter.stop()
        accessoryManager.publishAgentStatus(
            source = AccessoryAgentSource.CODEX,
            sessionId = sessionId,
            state = AccessoryAgentState.IDLE,
            label = null
        )
        streamJob?.cancel()
        watchdogJob?.cancel()
        keepaliveJob?.cancel()
        historySignalsJob?.cancel(); historySignalsJob = null
        transcriptCatchUp.reset()
        transcriptWatch.reset()
        reconcileRead?.cancel(); reconcileRead = null
        reconcileRetry?.cancel(); reconcileRetry = null
        windowJob?.cancel(); windowJob = null
        // Cancel every pending send-intent recovery, then empty the map so no stale job keyed by
        // intent remains.
        sendIntentRecoveryJobs.values.forEach { it.cancel() }
        sendIntentRecoveryJobs.clear()
        atomicCreateRecoveryJob?.cancel()
        atomicCreateRecoveryJob = null
        // Nulled so a later startWaitingSignals call launches a fresh collector.
        waitingSignalsJob?.cancel(); waitingSignalsJob = null
        waitingResumeJob?.cancel(); waitingResumeJob = null
        // Released last, after all session work has been cancelled.
        releaseWatch()
    }

    /** Takes a shared watch lease on the session; empty and "new" ids are skipped. */
    private suspend fun watchSession(id: String) {
        // Same guard as releaseWatch, so a lease is never taken or released for an empty or "new"
        // id.
        if (id.isEmpty() || id == "new") return
        transcriptWatch.requested(now())
        CodexWatchLeases.shared.watch(engine, id) { api.ccWatch(id, engine) }
    }

    private fun releaseWatch() {
        val id = sessionId
        if (id.isEmpty() || id == "new") return
        CodexWatchLeases.shared.release(engine, id) { api.ccUnwatch(id, engine) }
    }

    /** Follows phone connectivity; a collector that is still active is kept. */
    private fun startWaitingSignals() {
        if (waitingSignalsJob?.isActive == true) return
        waitingSignalsJob = viewModelScope.launch {
            PhoneNetworkReachability.online(appContext).collect { online ->
                waitingOnline = online
                // When offline, drop restorable waiting state and skip the settle loop until
                // connectivity returns.
                if (!online) {
                    clearRestorableWaiting(now())
                    return@collect
                }
                // Up to three settle checks. The first allows a 2 s limit and then waits 120 ms,
                // the later ones allow 5 s and wait 240 ms, so between checks the delays add up to
                // 120 + 240 + 240 = 600 ms, plus any sync joins.
                repeat(3) {
                    val limit = now() + if (it == 0) 2_000L else 5_000L
                    // Let pending tail and repeat syncs finish first so the settle check sees
                    // their results.
                    tailSyncJob?.takeIf { job -> job.isActive }?.join()
                    repeatSyncJob?.takeIf { job -> job.isActive }?.join()
                    if (cancelSettledLiveWaiting(limit)) return@collect
                    delay(if (it == 0) 120L else 240L)
                }
                // Reached only when none of the three checks settled the live waiting state.
                restoreAuthoritativeWaiting()
            }
        }
    }

    // ── Block conversion (memoized per entry version) ────────────────────
    private fun committedBlocks(): List<CodexBlock> {
        // Every change to entries or committedStartIndex must bump entriesVersion, or this returns
        // stale rows built from the old list.
        if (committedMemoVersion == entriesVersion) return committedMemo
        val rows = committedRows.rows(entries, committedStartIndex, sessionId)
        committedMemo = rows
        committedMemoVersion = entriesVersion
        return rows
    }

}
