package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.util.L10n
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CodexSessionViewModel(
    internal val engine: String,
    private val agentDisplayMode: AgentDisplayMode,
    private val objectStore: CodexObjectStore,
    private val transcriptWatch: CodexTranscriptWatchRecovery,
) : ViewModel() {

    private companion object {
        private const val WATCHDOG_INTERVAL_MS = 15_000L
        /**
         * Checked every 15 s, so a stall is caught 45 to 60 s after the last frame.
         */
        private const val STALL_THRESHOLD_MS = 45_000L
    }

    private val _shouldShowWorking = MutableStateFlow(false)
    internal val _observation = MutableStateFlow(CodexObservationLifecycle())
    internal val observationRevision = MutableStateFlow(0L)

    private val _fatalError = MutableStateFlow<String?>(null)

    private var isWorkingTurn = false
    private var runnerPresumedDead = false
    private val _turnWasInterrupted = MutableStateFlow(false)

    private val _activity = MutableStateFlow<CodexActivityState?>(null)

    private var streamJob: Job? = null
    private var watchdogJob: Job? = null
    private var lastProgressAt = 0L
    private var lastFrameAt = 0L

    internal var sessionId = "new"

    internal fun startWatchdog() {
        // Cancel first so only one watchdog loop runs.
        watchdogJob?.cancel()
        watchdogJob = viewModelScope.launch {
            while (true) {
                delay(WATCHDOG_INTERVAL_MS)
                val t = now()
                // 按实际收帧时间（lastFrameAt）判断静默。
                if (t - lastFrameAt > STALL_THRESHOLD_MS && sessionId != "new") {
                    // 静默超时：拆掉当前流、重新同步，再对账一次。
                    streamJob?.cancel()
                    startSync()
                    runCatching { reconcile() }
                    // Restart the silence clock, or every later tick would see the same stale
                    // frame time and tear the stream down again every 15 s.
                    lastFrameAt = now()
                } else if (transcriptWatch.recoverIfOverdue(t)) {
                    runCatching { watchSession(sessionId) }
                    runCatching { reconcile() }
                }
            }
        }
    }

    private fun markProgress() {
        lastProgressAt = now()
        if (runnerPresumedDead) {
            runnerPresumedDead = false
            _fatalError.value = null
        }
    }

    private fun setActivity(state: CodexActivityState?) {
        // An unchanged state skips the refresh and leaves the interrupted flag as is.
        if (_activity.value == state) {
            return
        }
        _activity.value = state
        if (state?.isActive == true) {
            _turnWasInterrupted.value = false
        }
        refreshWorkingVisibility()
    }

    private fun markRunnerDead(message: String) {
        // 已有观察快照时只标记断开，不弹致命错误。
        if (_observation.value.snapshot != null) {
            publishObservation(_observation.value.disconnected("unavailable"))
            rebuild()
            return
        }
        runnerPresumedDead = true
        isWorkingTurn = false
        setActivity(null)
        _fatalError.value = message
        rebuild()
    }

    private fun selfHealUnresumable() {
        // Forget the persisted session so it is not offered for resume again.
        agentDisplayMode.forgetPersistedSession(engine)
        // Progress via markProgress() clears this fatal error as well.
        runnerPresumedDead = true
        isWorkingTurn = false
        setActivity(null)
        _fatalError.value = L10n.sessionIdInvalid
        rebuild()
    }

    private fun applyObserverWorkSlot(syncExecution: Boolean = false) {
        if (syncExecution) {
            objectStore.executionObservation()?.let { snapshot ->
                val current = _observation.value
                val lifecycle = current.observe(snapshot)
                // Identity check: observe() is taken to hand back the same instance when nothing
                // changed, so the revision bumps only on a real new lifecycle.
                if (lifecycle !== current) {
                    observationRevision.value = observationRevision.value + 1L
                    publishObservation(lifecycle)
                }
            }
        }
        val node = objectStore.renderTree().firstOrNull { it.placement == "workingSummary" }
        isWorkingTurn = node?.animating == true || node?.status == "working" || node?.status == "paused"
        // 终态状态一律视为不在工作。
        if (node?.status in setOf("completed", "interrupted", "failed", "idle")) {
            isWorkingTurn = false
        }
        _shouldShowWorking.value = isWorkingTurn
        rebuild()
    }
}
