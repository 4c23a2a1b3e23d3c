package com.belmevo.app.ui.grok

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.QuanemexCloudApp
import com.belmevo.app.data.local.GrokTranscriptCache
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentConnectLifecyclePolicy
import com.belmevo.app.ui.cursor.CursorUsagePolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds the Grok session list, the open transcript, connectivity, usage and new-session defaults
 * for the selected computer.
 */
class GrokChatViewModel : ViewModel() {

    internal val prefs = PreferencesManager(QuanemexCloudApp.instance)
    internal val api = QuanemexCloudAPI.shared
    internal val _sessions = MutableStateFlow<List<QuanemexCloudAPI.GrokSession>>(emptyList())
    val sessions: StateFlow<List<QuanemexCloudAPI.GrokSession>> = _sessions
    internal val _open = MutableStateFlow<QuanemexCloudAPI.GrokSession?>(null)
    val transcript = GrokTranscript()
    private val _online = MutableStateFlow(false)
    private val _lastCloudOnline = MutableStateFlow<Boolean?>(null)
    private val _ready = MutableStateFlow(false)
    private val _usageRemaining = MutableStateFlow<Int?>(null)
    private val _usageWindow = MutableStateFlow<GrokComposerStatusPolicy.UsageWindow?>(null)
    private val _usageSnapshot = MutableStateFlow<GrokComposerStatusPolicy.OfficialWindow?>(null)
    private val newSessionPrefs = GrokNewSessionPrefs(prefs)
    internal val _draftPermissionMode = MutableStateFlow(prefs.getGrokPermissionMode())
    internal val _draftEffort = MutableStateFlow(prefs.getGrokEffort())
    internal val _draftModel = MutableStateFlow(prefs.getGrokModel())

    private val active = MutableStateFlow(false)
    private val _firstLoadDone = MutableStateFlow(false)
    private var selectedComputerId: String? = null
    private val _everBound = MutableStateFlow(false)
    internal val sendQueue = GrokSendQueue(
        service = object : GrokSendService {
            override fun grokRpc(
                conv: String, opId: String, kind: GrokRPCOp, prompt: String?,
                images: List<GrokImageWire>, permission: String?, effort: String?,
                signal: kotlinx.coroutines.Deferred<Unit>?,
            ): GrokRPCEvents = api.grokRpc(
                conv, opId, kind, prompt, images, permission, effort,
                signal = signal, computerId = presentedComputerId(conv),
            )
            override suspend fun getGrokSessions(): QuanemexCloudAPI.GrokSessionsResult =
                api.getGrokSessions()
        },
        store = GrokUnsentDraftStore(prefs),
        haptics = AndroidGrokHaptics,
        scope = viewModelScope,
        onUpdate = { convId, updater ->
            if (_open.value?.key == convId) transcript.rows = updater(transcript.rows)
        },
        onCommitted = { convId, send ->
            if (convId == GrokNewSessionPolicy.DRAFT_KEY) {
                // The draft is promoted under the committed conversation id. The open view
                // switches to it only if the draft is still the open session.
                val real = promoteDraft(send.committedConversationId)
                real?.let { clearUnsentDraftIfHome(it.key) }
                sessionListCacheId()?.let { GrokTranscriptCache.saveSessions(it, _sessions.value.map { s -> s.asCached() }) }
                if (real != null && _open.value?.key == GrokNewSessionPolicy.DRAFT_KEY) {
                    selectSession(real, reason = GrokHistoryPinReason.PROMOTE_COMMIT)
                }
            } else {
                // For an existing conversation, the optimistic user rows are swapped for the
                // server's committed group.
                transcript.replaceUserGroupWithServer(convId, send.committedGroupId, send.commitId, send.replayText)
                clearUnsentDraftIfHome(convId)
                _open.value?.takeIf { it.key == convId }?.let { s ->
                    GrokTranscriptCache.saveHead(cacheId(s), transcript.cachedHistory())
                    sessionListCacheId()?.let { GrokTranscriptCache.saveSessions(it, _sessions.value.map { c -> c.asCached() }) }
                }
            }
        },
        onPatched = { s -> _sessions.value = _sessions.value.map { if (it.key == s.key) s else it } },
        reconcileOnline = { convId, online ->
            if (GrokNewSessionPolicy.isDraft(convId)) promoteDraft(null)?.let { s ->
                if (online && s.key == _open.value?.key) selectSession(s, reason = GrokHistoryPinReason.PROMOTE_COMMIT)
            }
            if (online) applyReachableOnline() else applyCloudOnline(false)
            sendQueue.resumeWaiting()
        },
        isOnline = { online.value },
        reportError = { AppLogger.shared.w("GrokChat", it) },
    )

    private var historyGeneration = 0
    private var probeGeneration = 0L
    /** Bumped on each activity; a poll started before it is stale so it can't clobber fresh working state. */
    private var activityRevision = 0
    private var lastUsageFetchMs = 0L

