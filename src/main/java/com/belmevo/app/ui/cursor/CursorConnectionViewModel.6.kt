package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CursorConnectionViewModel(
    internal val api: QuanemexCloudAPI,
) : ViewModel() {

    @Volatile
    internal var streamGeneration: Long = 0L
    private var refreshFeedbackGeneration: Long = 0L
    private var lastHistoryAttemptMs: Long = 0L
    private var awaitingFirstRecord: Boolean = false
    internal var eventObservationJob: Job? = null
    internal var executionSession: CursorSession? = null
    private var historyRefreshTask: Deferred<Boolean>? = null
    private var windowSettled: Boolean = false
    internal val _selected = MutableStateFlow<CursorSession?>(null)
    internal val _state = MutableStateFlow<CursorSessionState?>(null)
    internal val _historyState = MutableStateFlow("idle")
    private val _historyFailure = MutableStateFlow<CursorHistoryFailure?>(null)
    private val _sourceMissing = MutableStateFlow(false)
    private val seenContentSessions = mutableSetOf<String>()
    private val _conversationRefreshState = MutableStateFlow("idle")
    private val connectionReducer = CursorConnectionReducer()

    fun refreshCurrentConversation(): Job = viewModelScope.launch {
        // A second tap while loading is ignored rather than queued.
        if (_conversationRefreshState.value == "loading") {
            return@launch
        }
        val generation = streamGeneration
        refreshFeedbackGeneration += 1
        val feedbackGeneration = refreshFeedbackGeneration
        _conversationRefreshState.value = "loading"

        _revalidateRequests.value = _revalidateRequests.value + 1
        val refreshed = refreshConversationHistory()

        // A stream switch, cancelHistoryRefresh or a newer refresh bumps a generation, so this
        // stale result must not overwrite the newer state.
        if (generation != streamGeneration ||
            feedbackGeneration != refreshFeedbackGeneration
        ) {
            return@launch
        }
        _conversationRefreshState.value = if (refreshed) "success" else "failure"
        delay(1_800)
        // Only a refresh that is still current may reset the badge to idle. A newer one keeps its
        // own state.
        if (generation == streamGeneration &&
            feedbackGeneration == refreshFeedbackGeneration
        ) {
            _conversationRefreshState.value = "idle"
        }
    }

    private val _paperLoading = MutableStateFlow(false)
    private val _revalidateRequests = MutableStateFlow(0)
    internal var rebuildingEpoch: Boolean = false
    internal var historyReceipt: Boolean? = null
    private var historyFailedReceipt = false
    private var historyRequestId: String? = null
    private var lastHistoryErrorCode: String? = null
    private var lastHistoryReadError: Throwable? = null

    internal fun cancelHistoryRefresh() {
        historyRefreshTask?.cancel()
        historyRefreshTask = null
        historyRequestId = null
        // Bumping the generation stops an in-flight refreshCurrentConversation from showing
        // success or failure after this cancel.
        refreshFeedbackGeneration += 1
        _conversationRefreshState.value = "idle"
    }

    private suspend fun refreshConversationHistory(): Boolean {
        // 已有刷新在进行时复用其结果。
        historyRefreshTask?.let {
            // Concurrent callers share the in-flight refresh.
            return it.await()
        }
        val session = executionSession ?: _selected.value ?: return false
        // Provisional sessions have nothing on the server to fetch yet.
        if (CursorNewSessionAdoptPolicy.isProvisional(session.id)) return false
        val userId = api.currentUserIdForStorage() ?: return false
        val generation = streamGeneration
        val refresh = viewModelScope.async {
            val requestId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
            // Per-request fields are reset before the call so that receipts and errors reflect
            // only this attempt.
            historyRequestId = requestId
            historyReceipt = null
            lastHistoryErrorCode = null
            lastHistoryReadError = null
            historyFailedReceipt = false
            lastHistoryAttemptMs = System.currentTimeMillis()

            // Observation is restarted only when it was already running. It is never started from
            // here.
            if (eventObservationJob != null) {
                startEventObservation(session.id)
            }

            val ok = try {
                awaitCursorHistoryRefresh(viewModelScope) {
                    api.refreshHistory(session, requestId, generation, userId)
                }
            } catch (e: CancellationException) {
                false
            } catch (e: Exception) {
                lastHistoryReadError = e
                // On a read error, the refresh still counts as successful when a positive receipt
                // already arrived.
                historyReceipt == true
            }
            // If the stream or the signed-in user changed while awaiting, the result is returned
            // to the caller but not applied to this session's state.
            if (generation != streamGeneration || api.currentUserIdForStorage() != userId) {
                return@async ok
            }
            val hasTranscript = _state.value?.transcript?.isNotEmpty() == true
            val localHasRecords = seenContentSessions.contains(session.id) || hasTranscript
            val historyFailed = historyFailedReceipt ||
                lastHistoryReadError != null ||
                CursorHistoryFailurePolicy.isOfflineSignal(connectionReducer.phase)
            val nextHistory = CursorHistoryHealthPolicy.finishRefresh(
                ok,
                lastHistoryErrorCode,
                historyFailed,
                hasTranscript,
                localHasRecords,
                _historyState.value,
            )
            _historyState.value = nextHistory
            // 成功即认源存在。
            if (ok) {
                _sourceMissing.value = false
                // 首条记录已落账 → 清"尚未写入"徽章。
                awaitingFirstRecord = false
                _historyFailure.value = null
            } else if (CursorHistoryHealthPolicy.isNotYetWritten(lastHistoryErrorCode, hasTranscript, localHasRecords)) {
                // 只盖"尚未写入"徽章。
                awaitingFirstRecord = true
            }
            if (nextHistory == "failed") {
                recordHistoryFailure(lastHistoryErrorCode, lastHistoryReadError)
            }
            _paperLoading.value = false
            rebuildingEpoch = false

            windowSettled = true
            ok
        }
        historyRefreshTask = refresh
        try {
            return refresh.await()
        } finally {
            // A later refresh may already have replaced the task. Only the owner clears it, so the
            // newer request id is kept.
            if (historyRefreshTask === refresh) {
                historyRefreshTask = null
                historyRequestId = null
            }
        }
    }

}
