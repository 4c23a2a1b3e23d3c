package com.belmevo.app.ui.chat

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.AppDatabase
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.model.ToolCallInfo
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.service.PushReadEvidence
import com.belmevo.app.ui.codex.CodexInterruptStore
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.UnifiedWSManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "ChatViewModel"
    }
    private val db = AppDatabase.getInstance(application)
    private val chatMessageDao: ChatMessageDao = db.chatMessageDao()
    private val auth = SupabaseAuth(application)
    private val wsManager = UnifiedWSManager.getInstance(application)

    private val connectionMode = application.dataStore.data.map { it.connectionMode }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    private val activeSessionKey = application.dataStore.data
        .map { it.activeSessionKey }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    /**
     * The session key is read as a value at filter time rather than combined in, so only a mode
     * change or a table change re-runs this filter. Local mode shows only rows without a session
     * id and sorts them by timestamp. Session-scoped cloud modes drop any row whose session id is
     * not a canonical cloud key before the scope matcher runs. mapLatest abandons a stale pass
     * when a newer emission arrives.
     */
    val messages: StateFlow<List<ChatMessage>> = combine(
        connectionMode,
        chatMessageDao.getMessagesFlow()
    ) { mode, msgs -> mode to msgs }
        .mapLatest { (mode, msgs) ->
            msgs.filter { msg ->
            if (mode == "local") return@filter msg.sessionId.isNullOrEmpty()
            if (CloudHistoryIdentity.isSessionScoped(mode) && !CloudHistoryIdentity.isCanonicalCloudKey(msg.sessionId)) {
                return@filter false
            }
            ChatMessageScopeMatcher.matches(
                mode,
                msg.connectionMode,
                msg.sessionId,
                activeSessionKey.value.ifEmpty { null }
            )
        }.let { visible ->
            if (mode == "local") visible.sortedBy { it.timestamp }
            else CloudHistoryOrdering.orderRows(visible)
        } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _historyEndScope = MutableStateFlow("")
    val historyEndScope: StateFlow<String> = _historyEndScope.asStateFlow()
    /**
     * Any change to generation, user, mode or session gives a new scope string, for example
     * "3|u1|cloud|s9", and every async step compares against it before writing. A missing user id
     * renders as "null" inside the string.
     */
    val historyScope: String
        get() = "${CodexInterruptStore.generation}|${auth.getCurrentUserId()}" +
            "|${connectionMode.value}|${activeSessionKey.value}"

    private val historyOverlay = MutableStateFlow<CloudHistoryOverlay?>(null)
    /**
     * Keyed map in insertion order. A later row with the same key replaces the earlier one but
     * keeps its position.
     */
    private val heldCloudRows = LinkedHashMap<String, ChatMessage>()
    private val cloudInvalidations = CloudHistoryInvalidations()
    private val cloudPushProofs = mutableListOf<PushReadEvidence.Snapshot>()
    private val firstPaperFailure = MutableStateFlow<Pair<String, CloudHistoryReadFailure>?>(null)
    private val cloudUpstream = MutableStateFlow<Pair<String, CloudUpstreamSync>?>(null)
    private val firstPaperRetrying = MutableStateFlow<String?>(null)
    val firstPaperState: StateFlow<CloudFirstPaperState> = combine(
        messages,
        _historyEndScope,
        firstPaperFailure,
        firstPaperRetrying,
        cloudUpstream
    ) { rows, endScope, failure, retrying, upstream ->
        CloudFirstPaperState.of(historyScope, rows, endScope, failure, retrying, upstream)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, CloudFirstPaperState.Loading)
    private val _streamingText = MutableStateFlow("")
    private val _streamingThinking = MutableStateFlow("")
    private val _thinkingActive = MutableStateFlow(false)
    private val _activeToolCalls = MutableStateFlow<List<ToolCallInfo>>(emptyList())
    private val connectionState: StateFlow<ConnectionState> = wsManager.connectionState
    private val _refreshState = MutableStateFlow(RefreshState.IDLE)

    private var cloudCatchUpJob: Job? = null
    private var cloudCatchUpScope: String? = null
    private var cloudCatchUpBatch: CloudHistoryCatchUpBatch<ChatMessage>? = null
    private var cloudLiveRevision = 0L
    private var cloudLegacyRevision = 0L
    private var capturedLegacyRevision = 0L
    private var capturedInvalidationRevision = 0L
    private var cloudRetryJob: Job? = null
    private var cloudRetryScope: String? = null
    private var cloudRetryAttempt = 0
    private var cloudUpstreamRequest: String? = null
    private var cloudUpstreamSentAt: Pair<String, Long>? = null
    private var cloudUpstreamTimeoutJob: Job? = null
    private var manualRefreshAwaitingInvalidation = false
    private var refreshTimeoutJob: Job? = null

    // Rows that fall inside the paper window's key range must match the content it shows.
    private fun paperShows(window: ChatPaperWindow, rows: List<ChatMessage>): Boolean {
        val paperRows = window.rows
        if (paperRows.isEmpty()) return false
        val firstKey = paperRows.first().paperKey
        val lastKey = paperRows.last().paperKey.takeIf { window.detached }
        val shownById = paperRows.associateBy { it.messageId }
        return rows.all { message ->
            val key = message.paperKey
            val inWindow = key >= firstKey && (lastKey == null || key <= lastKey)
            !inWindow || shownById[message.messageId]?.content == message.content
        }
    }

    /**
     * Returns true only when a get-history request was actually sent. The throttle is kept per
     * scope, so a new scope is never throttled by an old send, and force skips the throttle.
     */
    private fun requestUpstreamSync(force: Boolean = false): Boolean {
        val scope = historyScope
        val sessionKey = activeSessionKey.value
        if (connectionMode.value !in setOf("cloud", "myopenclaw", "myhermes") ||
            QuanemexChatSessionPolicy.isDraft(sessionKey)
        ) return false
        if (connectionState.value != ConnectionState.CONNECTED) return false
        val now = System.currentTimeMillis()
        val lastSentAt = cloudUpstreamSentAt?.takeIf { it.first == scope }?.second
        if (!force && !ChatHistoryRefreshPolicy.shouldSendGetHistory(lastSentAt, now)) return false
        cloudUpstreamSentAt = scope to now
        val request = wsManager.sendGetHistory(sessionKey)
        cloudUpstreamRequest = request
        cloudUpstream.value = scope to CloudUpstreamSync.Pending
        cloudUpstreamTimeoutJob?.cancel()
        // Marks the request as failed when no reply arrives within 15 seconds.
        cloudUpstreamTimeoutJob = viewModelScope.launch {
            delay(15_000L)
            // A newer request or a scope switch makes this timeout a no-op, so only the request
            // still outstanding can be marked as failed.
            if (cloudUpstreamRequest == request && scope == historyScope) {
                cloudUpstreamRequest = null
                cloudUpstream.value = scope to CloudUpstreamSync.Failed(CloudHistoryReadFailure.NOT_RESPONDING)
                scheduleCloudHistoryRetry(scope)
            }
        }
        return true
    }

    private fun upstreamNeedsSync(scope: String): Boolean {
        val sync = cloudUpstream.value?.takeIf { it.first == scope }?.second
        // && binds tighter than ||, so this means either the last sync failed, or this is a relay
        // mode with no sync record yet for this scope.
        return sync is CloudUpstreamSync.Failed ||
            connectionMode.value in CloudHistoryRecoveryPolicy.relayModes && sync == null
    }

    fun requestCloudHistoryCatchUp() {
        val sessionKey = activeSessionKey.value
        val connectionMode = connectionMode.value
        val userId = auth.getCurrentUserId()
        if (userId == null ||
            connectionMode !in setOf("cloud", "myopenclaw", "myhermes") ||
            QuanemexChatSessionPolicy.isDraft(sessionKey)
        ) return
        val scope = historyScope
        // A catch-up left over from another scope is torn down with all its per-scope state before
        // this one can start.
        if (cloudCatchUpScope != null && cloudCatchUpScope != scope) resetCloudCatchUp()
        if (cloudCatchUpJob?.isActive == true) return
        cloudRetryJob?.cancel()
        cloudRetryJob = null
        cloudCatchUpScope = scope
        val checkpointKey = CloudHistoryCheckpointPolicy.key(userId, connectionMode, sessionKey)
        // Streaming state is captured only once per hold, so repeated calls keep the first
        // snapshot.
        if (historyOverlay.value == null) {
            historyOverlay.value = CloudHistoryOverlay(
                _streamingText.value,
                _streamingThinking.value,
                _thinkingActive.value,
                _activeToolCalls.value
            )
        }
        // viewModelScope dispatches on Main.immediate, so an eager launch could run the body
        // before cloudCatchUpJob and the completion handler are set. LAZY plus start() below makes
        // sure both are assigned first.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                // Snapshotted so the policy below can tell whether live or legacy rows arrived
                // while pages were being fetched.
                val snapshotCloudLiveRevision = cloudLiveRevision
                val snapshotCloudLegacyRevision = cloudLegacyRevision
                val planner = CloudCatchUpPlanner { action ->
                    when (action) {
                        is CloudCatchUpAction.FetchPage -> Result.success(
                            CloudMessageFetcher.fetchPage(
                                context = getApplication(),
                                connectionMode = connectionMode,
                                sessionKey = sessionKey,
                                beforeTs = action.beforeTs,
                                beforeRowId = action.beforeRowId
                            )
                        )
                        CloudCatchUpAction.ResetCursor -> {
                            chatMessageDao.discardHeldCloudHistory(scope, sessionKey)
                            Result.success(Unit)
                        }
                        is CloudCatchUpAction.CommitPage -> Result.success(
                            chatMessageDao.insertHistoryIfCurrent(action.messages) { scope == historyScope }
                        )
                    }
                }
                val batch = planner.run()
                cloudCatchUpBatch = batch
                chatMessageDao.releaseHeldCloudHistory(scope, sessionKey)
                if (!CloudCatchUpRevisionPolicy.canClearAfterCatchUp(
                        snapshotCloudLiveRevision,
                        snapshotCloudLegacyRevision,
                        cloudLiveRevision,
                        cloudLegacyRevision
                    )
                ) {
                    // Leaves cloudCatchUpScope and the batch set, so the completion handler still
                    // sees this scope and decides between releasing the hold and retrying.
                    return@launch
                }
                Log.i(TAG, CloudHistoryRecoveryPolicy.driveCommittedLog(scope))
                cloudCatchUpBatch = null
                cloudCatchUpScope = null
                cloudRetryAttempt = 0
                syncScrollInto(messages.value)
                cloudRetryScope = null
                historyOverlay.value = null
                firstPaperFailure.value = null
                // Notifications are cleared and push boxes deleted only after a catch-up has
                // cleared for this scope. Proofs gathered during a failed run wait for a later
                // one.
                if (cloudPushProofs.isNotEmpty()) {
                    AppNotifications.clearChat(getApplication())
                    cloudPushProofs.forEach { proof ->
                        EncryptedBoxCleanup.deleteProcessedSilently(
                            getApplication(),
                            proof.boxId
                        )
                    }
                    cloudPushProofs.clear()
                }
                if (_refreshState.value == RefreshState.LOADING) {
                    refreshTimeoutJob?.cancel()
                    _refreshState.value = RefreshState.SUCCESS
                    scheduleRefreshBadgeDismiss()
                }
            } catch (error: Exception) {
                failCloudCatchUp(scope, error)
            }
        }
        cloudCatchUpJob = job
        job.invokeOnCompletion { error ->
            viewModelScope.launch {
                // Held rows are released only on normal completion, when no retry is pending for
                // this scope and the scope is still owned by this run.
                if (error == null &&
                    cloudRetryScope != scope &&
                    cloudCatchUpScope == scope
                ) {
                    releaseCloudHold(scope)
                }
                if (
                    CloudHistoryRecoveryPolicy.completionShouldScheduleRetry(
                        error == null,
                        cloudCatchUpScope == scope,
                        cloudRetryScope == scope
                    )
                ) {
                    scheduleCloudHistoryRetry(scope)
                }
            }
        }
        job.start()
    }

    private fun resetCloudCatchUp() {
        cloudCatchUpJob?.cancel()
        cloudCatchUpJob = null
        cloudCatchUpScope = null
        cloudCatchUpBatch = null
        heldCloudRows.clear()
        cloudLiveRevision = 0L
        cloudLegacyRevision = 0L
        capturedLegacyRevision = 0L
        cloudInvalidations.reset()
        capturedInvalidationRevision = 0L
        cloudPushProofs.clear()
        manualRefreshAwaitingInvalidation = false
        refreshTimeoutJob?.cancel()
        _refreshState.value = RefreshState.IDLE
        historyOverlay.value = null
        cloudRetryJob?.cancel()
        cloudRetryJob = null
        cloudRetryScope = null
        cloudRetryAttempt = 0
        firstPaperFailure.value = null
    }

    /**
     * cloudCatchUpScope is cleared before any write, so the hold is released at most once per
     * scope. Rows are written in arrival order and only while the scope is current.
     */
    private suspend fun releaseCloudHold(scope: String) {
        if (cloudCatchUpScope != scope) return
        cloudCatchUpScope = null
        historyOverlay.value = null
        val heldRows = heldCloudRows.values.toList()
        heldCloudRows.clear()
        if (heldRows.isNotEmpty()) {
            chatMessageDao.insertHistoryIfCurrent(heldRows) { scope == historyScope }
        }
    }

    private suspend fun failCloudCatchUp(scope: String, error: Throwable) {
        // The first-paper error is shown only when nothing is on screen and the history end has
        // not been reached for this scope.
        if (messages.value.isEmpty() && _historyEndScope.value != scope) {
            firstPaperFailure.value = scope to CloudHistoryReadFailure.of(error)
        }
        if (CloudHistoryRecoveryPolicy.showsFailureBadge(_refreshState.value == RefreshState.LOADING)) {
            refreshTimeoutJob?.cancel()
            _refreshState.value = RefreshState.FAILURE
            scheduleRefreshBadgeDismiss()
        }
        manualRefreshAwaitingInvalidation = false
        // A batch from a different scope is ignored.
        val batch = cloudCatchUpBatch?.takeIf { it.scope == scope }
        val outcome = CloudHistoryRecoveryPolicy.afterFailure(
            batch?.started == true,
            batch?.complete == true,
            error is CloudHistoryInvalidPageException ||
                CloudHistoryRecoveryPolicy.isCursorUnavailable(error)
        )
        if (outcome.dropBatch) cloudCatchUpBatch = null
        if (!outcome.keepHold) releaseCloudHold(scope)
        scheduleCloudHistoryRetry(scope)
        Log.w(TAG, "History catch-up failed: " + error.javaClass.simpleName)
    }

    private fun scheduleCloudHistoryRetry(scope: String) {
        // The attempt counter, and with it the backoff, restarts when the scope changes.
        // retryDelayMs(0) is used for the first retry.
        if (cloudRetryScope != scope) cloudRetryAttempt = 0
        cloudRetryScope = scope
        // At most one pending retry at a time. A later call only updates the scope the pending
        // retry will check.
        if (cloudRetryJob?.isActive == true) return
        val delayMs = CloudHistoryRecoveryPolicy.retryDelayMs(cloudRetryAttempt++)
        cloudRetryJob = viewModelScope.launch {
            delay(delayMs)
            val currentScope = historyScope
            if (
                !CloudHistoryRecoveryPolicy.shouldRunScheduledRetry(
                    cloudRetryScope == scope,
                    currentScope == scope,
                    connectionState.value == ConnectionState.CONNECTED || getApplication<Application>().isNetworkEffectivelyOffline(),
                    cloudRetryJob?.isActive == true,
                    cloudCatchUpJob?.isActive == true
                )
            ) {
                return@launch
            }
            if (
                CloudHistoryRecoveryPolicy.upstreamRequestReady(
                    upstreamNeedsSync(currentScope),
                    requestUpstreamSync()
                )
            ) return@launch
            requestCloudHistoryCatchUp()
        }
    }

    fun retryCloudHistoryNow() {
        val scope = historyScope
        if (connectionState.value != ConnectionState.CONNECTED) {
            wsManager.reconnectNow()
        } else if (upstreamNeedsSync(scope)) {
            requestUpstreamSync()
        }
        requestCloudHistoryCatchUp()
        // The retrying flag is raised only when a catch-up job is actually running, not when the
        // guards skipped it.
        if (cloudCatchUpJob?.isActive == true) firstPaperRetrying.value = scope
    }

    private fun cloudHistoryTurn(data: JSONObject, row: ChatMessage): ChatMessage {
        // Yields null for a missing field, a JSON null or a non-string value.
        val optionalString = { field: String ->
            data.takeUnless { it.isNull(field) }?.opt(field) as? String
        }
        // Only a boolean true counts. A string "true" does not mark the row as delivered.
        if (row.role == "user" && data.opt("targetDelivered") == true) {
            return row.copy(sendState = "target_delivered")
        }
        return if (row.connectionMode != "cloud") row else FastClawTurnFramePolicy.applyHistoryTurn(
            row,
            optionalString("turnStatus"),
            optionalString("error"),
            optionalString("errorCode")
        )
    }

}
