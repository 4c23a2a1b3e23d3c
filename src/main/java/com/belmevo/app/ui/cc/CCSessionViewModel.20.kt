package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.accessory.AccessoryAgentSource
import com.belmevo.app.accessory.AccessoryAgentState
import com.belmevo.app.accessory.QuanemexAccessoryManager
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.codex.CodexWatchLeases
import com.belmevo.app.util.L10n
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CCSessionViewModel(
    internal val engine: String,
    internal var sessionId: String,
    internal val api: QuanemexCloudAPI,
    private val accessoryManager: QuanemexAccessoryManager,
    private val accessoryAdapter: CCAccessoryAdapter,
    private val catchUpRetries: CCCatchUpRetryScheduler,
) : ViewModel() {

    private var streamJob: Job? = null
    private var watchdogJob: Job? = null
    private var keepaliveJob: Job? = null
    private var windowJob: Job? = null

    private var detached = false

    var readingPosition: CCReadingPosition? = null
    var paperPresented = false

    // Whether the subagent card is expanded.
    private val subagentRosterExpanded = MutableStateFlow(false)

    // Streaming dock state.
    private val _isWorking = MutableStateFlow(false)
    private val _interruptPending = MutableStateFlow(false)
    private val _turnWasInterrupted = MutableStateFlow(false)
    private val _transientError = MutableStateFlow<String?>(null)

    private var isWorkingTurn = false

    // Pre-warmed terminal and the real session id it is bound to.
    private var prewarmJob: Job? = null
    private var prewarmTermId: String? = null
    private var prewarmConsumed = false
    private var pendingRealSessionId: String? = null

    internal val entries: MutableList<CCEntry> = mutableListOf()
    internal var entriesVersion = 0
    internal var committedStartIndex = 0
    internal var mediaGiveUpVersion = 0
    private var windowHiddenCarry = false

    private val pending: MutableList<PendingBubble> = mutableListOf()

    internal val mediaRefreshJobs: MutableMap<Int, Job> = mutableMapOf()
    private val mediaRecoveryAttempts: MutableMap<Int, Pair<Int, Long>> = mutableMapOf()

    // Cache for committedBlocks().
    private val committedRows = CCCommittedRows()
    private var committedMemo: List<CCBlock> = emptyList()
    /**
     * Starts at -1 so the first call always misses, since entriesVersion starts at 0.
     */
    private var committedMemoVersion = -1
    private var committedMemoStart = 0
    private var committedMemoGiveUp = 0
    private var committedMemoCarry = false

    // Stops the pre-warmed terminal if it was never consumed; the stop call survives cancellation.
    private fun reapIfAbandoned() {
        prewarmJob?.cancel()
        prewarmJob = null
        // A consumed terminal belongs to the live session and is left running.
        if (prewarmConsumed) return
        val tid = prewarmTermId ?: return
        // With no real session bound yet, nothing is stopped and the terminal id is kept.
        val protectedSessionId = pendingRealSessionId ?: return
        // Cleared before the stop is launched, so a second reap cannot stop the same terminal
        // twice.
        prewarmTermId = null
        viewModelScope.launch(NonCancellable) {
            runCatching { api.ccTermStop(tid, protectedSessionId, engine) }
        }
    }

    // Rebinds sync, watchdog and keepalive after detach(); does nothing unless `detached` was set.
    private fun resumeAfterReturn() {
        // Calling this twice is harmless. It only runs after detach(), and it clears the flag.
        if (!detached) return
        detached = false
        accessoryAdapter.start()
        catchUpRetries.attach()
        if (sessionId.isEmpty()) return
        // A "new" session with no real id bound has nothing to sync yet.
        if (sessionId == "new" && pendingRealSessionId == null) return
        // A stream that is still running is kept rather than restarted.
        if (streamJob?.isActive != true) startSync()
        startWatchdog()
        startKeepalive()
        armDegradedDeadline()
        // Reads are only retried for a real session id.
        if (sessionId != "new") retryReadsNow()
        // Only resume an outbox that is mid-send; failed ones are not re-sent on their own.
        pending.filter { it.outboxId != null && !it.failed && it.sending }
            .forEach { startOutboxDelivery(it.id) }
        resumeWaiting()
    }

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
            // Captured because sessionId is mutable. The unwatch must target the session being
            // left, even if sessionId changes before the lease runs the lambda.
            val leaving = sessionId
            CodexWatchLeases.shared.release(engine, leaving) {
                api.ccUnwatch(leaving, engine)
            }
        }
    }

    /** Watches the stream session through the shared watch leases. */
    private suspend fun watchStream() {
        val id = streamSessionId()
        CodexWatchLeases.shared.watch(engine, id) {
            api.ccWatch(id, engine)
        }
    }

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
        // mediaRecoveryExhausted feeds the rows, so a change in give-up state must bump
        // mediaGiveUpVersion to be seen.
        val next = committedRows.rows(entries, committedStartIndex, windowHiddenCarry, ::mediaRecoveryExhausted)
        committedMemo = next
        committedMemoVersion = entriesVersion
        committedMemoStart = committedStartIndex
        committedMemoGiveUp = mediaGiveUpVersion
        committedMemoCarry = windowHiddenCarry
        return next
    }

    internal fun mediaRecoveryExhausted(absoluteIndex: Int): Boolean {
        val attempts = mediaRecoveryAttempts[absoluteIndex]?.first ?: return false
        // Fewer than three recorded attempts never count as exhausted, whatever the policy would
        // say.
        if (attempts < 3) return false
        // absoluteIndex counts from the start of the session, while entries begins at
        // committedStartIndex. With a start of 10, index 12 reads entries[2]. An index outside the
        // window is never reported exhausted.
        val entry = entries.getOrNull(absoluteIndex - committedStartIndex) ?: return false
        return CCMediaGiveUpPolicy.exhausted(
            attempts,
            mediaRefreshJobs.containsKey(absoluteIndex),
            CCUserAttachmentPolicy.needsMedia(entry)
        )
    }

    fun interruptTurn() {
        val sid = sessionId
        // A blank or "new" session has nothing to interrupt, and a pending request blocks repeats.
        if (sid.isBlank() || sid == "new" || _interruptPending.value) return
        viewModelScope.launch {
            // UI-only lock against repeated stop requests.
            _interruptPending.value = true
            // Only a previous stop failure is cleared, so other transient errors stay visible.
            if (_transientError.value == L10n.ccStopFailed) _transientError.value = null
            // Each request gets a fresh UUID. Any thrown error, including cancellation, is treated
            // as "failed".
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
            // Reached on every outcome because runCatching keeps errors from escaping, so the lock
            // is always released.
            _interruptPending.value = false
        }
    }

    fun continueAfterInterrupt() {
        _turnWasInterrupted.value = false
        // Sent as an ordinary message in the current language.
        send(if (L10n.isZh()) "继续" else "Continue")
    }

}
