package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.media.PhoneMediaRefusalLedger
import com.belmevo.app.data.media.PhoneMediaSendFailure
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class CCSessionViewModel(
    internal val api: QuanemexCloudAPI,
    internal val engine: String,
    internal var sessionId: String,
    private val agentDisplayMode: AgentDisplayMode,
    private val pushHealthTiming: CCPushHealthTiming,
    private val mediaRefusals: PhoneMediaRefusalLedger,
) : ViewModel() {

    private val pending = mutableListOf<PendingBubble>()
    private val refusals = CCRefusalBinding()
    private val _transientError = MutableStateFlow<String?>(null)
    private val _fatalError = MutableStateFlow<String?>(null)
    private val _restoreRequests = MutableSharedFlow<AgentDraftRestore>()

    private var degradedDeadlineJob: Job? = null
    private var degradedPollJob: Job? = null
    private var watchOkWatchdogJob: Job? = null
    private var pushHealthy = false
    private var lastProgressAt = 0L
    private var isWorkingTurn = false
    private var officialTuiElapsed = false
    private var workingSinceMs = 0L
    private var runnerPresumedDead = false

    /** While push is unhealthy, reconcile the session on a fixed interval. */
    private fun startDegradedPolling() {
        // No polling until the session has a real id; an empty id or "new" has nothing on the
        // server to reconcile.
        if (sessionId.isEmpty()) return
        if (sessionId == "new") return
        // Only one poll loop runs at a time; repeated calls while it is active do nothing.
        if (degradedPollJob?.isActive == true) return
        degradedPollJob = viewModelScope.launch {
            while (true) {
                delay(pushHealthTiming.degradedPollIntervalMs)
                // The health flag is checked after each delay, so at least one interval passes
                // before the first reconcile, and the loop ends once push recovers.
                if (pushHealthy) return@launch
                // A failed reconcile is swallowed so one bad round does not stop polling.
                runCatching { reconcile() }
            }
        }
    }

    /** After a silence window, re-open the watch stream and reconcile once. */
    private fun armWatchOkWatchdog(periodic: Boolean) {
        // Non-periodic calls leave any armed watchdog untouched.
        if (!periodic) return
        // Re-arming restarts the silence window from now.
        watchOkWatchdogJob?.cancel()
        watchOkWatchdogJob = viewModelScope.launch {
            delay(pushHealthTiming.watchOkSilenceMs)
            watchStream()
            runCatching { reconcile() }
        }
    }

    private fun cancelPushHealthJobs() {
        degradedDeadlineJob?.cancel()
        degradedDeadlineJob = null
        degradedPollJob?.cancel()
        degradedPollJob = null
        watchOkWatchdogJob?.cancel()
        watchOkWatchdogJob = null
    }

    private fun armWorkingFromEngineSignal() {
        isWorkingTurn = true
        markProgress()
        // Start the working clock only if none is running and the elapsed time
        // is not taken from the official TUI.
        if (workingSinceMs == 0L && !officialTuiElapsed) workingSinceMs = now()
    }

    private fun markProgress() {
        lastProgressAt = now()
        // Progress means the runner is alive again; its earlier warning is stale.
        if (runnerPresumedDead) {
            runnerPresumedDead = false
            _transientError.value = null
        }
    }

    private fun showNotice(message: String) {
        // A new notice replaces the previous one.
        _transientError.value = message
    }

    internal fun clearNotice(ifEquals: String?) {
        // Clears only if the same notice is still shown, so a newer notice is not wiped by a stale
        // clear.
        if (_transientError.value == ifEquals) _transientError.value = null
    }

    private fun clearFatal(ifEquals: String?) {
        if (_fatalError.value == ifEquals) _fatalError.value = null
    }

    private fun markRunnerDead(message: String?) {
        runnerPresumedDead = true
        isWorkingTurn = false
        if (message != null) showNotice(message)
        rebuild()
    }

    private fun applyMediaRefusal(code: String?, requestId: String?): Boolean {
        // Returns false for non-refusal codes or unknown requests so the caller can handle them
        // another way.
        if (requestId == null || !PhoneMediaSendFailure.isRefusal(code)) return false
        val bubble = pending.firstOrNull { it.receipt.requestId == requestId } ?: return false
        mediaRefusals.noteReceipt(requestId)
        applyMediaRefusalToBubble(code.orEmpty(), bubble.id)
        return true
    }

    private fun applyMediaRefusalToBubble(code: String, bubbleId: String) {
        val bubble = pending.firstOrNull { it.id == bubbleId } ?: return
        if (PhoneMediaSendFailure.isCancellation(code)) {
            bubble.failed = true
            bubble.sending = false
            bubble.retryAllowed = true
            rebuild()

            // On cancellation, hand the outbox text and attachments back to the composer;
            // once the composer confirms the restore, drop the failed bubble.
            val accountId = api.currentUserIdForStorage()
            val record = outboxRecordFor(bubble)
            val restored = if (record != null && accountId != null) outboxAttachments(accountId, record) else emptyList()
            // A null attachment list means the draft cannot be rebuilt; the bubble then stays
            // failed and retry-able.
            if (restored != null) {
                val draft = AgentDraftRestore(record?.content ?: bubble.text, restored)
                // If the restore request is not accepted, the failed bubble is kept for a manual
                // retry.
                if (_restoreRequests.tryEmit(draft)) {
                    viewModelScope.launch {
                        // The composer has 3 seconds to confirm; on timeout or refusal the failed
                        // bubble stays.
                        val ok = withTimeoutOrNull(3_000) { restoredDraft(draft) } == true
                        // The composer already holds the draft, so it is not restored a second
                        // time.
                        if (ok) discardFailedSend(bubbleId, restoreComposer = false)
                    }
                    return
                }
            }
            return
        }

        // Codes with no known classification leave the bubble unchanged.
        val failure = PhoneMediaSendFailure.classify(code) ?: return
        failPendingSendForMedia(bubble, failure.message(L10n.isZh(), true))
    }

    private fun failPendingSendForMedia(bubble: PendingBubble, detail: String) {
        bubble.failed = true
        bubble.sending = false
        bubble.retryAllowed = true
        bubble.failureDetail = detail
        rebuild()
    }

    private fun attachLiveTuiRefusal(detail: String, requestId: String) {
        val bubbleId = refusals.detail(requestId, detail) { rid ->
            pending.firstOrNull { it.receipt.requestId == rid }?.id
        } ?: return
        pending.firstOrNull { it.id == bubbleId }?.failureDetail = detail
        rebuild()
    }

    /** The persisted session for this engine cannot be resumed: forget it and settle
     *  into a retry-able state with no working turn, showing the invalid-session notice. */
    private fun selfHealUnresumable() {
        agentDisplayMode.forgetPersistedSession(engine)
        runnerPresumedDead = true
        isWorkingTurn = false
        showNotice(L10n.sessionIdInvalid)
        rebuild()
    }

}
