package com.belmevo.app.ui.grok

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.GrokTranscriptCache
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GrokChatViewModel : ViewModel() {

    private lateinit var api: QuanemexCloudAPI
    private lateinit var agentDisplayMode: AgentDisplayMode

    private lateinit var _sessions: MutableStateFlow<List<QuanemexCloudAPI.GrokSession>>
    private lateinit var _open: MutableStateFlow<QuanemexCloudAPI.GrokSession?>
    private lateinit var _blocks: MutableStateFlow<List<GrokBlock>>
    private lateinit var _transcriptPhase: MutableStateFlow<GrokTranscriptPhase>
    private lateinit var _loadingOlder: MutableStateFlow<Boolean>
    private lateinit var _probeReached: MutableStateFlow<Boolean>

    private lateinit var sendQueue: GrokSendQueue

    private var archiveStart: Int? = null
    private var hasLoadedOlderPage = false
    private var historyGeneration = 0

    private lateinit var requestScope: GrokHistoryRequestScope

    private lateinit var historyState: GrokHistorySyncState

    var restoredCachedPaper = false
        private set

    /**
     * Reopens a restored session: paints the cached transcript when the paper is still blank,
     * binds the request scope and then reconciles history. Returns false for empty or draft keys.
     */
    private fun openRestoredSession(session: QuanemexCloudAPI.GrokSession): Boolean {
        if (session.key.isEmpty() || GrokNewSessionPolicy.isDraft(session.key)) return false
        paintRestoredTranscriptIfNeeded(session)
        hasLoadedOlderPage = false
        bindScope(session.key, session.sourceDeviceId.orEmpty())

        if (_blocks.value.isNotEmpty()) {
            // Same-session warm restore: keep paper painted, reconcile newest page silently.
            _open.value = session
            startWatching()
            viewModelScope.launch {
                loadHistory(session.key, GrokHistoryPinReason.BACKGROUND_RECONCILE)
            }
            return true
        }

        // Uses the entry from the current session list instead of the restored copy.
        val live = _sessions.value.firstOrNull { it.key == session.key }
        if (live != null) {
            openSession(live, pin = false)
            return true
        }

        // Not in the current list: open the restored session as is and load its history.
        _open.value = session
        startWatching()
        viewModelScope.launch {
            loadHistory(session.key)
        }
        return true
    }

    private fun paintRestoredTranscriptIfNeeded(session: QuanemexCloudAPI.GrokSession) {
        if (session.key.isEmpty() || GrokNewSessionPolicy.isDraft(session.key)) return
        if (_blocks.value.isNotEmpty()) return
        viewModelScope.launch {
            restoreCachedPaper(session.key, session.sourceDeviceId.orEmpty())
        }
    }

    private suspend fun restoreCachedPaper(sessionId: String, source: String) {
        if (_blocks.value.isNotEmpty()) return
        val scope = requestScope
        // Captured before the IO read so the account check after it can detect a switch.
        val expectedAccount = accountId()
        val cached = withContext(Dispatchers.IO) {
            GrokTranscriptCache.open(expectedAccount, sessionId, source)
        } ?: return
        val snapshot = cached.snapshot
        if (accountId() != expectedAccount) return
        if (_open.value?.key != sessionId || _blocks.value.isNotEmpty()) return
        // The disk read suspends, so the session, account or scope may change meanwhile. Each
        // check here drops a cached snapshot that no longer belongs to the open session or to the
        // current request scope.
        if (!GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope)) return
        if (snapshot.turns.isEmpty()) return

        restoredCachedPaper = true
        archiveStart = cached.archiveStart
        apply(GrokCachePolicy.install(snapshot), live = false)
        sendOwner()?.let { sendQueue.adopt(it, _blocks.value) }
        // Waiting sends resume only once the probe has been reached.
        if (_probeReached.value) sendQueue.resumeWaiting()
        // Cached turns may be stale, so the sync state is reset until history is loaded again.
        historyState = GrokHistorySyncState.Unknown
        _transcriptPhase.value = GrokTranscriptPhase.READY
        publishCanvas()
    }

    private fun loadDefault(sessions: List<QuanemexCloudAPI.GrokSession>) {
        val key = agentDisplayMode.currentKey("grokbuild").value
        val switchDraft = GrokLastSessionRestorePolicy.defaultSessionId(
            key = key,
            sessionIds = sessions.map { it.key },
        )
        if (switchDraft != null) {
            // Nothing opens when the default id is missing from the list.
            val s = sessions.firstOrNull { it.key == switchDraft } ?: return
            openSession(s)
        }
    }

    suspend fun renameSession(
        session: QuanemexCloudAPI.GrokSession,
        title: String,
    ): Result<QuanemexCloudAPI.GrokSession> = runCatching {
        val updated = api.renameGrokSession(session, title)
        _sessions.value = _sessions.value.map { if (it.key == updated.key) updated else it }
        if (_open.value?.key == updated.key) _open.value = updated
        updated
    }

    fun bindScope(sessionId: String, sourceDeviceId: String) {
        // Rebinds for a new non-draft session, and also when the account or source device changed,
        // even for the same session id.
        val shouldBind = GrokHistoryRecoveryPolicy.shouldBindRestoredScope(
            sessionId = sessionId,
            isDraft = GrokNewSessionPolicy.isDraft(sessionId),
            currentScopeSessionId = requestScope.sessionId,
        ) || requestScope.accountId != accountId() || requestScope.sourceDeviceId != sourceDeviceId
        if (!shouldBind) return
        hasLoadedOlderPage = false
        _loadingOlder.value = false
        // Bumping the generation makes the new scope differ from any earlier one, so responses
        // from requests made under the old scope fail the acceptsResponse check.
        historyGeneration += 1
        requestScope = GrokHistoryRequestScope(accountId(), sourceDeviceId, sessionId, historyGeneration)
    }
}
