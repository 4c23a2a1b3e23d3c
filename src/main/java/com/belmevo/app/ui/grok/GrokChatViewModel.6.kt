package com.belmevo.app.ui.grok

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.GrokTranscriptCache
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.QuanemexCloudAPI.GrokEvent
import com.belmevo.app.data.remote.QuanemexCloudAPI.GrokSession
import com.belmevo.app.ui.cc.AgentConnectLifecyclePolicy
import com.belmevo.app.ui.cc.AgentConnectSurface
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.util.L10n
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Grok 通路 ViewModel。
 */
class GrokChatViewModel : ViewModel() {

    private var after = 0
    internal var committedStart = 0
    private var firstScreenJob: Job? = null
    private var hasLoadedOlderPage = false
    private var historyGeneration = 0
    internal var historyInFlight = false
    private var lastMacTail: List<GrokCachedTurn>? = null
    private var lastUsageFetchMs = 0L
    internal var listAfter = 0
    private var probeGeneration = 0L
    private var recoveryJob: Job? = null
    private var stagedCatchUp: Pair<GrokHistoryRequestScope, GrokHistoryCatchUpBatch>? = null

    internal val api: QuanemexCloudAPI
    internal val agentDisplayMode: AgentDisplayMode

    internal val prefs: PreferencesManager

    internal val _sessions = MutableStateFlow<List<GrokSession>>(emptyList())
    internal val _open = MutableStateFlow<GrokSession?>(null)            // 已打开的会话（含 key/cwd）
    internal val _blocks = MutableStateFlow<List<GrokBlock>>(emptyList())
    private val _online = MutableStateFlow(false)
    private val _lastCloudOnline = MutableStateFlow<Boolean?>(null)
    private val _ready = MutableStateFlow(false)
    private val _historyFailed = MutableStateFlow(false)
    private val _catchUpFailed = MutableStateFlow(false)
    internal val _createFailed = MutableStateFlow(false)
    private val _sendFailureNotice = MutableStateFlow<String?>(null)
    private val _olderPageFailed = MutableStateFlow(false)
    private val _firstScreenExplain = MutableStateFlow(false)
    private val _lastHistoryFailureCode = MutableStateFlow<String?>(null)
    private val _transcriptPhase = MutableStateFlow(GrokTranscriptPhase.IDLE)
    private val _pending = MutableStateFlow<GrokEvent?>(null)
    private val _confirming = MutableStateFlow(false)
    private val _hasOlder = MutableStateFlow(false)
    internal val heldCatchUpEvents = GrokHistoryLiveGate<GrokEvent>()
    private val _loadingOlder = MutableStateFlow(false)
    private val _usageRemaining = MutableStateFlow<Int?>(null)
    private val _usageWindow = MutableStateFlow<GrokComposerStatusPolicy.UsageWindow?>(null)
    private val _usageSnapshot = MutableStateFlow<GrokComposerStatusPolicy.OfficialWindow?>(null)
    internal val _draftPermissionMode: MutableStateFlow<String>
    internal val _draftEffort = MutableStateFlow<String?>(null)
    // 草稿模型（尚无会话、用户点选后落到 composer）
    internal val _draftModel = MutableStateFlow<String?>(null)
    private val active = MutableStateFlow(false)
    private val _firstLoadDone = MutableStateFlow(false)
    private val _probeReached = MutableStateFlow(false)
    private val _everBound = MutableStateFlow(false)
    private var selectedComputerId: String? = null
    private var historyState: GrokHistorySyncState = GrokHistorySyncState.Unknown

    private var restoredCachedPaper = false

    internal var requestScope = GrokHistoryRequestScope("", "", "", 0)
    private var olderPageState: GrokOlderPageState = GrokOlderPageState.Idle

    // 每个 sessionKey 已切换成功的权限档（带时戳）
    private val _switchedPermission = MutableStateFlow<Map<String, Pair<String, Long>>>(emptyMap())
    private val _permissionSwitching = MutableStateFlow<String?>(null)
    // 切档失败的行内通知
    private val _permissionNotice = MutableStateFlow<String?>(null)
    val permissionNotice: StateFlow<String?> = _permissionNotice.asStateFlow()
    fun clearPermissionNotice() { _permissionNotice.value = null }

    fun composerPermission(session: GrokSession?): String {
        // A null session counts as a new chat.
        val isNewChat = session?.let { GrokNewSessionPolicy.isDraft(it.key) } ?: true
        return GrokComposerStatusPolicy.sessionPermission(
            isNewChat,
            _draftPermissionMode.value,
            session?.permissionMode,
            session?.key?.let { _switchedPermission.value[it] },
            System.currentTimeMillis()
        )
    }