    /** Refreshes the session list of the selected computer; returns whether the result was applied. */
    internal suspend fun refreshNow(): Boolean {
        adoptProbeAccount()
        val probeAccount = accountId()
        // Each token is taken before the suspending fetch, so the answer can be checked against
        // later account, history, probe or computer changes.
        val generation = ++probeGeneration
        val watchedHistoryGeneration = historyGeneration
        val activityRevisionBefore = activityRevision
        if (!_everBound.value) _everBound.value = prefs.getGrokEverBound()
        // With no computer selected, nothing is fetched and the call reports not applied.
        val probeComputerId = selectedComputerId ?: return false
        val result = runCatching { api.getGrokSessions() }
        // Cancellation must propagate instead of being treated as a failed fetch.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        // Drop the answer once the account, history, probe or computer has moved on.
        if (probeAccount != accountId() || watchedHistoryGeneration != historyGeneration ||
            generation != probeGeneration || probeComputerId != selectedComputerId
        ) return false
        // A computer-scope failure returns before the RPC outcome is noted and before first load
        // is marked done.
        if (result.exceptionOrNull() is GrokComputerScopeException) return false
        noteRpc(result.exceptionOrNull())
        val value = result.getOrNull()
        // Set even when the fetch failed, so a failed first attempt still ends the first-load
        // state.
        _firstLoadDone.value = true
        value ?: run {
            recordServerReachability(AgentConnectLifecyclePolicy.httpAnswered(result.exceptionOrNull()?.message))
            // Only fall back to offline while no cloud state has been confirmed yet.
            if (_lastCloudOnline.value == null) { _online.value = false; _ready.value = false }
            return false
        }
        val pickerSessions = value.sessions
        val openKey = _open.value?.key.orEmpty()
        val availableSessions = GrokSessionPickerPolicy.landingSessions(
            serverSessions = pickerSessions,
            selectedKey = openKey,
            currentLoadedCount = value.sessions.size,
        )
        // The network list replaces the current one only when the restore policy allows it;
        // otherwise the shown list and its cache stay as they are.
        val firstCommit = GrokLastSessionRestorePolicy.adoptNetworkSessions(
            _sessions.value.size,
            availableSessions.size,
            networkPool = false,
        )
        if (firstCommit) {
            _sessions.value = availableSessions
            GrokTranscriptCache.saveSessions(sessionListCacheId(), availableSessions.map { it.asCached() })
        }
        // Read before it is overwritten, so the offline→online edge can be detected below.
        val wasOnline = _online.value
        _online.value = value.online
        _lastCloudOnline.value = value.online
        _ready.value = value.ready
        recordServerReachability(true)
        // Queued sends waiting for connectivity are retried once the server has answered.
        sendQueue.resumeWaiting()
        // On offline→online, reload the history of the open (non-draft) session.
        if (!wasOnline && value.online && !historyVerified) {
            _open.value?.key?.takeIf { !GrokNewSessionPolicy.isDraft(it) }?.let {
                loadHistory(it, GrokHistoryPinReason.BACKGROUND_RECONCILE)
            }
        }
        // Mark bound once the cloud reported anything usable.
        if (value.online || value.ready || availableSessions.isNotEmpty()) markBound()
        // Only applies working state if no activity arrived during the fetch and the screen is
        // active.
        if (activityRevision == activityRevisionBefore && active.value) {
            applyWorking(availableSessions.firstOrNull { it.key == _open.value?.key })
        }
        // Re-pin the open session from its fresh entry, or pick a default when none is open.
        val cur = _open.value
        if (cur != null) {
            availableSessions.firstOrNull { it.key == cur.key }?.let { _open.value = it }
        } else {
            loadDefault(availableSessions)
        }
        refreshUsageIfNeeded()
        return true
    }

    fun refreshUsage(force: Boolean = false) {
        // Runs in viewModelScope, so the fetch is cancelled when the ViewModel is cleared.
        viewModelScope.launch { refreshUsageIfNeeded(force) }
    }

    internal suspend fun refreshUsageIfNeeded(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // The timestamp is stored before the request, so a failed or empty fetch still counts
        // toward the throttle.
        if (!CursorUsagePolicy.shouldRefresh(lastUsageFetchMs, now)) return
        lastUsageFetchMs = now
        val response = runCatching {
            api.getGrokUsage()
        }.getOrNull() ?: return
        val window = GrokComposerStatusPolicy.officialWindow(
            response.id, response.usedPercent, response.remainingPercent, response.resetsAt
        ) ?: return
        _usageSnapshot.value = window
        _usageRemaining.value = window.remainingPercent
        _usageWindow.value = window.id
    }

    /** Persist a new-session default; existing sessions do not use it. */
    fun setDraftPermissionMode(mode: String) {
        newSessionPrefs.setMode(mode)
        _draftPermissionMode.value = mode
    }
    /**
     * Like the permission mode, these persist only new-session defaults.
     */
    fun setDraftEffort(effort: String) { newSessionPrefs.setEffort(effort); _draftEffort.value = effort }
    fun setDraftModel(model: String) { newSessionPrefs.setModel(model); _draftModel.value = model }

    /** Permission switches per session key -> (mode, time). */
    private val _switchedPermission = MutableStateFlow<Map<String, Pair<String, Long>>>(emptyMap())
    val switchedPermission: StateFlow<Map<String, Pair<String, Long>>> = _switchedPermission
    private val _permissionSwitching = MutableStateFlow<String?>(null)
    val permissionSwitching: StateFlow<String?> = _permissionSwitching
}
