package com.belmevo.app.ui.chat

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.local.ChatPaperKeyRow
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.ui.connectedapps.ConnectedAppsStore
import com.belmevo.app.ui.nextingtasks.QuanemexTaskStore
import com.belmevo.app.voice.ExternalAudioTarget
import com.belmevo.app.voice.VoiceCaptureManager
import com.belmevo.app.websocket.UnifiedWSManager
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    val auth = SupabaseAuth(application)
    val wsManager = UnifiedWSManager(application, auth)
    private val chatMessageDao: ChatMessageDao = AppDatabase.getDatabase(application).chatMessageDao()
    private val preferencesManager = PreferencesManager(application)
    private val voiceCapture = VoiceCaptureManager(application, wsManager)

    private val subscriptions: SubscriptionRepository = SubscriptionRepositoryProvider.get(application)

    // 下一步（Quanemex tasks）共享存储。
    val quanemexTasks: QuanemexTaskStore = QuanemexTaskStore

    // 「连接你的应用」状态存储。
    val connectedApps: ConnectedAppsStore = ConnectedAppsStore

    // Fires when the chat should prompt the user to bind an app.
    val showBindPrompt: SharedFlow<Unit> = com.belmevo.app.data.connectedapps.SwitchboardGate.bindRequired

    /** 待注入 composer 的草稿；consumeChatDraft() 清空。 */
    val pendingChatDraft: StateFlow<String?> = voiceCapture.pendingChatDraft

    fun consumeChatDraft() { voiceCapture.consumePendingChatDraft() }

    /** 按住说话：长按开录，带上连接方式、当前 session、账户与 rail 发送上下文。 */
    fun onTalkPressStart() {
        val mode = connectionMode.value
        // The draft is adopted before capture starts, so the session key read below already
        // reflects it.
        if (mode == "cloud") adoptDraftIfNeeded()  // cloud 模式下先采用草稿
        val account = subscriptions.state.value.account
        val session = _activeSessionKey.value
        voiceCapture.onPressStart(ExternalAudioTarget(mode, session, account,
            AgentRailSendContext.capture(account.userId, session, mode, macAgentExtra())))
    }
    fun onTalkPressEnd(cancelled: Boolean, convertToText: Boolean) {
        // Only a real voice send re-anchors the paper on the newest rows. Cancelled or
        // convert-to-text presses leave the scroll position as it is.
        if (!cancelled && !convertToText) reanchorPaperToLatest(localAction = true) // voice → send → follow
        voiceCapture.onPressEnd(cancelled, convertToText)
    }

    val voiceIsRecording: StateFlow<Boolean> = voiceCapture.isRecording
    /** 录音期间的状态提示。 */
    val voiceNotices: SharedFlow<VoiceCaptureManager.Notice> = voiceCapture.notices

    /** 连接方式，默认 cloud。 */
    val connectionMode: StateFlow<String> = preferencesManager.connectionMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, "cloud")

    val subscriptionState: StateFlow<AccountSubscriptionState> = subscriptions.state

    /** First-run-only live voice guide acknowledgement. */
    val liveVoiceGuideDone: StateFlow<Boolean> = preferencesManager.liveVoiceGuideDone
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    fun markLiveVoiceGuideSeen() {
        viewModelScope.launch { preferencesManager.markLiveVoiceGuideSeen() }
    }

    /**
     * Every view model starts on the main session.
     */
    private val _activeSessionKey = MutableStateFlow(BelmeVoSessionKeys.MAIN)
    val activeSessionKey: StateFlow<String> = _activeSessionKey

    // ── Mac agents ────────────────────────────────────────────────────────────
    private val preferredMacAgentPrefs: SharedPreferences =
        application.getSharedPreferences("belmevo_mac_agent_prefs", Context.MODE_PRIVATE)
    val agentDisplay = AgentDisplayStore(preferredMacAgentPrefs)
    val preferredMacAgentIds: StateFlow<List<PreferredMacAgentId>> =
        agentDisplay.preferredAgentIds
    val ccUsedPercent: StateFlow<Int> = agentDisplay.ccUsedPercent
    val codexUsedPercent: StateFlow<Int> = agentDisplay.codexUsedPercent

    val railPhase: StateFlow<AgentRailComputerPhase> = MutableStateFlow(AgentRailComputerPhase.NOT_REQUESTED)
    val railComputers: StateFlow<List<Pair<String, String>>> = MutableStateFlow(emptyList())
    val railComputerName: StateFlow<String?> = MutableStateFlow(null)
    // Set when the roster, the sync or the presence refresh failed.
    private val _railRefreshFailed = MutableStateFlow(false)
    private var railRosterFailed = false
    val railRefreshFailed: StateFlow<Boolean> = _railRefreshFailed
    val railTiles: StateFlow<List<PreferredMacAgentSnapshot>> = MutableStateFlow(emptyList())
    val additionalRailComputerIds: StateFlow<List<String>> = MutableStateFlow(emptyList())
    /**
     * A MISSING phase still allows choosing targets when computers are already known. LOADING
     * never does.
     */
    val canChooseCloudTargets: StateFlow<Boolean> = combine(
        connectionMode,
        subscriptionState,
        railPhase,
        railComputers
    ) { mode, subscription, phase, computers ->
        mode == AgentRailPrefs.MODE_CLOUD &&
            BelmeVoCapability.MAC_EXTERNAL_AGENTS in subscription.account.tierFlags &&
            phase != AgentRailComputerPhase.LOADING &&
            (phase != AgentRailComputerPhase.MISSING || computers.isNotEmpty())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private var railSyncFailed = false
    private var railPresenceView: AgentRailPresenceView? = null

    private fun applyRailPresence(value: AgentRailPresenceView) {
        railPresenceView = value
        // Any one failing source keeps the flag set. A successful presence refresh cannot clear a
        // roster or sync failure.
        _railRefreshFailed.value =
            railRosterFailed || railSyncFailed || value.refreshFailed
        rebuildRailTiles()
    }

    /**
     * Monotonic clock that counts deep sleep and is unaffected by wall-clock changes.
     */
    private fun elapsedRealtimeMillis(): Long = SystemClock.elapsedRealtime()

    // Rail preferences are backed by the Mac agent SharedPreferences.
    private fun readRailPreference(key: String): String? =
        preferredMacAgentPrefs.getString(key, null)

    private fun writeRailPreferences(values: Map<String, String?>) {
        val editor = preferredMacAgentPrefs.edit()
        values.forEach { (key, value) ->
            editor.putString(key, value)
        }
        // Written asynchronously. A null value removes that key.
        editor.apply()
    }

    // ── chat_messages 窗口：无下界时以最新 80 条起锚 ─────────────────────────

    private val paperBounds = MutableStateFlow(
        ChatPaperBounds(paperSelection())
    )

    private var paperWindowJob: Job? = null

    /** Whether the open paper window follows new rows. */
    private var paperFollowsLatest: Boolean = false

    val paperPinnedToLatest: SharedFlow<Unit> = MutableSharedFlow()

    fun setPaperFollowing(following: Boolean) { paperFollowsLatest = following }

    /**
     * True only when the scope is recorded as true; an absent scope counts as not restored.
     */
    fun hasRestoredPaper(): Boolean =
        _cloudPaperOrigins.value[getHistoryScope()] == true

    /** Identity of the paper source: user, connection mode and session. */
    private fun paperSelection(
        mode: String = connectionMode.value,
        session: String = activeSessionKey.value
    ): String = "${auth.currentUserId}|$mode|$session"

    /**
     * Bounds left over from another selection are never reused; a new selection starts unbounded
     * and anchors on its newest rows.
     */
    private fun currentPaperBounds(selection: String = paperSelection()): ChatPaperBounds =
        paperBounds.value.takeIf { it.selection == selection }
            ?: ChatPaperBounds(selection)

    private fun currentPaperWindow(): ChatPaperWindow? {
        val selection = paperSelection()
        val window = paperWindow.value
        // Null when the window still belongs to another user, mode or session, or when the current
        // bounds are frozen. Callers must not page from a stale window.
        return window.takeIf {
            it.selection == selection && !currentPaperBounds(selection).frozen
        }
    }

    private val _cloudPaperOrigins = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val cloudPaperOrigins: StateFlow<Map<String, Boolean>> = _cloudPaperOrigins

    /** The visible paper window; rows are only loaded for bounds that are still current. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val paperWindow: StateFlow<ChatPaperWindow> =
        combine(connectionMode, activeSessionKey, paperBounds) { mode, session, bounds ->
            Triple(mode, session, bounds)
        }.flatMapLatest { (mode, session, bounds) ->
            fun current(bounds: ChatPaperBounds): Boolean =
                currentPaperBounds(bounds.selection) == bounds
            // Bounds replaced since this emission was combined are skipped. The empty flow emits
            // nothing, so paperWindow keeps its last value instead of flashing an empty list.
            if (!current(bounds)) {
                emptyFlow()
            } else {
                paperRows(mode, session, bounds).map { rows ->
                    ChatPaperWindow(selection = bounds.selection, rows = rows)
                }
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, ChatPaperWindow(selection = ""))

    val messages: StateFlow<List<ChatMessage>> = paperWindow
        .map { it.rows }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Null while the window is empty.
     */
    val firstPromptRow: StateFlow<ChatMessage?> = messages
        .map { it.firstOrNull() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private fun resolved(
        bounds: ChatPaperBounds,
        rows: ChatPaperWindow
    ): ChatPaperBounds = if (bounds.lower == null && rows.rows.isNotEmpty()) {
        // Pins an open lower bound to the first loaded row, so later reloads keep the same head
        // instead of re-anchoring on the newest rows.
        bounds.copy(lower = rows.rows.first().paperKey)
    } else {
        bounds
    }

    /** Rows for the given bounds; without a lower bound the window anchors on the
     *  oldest of the newest rows of the session. */
    private fun paperRows(
        mode: String,
        session: String,
        bounds: ChatPaperBounds
    ): Flow<List<ChatMessage>> = bounds.lower?.let { lower ->
        bounds.upper?.let { upper ->
            chatMessageDao.windowBetween(
                mode,
                session,
                lower.timestamp,
                lower.id,
                upper.timestamp,
                upper.id,
                PAPER_WINDOW_LIMIT
            )
        } ?: chatMessageDao.windowFrom(
            mode,
            session,
            lower.timestamp,
            lower.id,
            PAPER_WINDOW_LIMIT
        )
    } ?: flow {
        // Anchor on the oldest of the newest PAPER_INITIAL_PAINT_LIMIT keys, so the first paint
        // shows at most 80 rows; windowFrom then grows forward from that key as new rows arrive.
        val anchor = chatMessageDao.newestKeys(
            mode,
            session,
            PAPER_INITIAL_PAINT_LIMIT
        ).lastOrNull() ?: run {
            emit(emptyList())
            // No rows yet: show an empty window, then anchor on the first row to arrive.
            val first = chatMessageDao
                .newestWindow(mode, session, PAPER_INITIAL_PAINT_LIMIT)
                .first { it.isNotEmpty() }
                .first()
            ChatPaperKeyRow(first.timestamp, first.messageId)
        }
        emitAll(chatMessageDao.windowFrom(
            mode,
            session,
            anchor.timestamp,
            anchor.messageId,
            PAPER_WINDOW_LIMIT
        ))
    }

    /**
     * UnloadHead and UnloadTail carry the row id that marks where the window is cut.
     */
    fun applyPaperWindowRequest(request: PaperWindowRequest) {
        when (request) {
            PaperWindowRequest.AttachOlder -> attachOlderLocal()
            PaperWindowRequest.AttachNewer -> {
                // Only one attach-newer load runs at a time. Requests that arrive while it is
                // active are dropped, not queued.
                if (paperWindowJob?.isActive != true) {
                    paperWindowJob = viewModelScope.launch { attachNewerLocalNow() }
                }
            }
            is PaperWindowRequest.UnloadHead -> unloadPaperHead(request.beforeId)
            is PaperWindowRequest.UnloadTail -> unloadPaperTail(request.fromId)
        }
    }

    companion object {
        private const val PAPER_INITIAL_PAINT_LIMIT = 80
        /**
         * Upper cap on rows in one window, no matter how far it has been extended.
         */
        private const val PAPER_WINDOW_LIMIT = 10_000
    }
}