    fun setPermissionMode(mode: String) {
        val session = _open.value
        // A draft session has nothing on the server to switch, so the mode stays in draft state.
        if (session != null && !GrokNewSessionPolicy.isDraft(session.key)) {
            // Only one switch can run at a time across all sessions. Unknown modes, and modes that
            // are already in effect, are ignored.
            if (mode in GrokComposerStatusPolicy.permissionModes
                && _permissionSwitching.value == null
                && composerPermission(session) != mode) {
                val key = session.key
                // 身份快照：挂起返回前账号可能轮转，结果必须只落回发起账号的内存态
                val acct = accountId()
                _permissionSwitching.value = key
                viewModelScope.launch {
                    try {
                        api.setGrokPermissionMode(key, mode)
                        // The result is recorded with a timestamp so that sessionPermission can
                        // compare this switch against the current time and the mode the session
                        // itself reports.
                        if (acct != accountId()) return@launch
                        _switchedPermission.value = _switchedPermission.value + (key to (mode to System.currentTimeMillis()))
                    } catch (e: Exception) {
                        // Cancellation is rethrown so that cancelling viewModelScope ends the
                        // coroutine instead of being handled as a failed switch.
                        if (e is CancellationException) throw e
                        if (acct != accountId()) return@launch
                        // 从错误信息里取出 HTTP 状态码，给行内反馈
                        if (_open.value?.key == key) {
                            // For example, a message containing "HTTP 403" gives 403. With no
                            // match, the code is null and permissionSwitchFailure gets null.
                            val code = Regex("HTTP (\\d{3})")
                                .find(e.message.orEmpty())
                                ?.groupValues?.get(1)?.toIntOrNull()
                            _permissionNotice.value = GrokComposerStatusPolicy.permissionSwitchFailure(code, L10n.isZh())
                        }
                    } finally {
                        // The guard keeps this from clearing a switch that belongs to another key.
                        if (_permissionSwitching.value == key) _permissionSwitching.value = null
                    }
                }
            }
        } else {
            setDraftPermissionMode(mode)
        }
    }

    fun composerStatus(session: GrokSession?): GrokComposerStatusPolicy.Line {
        val isNewChat = session?.let { GrokNewSessionPolicy.isDraft(it.key) } ?: true
        val permissionMode = composerPermission(session)
        // Draft effort applies only to a new chat, never to an existing session without its own
        // effort.
        val effort = session?.effort ?: _draftEffort.value.takeIf { isNewChat }
        // 候补模型按各会话的 (model, lastActiveAt) 选出
        val fallback = GrokComposerStatusPolicy.fallbackModel(_sessions.value.map { it.model to it.lastActiveAt })
        val model = session?.model
            ?: GrokComposerStatusPolicy.draftSelectedId(_draftModel.value.takeIf { isNewChat }, fallback)
        return GrokComposerStatusPolicy.line(
            model,
            effort,
            permissionMode,
            _usageRemaining.value,
            _usageWindow.value
        )
    }

    private suspend fun markBound() {
        // This is idempotent, so the preference is written at most once per ViewModel.
        if (_everBound.value) return
        _everBound.value = true
        prefs.setGrokEverBound(true)
    }

    fun connectSurface(): AgentConnectSurface = AgentConnectLifecyclePolicy.surface(
        _firstLoadDone.value,
        _probeReached.value,
        _online.value || _ready.value,
        AgentConnectLifecyclePolicy.everBound(_everBound.value, _online.value || _ready.value, _sessions.value.size),
        _sessions.value.size
    )

    /** 会话列表缓存键：账号 + 所选电脑。 */
    private fun sessionListCacheId(): String {
        val account = accountId()
        val computer = selectedComputerId ?: "unselected"
        // For example, account "a1" with no computer selected gives "a1|unselected".
        return "$account|$computer"
    }

    /** 用上次缓存预填所选电脑的会话列表。 */
    private fun hydrateFromCache() {
        // A list that is already filled is never overwritten by the cache.
        if (_sessions.value.isNotEmpty()) return
        val currentComputer = selectedComputerId ?: return
        val cached = GrokTranscriptCache.loadSessions(sessionListCacheId())
            ?: GrokTranscriptCache.loadSessions(accountId())
        val preserved = (cached ?: emptyList())
            .map { it.asSession() }
            .filter { it.sourceDeviceId == currentComputer }
        if (preserved.isNotEmpty()) {
            api.rememberGrokSessionSources(preserved)
            _sessions.value = preserved
        }
    }

    /** 会话的来源电脑：当前请求范围 > 会话列表 > api 记录。 */
    private fun sourceComputer(sessionId: String?): String? {
        if (sessionId.isNullOrEmpty()) return null
        // The scope is used only when its source is non-empty. A reset scope holds "" here.
        if (requestScope.sessionId == sessionId && requestScope.sourceDeviceId.isNotEmpty()) {
            return requestScope.sourceDeviceId
        }
        return _sessions.value.firstOrNull { it.key == sessionId }?.sourceDeviceId
            ?: api.grokSessionSource(sessionId)
    }

    internal fun selectComputer(id: String?) {
        // This runs before the early return, so reselecting the same computer still adopts the
        // account.
        adoptPaperAccount()
        if (selectedComputerId == id) return
        // These values are captured before the reset wipes _open, requestScope and _sessions.
        val previousComputer = selectedComputerId
        val previousSessionId = _open.value?.key?.takeUnless(GrokNewSessionPolicy::isDraft)
            ?: agentDisplayMode.currentKey("grokbuild").value
        val previousSource = previousSessionId?.let(::sourceComputer)
        selectedComputerId = id
        stopObserving()
        probeGeneration++
        _online.value = false
        _ready.value = false
        _lastCloudOnline.value = null
        _firstLoadDone.value = false
        recordServerReachability(false)
        resetForComputer()
        hydrateFromCache()
        // The last session is restored only on the first computer selection, and only when its
        // source computer is the new id. previousSource was read before resetForComputer cleared
        // requestScope and the list. The fallback looks it up again after hydrateFromCache.
        val restoreProvenComputer = previousComputer == null && id != null &&
            (previousSource ?: sourceComputer(previousSessionId)) == id
        if (!restoreProvenComputer) {
            agentDisplayMode.setCurrentSession("grokbuild", null)
        }
        if (id != null) {
            if (restoreProvenComputer) restoreLast()
            // With a null id, or while inactive, the view stays cleared and nothing is watched or
            // fetched.
            if (active.value) {
                startWatching()
                refresh()
            }
        }
    }

    private fun resetForComputer() {
        // A new generation makes this empty scope differ from every earlier scope, even though the
        // id fields are the same.
        val generation = ++historyGeneration
        requestScope = GrokHistoryRequestScope("", "", "", generation)
        _sessions.value = emptyList()
        _open.value = null
        _blocks.value = emptyList()
        after = 0
        listAfter = 0
        committedStart = 0
        resetWindow()
        lastMacTail = null
        stagedCatchUp = null
        heldCatchUpEvents.clear()
        historyState = GrokHistorySyncState.Unknown
        historyInFlight = false
        hasLoadedOlderPage = false
        _loadingOlder.value = false
        _hasOlder.value = false
        _pending.value = null
        _confirming.value = false
        _historyFailed.value = false
        _catchUpFailed.value = false
        _olderPageFailed.value = false
        _firstScreenExplain.value = false
        _createFailed.value = false
        _sendFailureNotice.value = null
        _lastHistoryFailureCode.value = null
        olderPageState = GrokOlderPageState.Idle
        cancelHistoryMedia()
        recoveryJob?.cancel()
        firstScreenJob?.cancel()

        // 用量水位属于上一台电脑，切换后清空。
        _usageRemaining.value = null
        _usageWindow.value = null
        _usageSnapshot.value = null
        lastUsageFetchMs = 0L
        restoredCachedPaper = false
        updateTurnLifecycle(GrokTurnLifecycleState())
        _transcriptPhase.value = GrokTranscriptPhase.IDLE
        applyWorking(null)
    }

    /** 恢复所选电脑上最后打开的会话。 */
    internal fun restoreLast() {
        // Nothing happens if a session is already open or no computer is selected.
        if (_open.value != null || selectedComputerId == null) return
        val last = agentDisplayMode.currentKey("grokbuild").value
        val snapshot = GrokLastSessionRestorePolicy.restore(
            last?.let { GrokLastSessionRestorePolicy.Snapshot(it) }
        ) ?: return
        // A session already in the list is preferred. Otherwise a placeholder is opened with
        // status "idle", the saved cwd, and the id as title when the title is blank.
        _sessions.value.firstOrNull { it.key == snapshot.sessionId }?.let {
            openRestoredSession(it)
            return
        }
        val cwd = agentDisplayMode.currentSessionRef("grokbuild").value?.cwd.orEmpty()
        val title = snapshot.title.ifBlank { snapshot.sessionId }
        openRestoredSession(GrokSession(snapshot.sessionId, title, "idle", cwd, "idle"))
    }
}
