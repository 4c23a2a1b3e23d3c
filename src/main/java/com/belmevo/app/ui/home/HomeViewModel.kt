/*
 * Backs the Home screen by turning the websocket, BLE, voice, ring, playback, account and database
 * sources into StateFlows, and by running the actions the screen starts. Chat messages and
 * mode-scoped voice recordings are combined into one timeline. Agent session cards are fetched per
 * engine, trimmed to a window and cached in SharedPreferences under the user id and engine, and
 * that cache is read back before the next fetch completes. Retried sends and spoken play summaries
 * capture their account, mode and session when they start, and they re-check those values after
 * each suspension. Each started or stopped play request increments a generation counter, so
 * results from an older request are dropped. Top-level functions here, such as
 * requestInteractiveCurrent, compile into the HomeViewModelKt facade class and read the view
 * model's internal members.
 */
@file:JvmName("HomeViewModelKt")
@file:JvmMultifileClass

package com.belmevo.app.ui.home

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.accessory.DeviceAudioCoordinator
import com.belmevo.app.audio.TtsManager
import com.belmevo.app.ble.BleConnectionState
import com.belmevo.app.ble.BleManager
import com.belmevo.app.connection.ConnectionGate
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2ECrypto
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.local.ComputerPaperCache
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.local.VoiceRecordingDao
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.model.DeviceInfo
import com.belmevo.app.data.model.VoiceRecording
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ring.RecordingId
import com.belmevo.app.ring.RingManager
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cc.CCSessionListSync
import com.belmevo.app.ui.cc.CcEntryBus
import com.belmevo.app.ui.codex.CodexEntryBus
import com.belmevo.app.ui.codex.CodexSessionListSync
import com.belmevo.app.ui.cursor.CursorSession
import com.belmevo.app.ui.dsh.DshPaper
import com.belmevo.app.ui.dsh.DshStore
import com.belmevo.app.ui.kimi.AntigravityStore
import com.belmevo.app.ui.kimi.KimiKAP
import com.belmevo.app.ui.kimi.KimiPaper
import com.belmevo.app.ui.kimi.KimiStore
import com.belmevo.app.ui.kimi.OpenCodeStore
import com.belmevo.app.ui.onboarding.OnboardingGuidePolicy
import com.belmevo.app.ui.onboarding.OnboardingPostLoginRoute
import com.belmevo.app.ui.pi.PiPaper
import com.belmevo.app.ui.pi.PiStore
import com.belmevo.app.ui.remote.RemoteConnectionHistoryStore
import com.belmevo.app.ui.remote.RemoteHost
import com.belmevo.app.ui.remote.RemoteHostCoverRepository
import com.belmevo.app.ui.skills.DeviceToolBridge
import com.belmevo.app.util.L10n
import com.belmevo.app.voice.AudioPlaybackManager
import com.belmevo.app.voice.VoiceCaptureManager
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.UnifiedWSManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Many constructor dependencies are internal rather than private because
 * requestInteractiveCurrent, a top-level function, reads auth, accounts, agentDisplayMode and
 * interactiveGeneration. It also calls the internal playMode and playSession.
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    internal val wsManager: UnifiedWSManager,
    internal val prefs: PreferencesManager,
    internal val chatMessageDao: ChatMessageDao,
    internal val voiceDao: VoiceRecordingDao,
    private val voiceCapture: VoiceCaptureManager,
    private val audioPlayback: AudioPlaybackManager,
    internal val bleManager: BleManager,
    private val deviceToolBridge: DeviceToolBridge,
    internal val cloudAPI: QuanemexCloudAPI,
    internal val auth: SupabaseAuth,
    internal val computerPaperCache: ComputerPaperCache,
    private val tts: TtsManager,
    private val ccEntryBus: CcEntryBus,
    private val codexEntryBus: CodexEntryBus,
    internal val agentDisplayMode: AgentDisplayMode,
    private val dshStore: DshStore,
    private val piStore: PiStore,
    private val kimiStore: KimiStore,
    private val openCodeStore: OpenCodeStore,
    private val antigravityStore: AntigravityStore,
    internal val connectionGate: ConnectionGate,
    internal val deviceAudioCoordinator: DeviceAudioCoordinator,
    private val ringManager: RingManager,
    private val ccListSync: CCSessionListSync,
    private val codexListSync: CodexSessionListSync,
    private val e2eCodec: E2ECodec,
    internal val accounts: AccountSubscriptionStore,
    internal val remoteHistory: RemoteConnectionHistoryStore,
    internal val remoteCoverCache: RemoteHostCoverRepository,
    @ApplicationContext private val appContext: Context,
) : ViewModel() {

    /** The one list-side sync engine this Home panel currently holds ("cc", "codex" or none). */
    private var heldListSyncEngine: String? = null
    /**
     * Incremented when a play request starts and again when one is stopped. A running job keeps
     * its own ticket and compares it with this value. For example, if ticket 3 is loading and the
     * user taps again, the stop path raises this to 4, and every later current() check in job 3
     * returns false.
     */
    internal var interactiveGeneration: Long = 0
    /**
     * Holds only the job of the newest ticket. A job's finally block clears it only when that
     * job's ticket still equals interactiveGeneration, so an older job finishing late cannot clear
     * a newer job's handle.
     */
    private var interactiveJob: Job? = null
    /**
     * Incremented before each cover refresh is launched. Two quick calls pass generations 1 and 2
     * to refreshRemoteCover.
     */
    internal var remoteCoverGeneration: Long = 0

    // Bind-device prompt: emitted instead of performing the action when it
    // would need a connection but none is configured.
    private val _showBindPrompt = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * extraBufferCapacity = 1 lets tryEmit in onTalkPressStart succeed without suspending while a
     * collector is busy. If one prompt is already waiting in the buffer, a second tryEmit fails
     * and that prompt is dropped.
     */
    val showBindPrompt: SharedFlow<Unit> = _showBindPrompt.asSharedFlow()
    /**
     * Passed straight through from the account store, so the UI and the retry and play checks read
     * the same account state.
     */
    val subscriptionState: StateFlow<AccountSubscriptionState> = accounts.state

    /** One-shot onboarding sheet request. Values: "plan"/"hermes"/"openclaw"/null. */
    private val _pendingOnboardingSheet = MutableStateFlow<String?>(null)
    /**
     * A StateFlow keeps its value after it is shown. Setting the same string again emits nothing
     * until clearPendingOnboardingSheet resets it to null, so the UI must clear it after showing
     * the sheet.
     */
    val pendingOnboardingSheet: StateFlow<String?> = _pendingOnboardingSheet.asStateFlow()

    /**
     * Resetting to null lets the same sheet value be requested again later and be seen as a new
     * emission.
     */
    fun clearPendingOnboardingSheet() { _pendingOnboardingSheet.value = null }

    /** Reads and clears the agent picked during onboarding, then routes to it. */
    fun consumeOnboardingPending(onOpenChat: () -> Unit) {
        // The pending agent is read and then cleared before routing, so it is acted on at most
        // once even if a later step fails.
        viewModelScope.launch {
            val agent = prefs.getOnboardingPendingAgent()
            prefs.setOnboardingPendingAgent(null)
            // The four ACTIVATE routes request their agent entry and then call onOpenChat. The
            // three OPEN routes only set the sheet value. EXISTING_ACCOUNT_PATH does nothing.
            // Because the callback runs inside viewModelScope, it runs on that scope's dispatcher.
            when (OnboardingGuidePolicy.postLoginRoute(agent)) {
                OnboardingPostLoginRoute.ACTIVATE_CLAUDE_CODE -> {
                    requestClaudeCode()
                    onOpenChat()
                }
                OnboardingPostLoginRoute.ACTIVATE_CODEX -> {
                    requestCodex()
                    onOpenChat()
                }
                OnboardingPostLoginRoute.ACTIVATE_GROK -> {
                    requestGrok()
                    onOpenChat()
                }
                OnboardingPostLoginRoute.ACTIVATE_CURSOR -> {
                    requestCursor()
                    onOpenChat()
                }
                // These three strings are the full set of non-null values written to
                // pendingOnboardingSheet.
                OnboardingPostLoginRoute.OPEN_OPENCLAW_GUIDE -> _pendingOnboardingSheet.value = "openclaw"
                OnboardingPostLoginRoute.OPEN_HERMES_SETUP -> _pendingOnboardingSheet.value = "hermes"
                OnboardingPostLoginRoute.OPEN_QUANEMEX_PLAN -> _pendingOnboardingSheet.value = "plan"
                // The user already has an account path, so no chat is opened and no sheet is
                // requested.
                OnboardingPostLoginRoute.EXISTING_ACCOUNT_PATH -> Unit
            }
        }
    }

    /**
     * Replaced only by a successful refreshDevices. A failed fetch keeps the previous list.
     */
    internal val _myDevices = MutableStateFlow<List<DeviceInfo>>(emptyList())
    /**
     * Stays false until the first successful device fetch, so the purchase banner cannot appear
     * before the server has answered once. Nothing in this class sets it back to false.
     */
    internal val _devicesFetched = MutableStateFlow(false)

    internal val _remoteCoverHost = MutableStateFlow<RemoteHost?>(null)
    /**
     * The UI gets read-only views; writes go through the internal mutable flows above.
     */
    val remoteCoverHost: StateFlow<RemoteHost?> = _remoteCoverHost.asStateFlow()
    internal val _remoteCoverJpeg = MutableStateFlow<ByteArray?>(null)
    val remoteCoverJpeg: StateFlow<ByteArray?> = _remoteCoverJpeg.asStateFlow()

    /**
     * Declared without an initializer and assigned in the first init block. The combine it needs
     * only exists once that block runs.
     */
    val shouldShowPurchaseBanner: StateFlow<Boolean>

    /**
     * Kotlin runs property initializers and init blocks in the order they appear. When this block
     * runs, the properties declared below it are not yet initialized, so code started here should
     * only rely on members declared above it.
     */
    init {
        // Route device play requests.
        viewModelScope.launch {
            // Each emission from playRequests becomes one requestInteractive call on the
            // coordinator. The emitted value itself is ignored.
            bleManager.playRequests.collect {
                deviceAudioCoordinator.requestInteractive()
            }
        }
        // The pendant's play button speaks the summary of the current session.
        viewModelScope.launch {
            deviceAudioCoordinator.interactiveRequests.collect(RequestInteractiveCollector<Unit>(this@HomeViewModel))
        }
        // React to account changes.
        viewModelScope.launch {
            // Runs only when the account value actually changes, not on every state emission.
            AccountFlow(accounts.state).distinctUntilChanged().collect(WorkRefreshCollector<Unit>(this@HomeViewModel))
        }

        // Started once, when the view model is constructed.
        deviceToolBridge.start()
        // Device list, device audio and the remote cover follow the login state; logging out
        // clears them and the per-user caches.
        viewModelScope.launch {
            // The collector is handed this view model and receives every login-state emission for
            // the life of viewModelScope.
            auth.isLoggedInFlow.collect(SessionStateCollector<Unit>(this@HomeViewModel))
        }

        // True only when the user is logged in, at least one device fetch has succeeded, and it
        // returned an empty list. For example, logged in with a fetch that returned [] gives true,
        // while logged in before any fetch gives false. With SharingStarted.Lazily, the combine
        // starts on the first subscriber and never stops, and it reads false until then.
        shouldShowPurchaseBanner = combine(auth.isLoggedInFlow, _devicesFetched, _myDevices) { loggedIn, fetched, devices ->
            loggedIn && fetched && devices.isEmpty()
        }.stateIn(viewModelScope, SharingStarted.Lazily, false)
    }

    /** Reloads the remote host cover; a newer request or an account change drops older results. */
    fun refreshHomeRemoteCover() {
        // The pre-increment gives this call a generation number that is higher than any earlier
        // call's, before the coroutine starts.
        val generation = ++remoteCoverGeneration
        // The account is captured at call time, so the refresh runs for the account that was
        // active when it was requested.
        val account = accounts.state.value.account
        viewModelScope.launch { refreshRemoteCover(account, generation) }
    }

    /**
     * On success the list is replaced and the fetched flag is set. On failure both flows keep
     * their old values and the error is only logged.
     */
    internal fun refreshDevices() {
        viewModelScope.launch {
            try {
                // The list is written before the flag. The banner's combine therefore never sees
                // fetched set to true together with a device list from before this fetch.
                _myDevices.value = cloudAPI.getMyDevices()
                _devicesFetched.value = true
            } catch (e: Exception) {
                Log.w("HomeViewModel", "getMyDevices failed", e)
            }
        }
    }

    // ── Connection state ──────────────────────────────────────────────────────

    val connectionState: StateFlow<ConnectionState> = wsManager.connectionState
    val reconnectAttempt: StateFlow<Int> = wsManager.reconnectAttempt

    // ── Connection mode (confirmed by backend) ────────────────────────────────

    val confirmedMode: StateFlow<String> = wsManager.confirmedConnectionMode

    // ── Plugin connected flag ─────────────────────────────────────────────────

    val pluginConnected: StateFlow<Boolean> = wsManager.pluginConnected
    val isReadOnly: StateFlow<Boolean> = wsManager.isReadOnly
    val activatedModes: StateFlow<Set<String>> = wsManager.activatedModes
    val availableModes: StateFlow<Set<String>> = wsManager.availableModes
    val crossModeUnreadCounts: StateFlow<Map<String, Int>> = wsManager.unreadCounts
    /**
     * Eagerly starts the map as soon as the view model exists, even with no subscriber. Any count
     * above zero gives true. For example, {"cloud":0,"pi":2} gives true, and an empty map gives
     * false.
     */
    val hasCrossModeUnread: StateFlow<Boolean> = crossModeUnreadCounts.map { counts ->
        counts.values.any { it > 0 }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /** Mark a mode's unread count read. */
    fun markCrossModeRead(mode: String) = wsManager.sendMarkRead(mode)

    // ── Voice ─────────────────────────────────────────────────────────────────

    val voiceIsRecording:  StateFlow<Boolean> = voiceCapture.isRecording
    val voiceRmsLevel:     StateFlow<Float>   = voiceCapture.rmsLevel
    val audioIsPlaying:    StateFlow<Boolean> = audioPlayback.isPlaying
    // One-shot audio-output failures.
    val audioFailures: SharedFlow<String> = audioPlayback.failures
    // One-shot voice-capture notices so the UI can toast.
    val voiceNotices: SharedFlow<VoiceCaptureManager.Notice> = voiceCapture.notices
    // Transcript handed back from a text-mode hold.
    val pendingChatDraft: StateFlow<String?> = voiceCapture.pendingChatDraft

    // ── Ring ──────────────────────────────────────────────────────────────
    /** Offline ring recordings. */
    val ringOffline: StateFlow<List<RingManager.Offline>> = ringManager.offline
    /** Count of lost ring recordings; cleared via [acknowledgeRingLoss]. */
    val ringLostCount: StateFlow<Int> = ringManager.lostCount

    // ── BLE ───────────────────────────────────────────────────────────────────

    val bleState:    StateFlow<BleConnectionState> = bleManager.connectionState
    val bleBattery:  StateFlow<Int?>              = bleManager.batteryPercent
    val bleDeviceName: StateFlow<String?>          = bleManager.deviceName
    val isPlaySpeaking: StateFlow<Boolean>         = tts.isSpeaking
    /**
     * Set true when a play ticket starts. It is cleared by that ticket's finally block, or at once
     * when the user stops playback.
     */
    private val _isInteractiveLoading = MutableStateFlow(false)
    val isInteractiveLoading: StateFlow<Boolean> = _isInteractiveLoading.asStateFlow()

    /**
     * This preference flow scopes the voice recordings and is compared by retrySend and
     * retryLeaseOwned.
     */
    val connectionMode: StateFlow<String> = prefs.connectionModeState

    // ── Messages (last 20 for Home preview) ───────────────────────────────────

    val recentMessages: StateFlow<List<ChatMessage>> = chatMessageDao.getRecent(20)
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // ── Voice recordings (mode-scoped) ────────────────────────────────────────

    @OptIn(ExperimentalCoroutinesApi::class)
    val voiceRecordings: StateFlow<List<VoiceRecording>> = connectionMode.flatMapLatest { mode ->
        voiceDao.getRecent(mode, 50)
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /**
     * Recomputed whenever either input list emits. Both database queries start only when something
     * first subscribes to the timeline, and it starts as an empty list.
     */
    val timeline: StateFlow<List<HomeTimelineItem>> = combine(
        voiceRecordings,
        recentMessages,
    ) { recordings, messages ->
        mergeTimeline(recordings, messages)
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /** ID of the currently playing recording. */
    val playingRecordingId: StateFlow<String?> = audioPlayback.playingId

    // ── Agent display mode ────────────────────────────────────────────────────

    val homeAgentMode: StateFlow<String> = agentDisplayMode.mode
        .stateIn(viewModelScope, SharingStarted.Lazily, agentDisplayMode.mode.value)

    // Session key the Home agent panel is attached to.
    @OptIn(ExperimentalCoroutinesApi::class)
    val currentAgentKey: StateFlow<String?> = homeAgentMode.flatMapLatest { agentEngine(it)?.let(agentDisplayMode::currentKey) ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    // Agent session cards for the Home panel.
    internal val _agentSessions = MutableStateFlow<List<CCSession>>(emptyList())
    /**
     * fetchAndStoreSessions and renameAgentSession replace this list. The cached cards written by
     * saveCachedCards mirror its content for the engine in use.
     */
    val agentSessions: StateFlow<List<CCSession>> = _agentSessions.asStateFlow()
    // GrokBuild sessions, kept typed.
    internal val _grokSessions = MutableStateFlow<List<QuanemexCloudAPI.GrokSession>>(emptyList())
    /**
     * Set from the "grokbuild" fetch before its sessions are mapped to cards, so the typed objects
     * are still available.
     */
    val grokSessions: StateFlow<List<QuanemexCloudAPI.GrokSession>> = _grokSessions.asStateFlow()
    // Cursor sessions, kept typed.
    internal val _cursorSessions = MutableStateFlow<List<CursorSession>>(emptyList())
    /**
     * Set by the "cursor" fetch. loadPlayMessages reads it to find a session's
     * latestEventSequence.
     */
    val cursorSessions: StateFlow<List<CursorSession>> = _cursorSessions.asStateFlow()

    // Voice recordings scoped to the active agent session (for agent mode display).
    @OptIn(ExperimentalCoroutinesApi::class)
    val agentVoices: StateFlow<List<VoiceRecording>> = homeAgentMode.flatMapLatest { mode ->
        val engine = agentEngine(mode) ?: return@flatMapLatest flowOf(emptyList())
        // For engine "cc" the sources are "cc_push" and "cc_voice". The query always uses mode
        // "claudecode" with a limit of 200, whatever the engine; for example, mode "codex" still
        // queries "codex_push" and "codex_voice" under "claudecode". Modes without an engine get
        // an empty list.
        val sources = listOf("${engine}_push", "${engine}_voice")
        voiceDao.getRecentByModeSources("claudecode", sources, 200)
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // Pull-to-refresh state for the chat area.
    private val _isRefreshing = MutableStateFlow(false)
    /**
     * True while pullToRefresh's session fetch runs. The finally block resets it even when the
     * fetch throws.
     */
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * This block runs after every property above it has been initialized, so these collectors can
     * use agentVoices, the session flows and homeAgentMode.
     */
    init {
        // Each agent mode holds its list-side sync engine and shows cached cards
        // until a fresh fetch replaces them.
        viewModelScope.launch {
            agentDisplayMode.mode.collect(AgentEngineCollector<Unit>(this@HomeViewModel))
        }
        // CC list changes: refetch only while the CC panel is shown.
        viewModelScope.launch {
            ccListSync.tick.collect(ClaudeCodeCountCollector<Unit>(this@HomeViewModel))
        }
        // Codex list changes: refetch only while the Codex panel is shown.
        viewModelScope.launch {
            codexListSync.tick.collect(CodexCountCollector<Unit>(this@HomeViewModel))
        }
    }

    // Last-known session cards per user and engine, shown before a fetch completes.
    private val cardsPrefs: SharedPreferences by lazy {
        // Created on first use by loadCachedCards or saveCachedCards. One MODE_PRIVATE file holds
        // every user's cards, and the user id in each key keeps the entries apart.
        appContext.getSharedPreferences("belmevo_home_session_cards", Context.MODE_PRIVATE)
    }

    /** Total chat message count. */
    val messageCount: StateFlow<Int> = chatMessageDao.countAll()
        .stateIn(viewModelScope, SharingStarted.Lazily, 0)

    // ── UI events ─────────────────────────────────────────────────────────────

    private val _tokenUsagePercent = MutableStateFlow<Int?>(null)
    /**
     * Null until the first successful refreshUsage. Later failures leave the last value in place.
     */
    val tokenUsagePercent: StateFlow<Int?> = _tokenUsagePercent

    /** Compact 5h-window reset label (e.g. "2h 14m"). */
    private val _tokenRefreshLabel = MutableStateFlow<String?>(null)
    /**
     * Null until a usage reply has been parsed. A reply without a usable window still sets it, to
     * "5h 0m".
     */
    val tokenRefreshLabel: StateFlow<String?> = _tokenRefreshLabel

    /**
     * With a buffer of one, tryEmit from retrySend never suspends. A second notice sent while the
     * first is still waiting is dropped.
     */
    private val _retryNotices = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val retryNotices: SharedFlow<String> = _retryNotices.asSharedFlow()

    // ── Actions ───────────────────────────────────────────────────────────────

    fun selectMode(mode: String) {
        // The new mode is stored before reconnectNow is called, so the reconnect starts only after
        // the write has finished.
        viewModelScope.launch {
            prefs.setConnectionMode(mode)
            wsManager.reconnectNow()
        }
    }

    fun reconnect() { wsManager.reconnectNow() }

    /** Refresh token usage: the window percentage plus a compact reset label.
     *  Failures are silent. */
    fun refreshUsage() {
        // Two try blocks keep apart a failed request and a reply that cannot be parsed. In both
        // cases the earlier percent and label stay as they were.
        viewModelScope.launch {
            try {
                val usage = cloudAPI.getUsage()
                try {
                    // Nested shape: usage.window.{usagePercent,refreshAt}; otherwise
                    // the flat usage.usagePercent.
                    val win = usage.optJSONObject("window")
                    // When "window" is present, its usagePercent wins even if it is missing. For
                    // example, {"window":{}, "usagePercent":40} gives 0, while {"usagePercent":40}
                    // gives 40.
                    _tokenUsagePercent.value =
                        win?.optInt("usagePercent", 0) ?: usage.optInt("usagePercent", 0)
                    // A window with a non-null refreshAt gets a computed label. A missing window,
                    // a missing key or a JSON null makes the receiver null, which gives "5h 0m".
                    _tokenRefreshLabel.value =
                        win?.takeIf { it.has("refreshAt") && !it.isNull("refreshAt") }
                            ?.optString("refreshAt").windowResetCompact()
                } catch (e: Exception) { /* keep the last good label */ }
            } catch (e: Exception) { /* silent */ }
        }
    }

    /** Remaining time until an ISO reset timestamp as "Xh Ym"; "5h 0m" when
     *  the timestamp is missing, malformed or already past. */
    private fun String?.windowResetCompact(): String {
        // Null and blank receivers get the full-window default without any parsing.
        if (isNullOrBlank()) return "5h 0m"
        val resetMs = try {
            // Instant.parse throws on text that is not an ISO instant. The catch turns that into
            // the default label.
            Instant.parse(this).toEpochMilli()
        } catch (e: Exception) {
            return "5h 0m"
        }
        val diffMs = resetMs - System.currentTimeMillis()
        // A time that has already passed, or is exactly now, also gives the full-window default
        // rather than a negative value.
        if (diffMs <= 0L) return "5h 0m"
        // Whole minutes, truncated. For example, 8,040,000 ms is 134 minutes, which gives "2h
        // 14m", while 59,999 ms gives "0h 0m".
        val totalMin = (diffMs / 60_000).toInt()
        val h = totalMin / 60
        val m = totalMin % 60
        return "${h}h ${m}m"
    }

    /**
     * Only messages of the current connection mode are retried, and only for a logged-in account.
     * Any other message returns silently with its send status unchanged.
     */
    fun retrySend(message: ChatMessage) {
        val account = accounts.state.value.account
        val currentMode = connectionMode.value
        if (message.connectionMode != currentMode || account.userId == null) return
        // If preparation fails, the notice is chosen by failure.message. "attachments_unavailable"
        // gets the attachment text and any other failure gets the computer-choice text, each in
        // Chinese or English depending on L10n.isZh. The message then goes to retrySendPlan, not
        // to a direct send.
        val plan = HomeMessageRetryPolicy.prepare(message, account.userId, currentMode).getOrElse { failure ->
            val zh = L10n.isZh()
            _retryNotices.tryEmit(
                if (failure.message == "attachments_unavailable") {
                    if (zh) "原消息的附件不可用，请删除后重新发送。"
                    else "The original attachments are unavailable. Delete this message and send it again."
                } else {
                    if (zh) "无法确认原消息的电脑选择，请删除后重新发送。"
                    else "The original computer choice is unavailable. Delete this message and send it again."
                }
            )
            viewModelScope.launch { retrySendPlan(account, message) }
            return
        }
        // The lease is checked three times: before launching, again when the coroutine runs
        // because it may be dispatched later, and again after the DAO call suspends. If either of
        // the first two checks fails, nothing changes. If the last one fails, the message goes to
        // retrySendPlan.
        if (!retryLeaseOwned(account, currentMode)) return
        viewModelScope.launch {
            if (!retryLeaseOwned(account, currentMode)) return@launch
            // The send status is cleared to null before the message goes out again.
            chatMessageDao.updateSendStatus(message.messageId, null)
            // Re-check after the DAO suspension; connection/account changes cannot
            // send with a lease that no longer belongs to the active store.
            if (retryLeaseOwned(account, currentMode)) {
                // Messages without attachments go out as plain text. Otherwise the media path is
                // used, and empty content becomes a null caption.
                if (plan.attachments.isEmpty()) {
                    wsManager.sendText(
                        message.content,
                        plan.sessionKey,
                        message.messageId,
                        plan.extra,
                    )
                } else {
                    wsManager.sendMediaMessage(
                        message.content.ifEmpty { null },
                        plan.attachments,
                        plan.sessionKey,
                        message.messageId,
                        plan.extra,
                    )
                }
                return@launch
            }
            retrySendPlan(account, message)
        }
    }

    /**
     * All four conditions must hold. The account must be equal to the captured one, and the mode
     * must be unchanged. The backend must have confirmed that same mode, and the socket must be
     * CONNECTED. For example, a socket that is reconnecting makes this false even when the account
     * and mode still match.
     */
    private fun retryLeaseOwned(account: SubscriptionAccount, currentMode: String): Boolean =
        account == accounts.state.value.account &&
            currentMode == connectionMode.value &&
            wsManager.confirmedConnectionMode.value == currentMode &&
            wsManager.connectionState.value == ConnectionState.CONNECTED

    /**
     * The current session is set only when the mode has an engine. The open request is sent with
     * the mode and key in every case.
     */
    fun openAgentSession(key: String) {
        setCurrentAgentSession(key)
        agentDisplayMode.requestOpen(agentDisplayMode.mode.value, key)
    }

    fun voiceTranscript(rec: VoiceRecording): String? {
        return rec.transcript
    }

    fun togglePlayRecording(rec: VoiceRecording) {
        // Tapping the recording that is playing stops it. Tapping any other recording calls
        // playRecording with its id and audio path.
        if (playingRecordingId.value == rec.id) audioPlayback.stop() else audioPlayback.playRecording(rec.id, rec.audioPath)
    }

    fun retranscribeVoice(rec: VoiceRecording) = voiceCapture.reTranscribe(rec.id)
    fun reTranscribeRecording(id: String) = voiceCapture.reTranscribe(id)
    fun retrySendRecording(id: String) = voiceCapture.retrySend(id)
    fun deleteRecording(id: String) = voiceCapture.deleteRecording(id)

    // ── Ring actions ──────────────────────────────────────────────────────

    fun sendRingOffline(id: RecordingId) = ringManager.sendOffline(id)
    fun deleteRingOffline(id: RecordingId) = ringManager.deleteOffline(id)
    fun acknowledgeRingLoss() = ringManager.acknowledgeLoss()

    // ── Quick play / quick capture ────────────────────────────────────────

    /** Gate like a send (prompt instead of a gated no-op when no connection). */
    fun onTalkPressStart() {
        // With no usable target, the bind prompt is emitted and capture never starts.
        if (!connectionGate.hasAnyUsableTarget()) {
            _showBindPrompt.tryEmit(Unit); return
        }
        voiceCapture.onPressStart()
    }

    fun onTalkPressEnd(cancelled: Boolean, convertToText: Boolean) =
        voiceCapture.onPressEnd(cancelled, convertToText)

    fun playLatestVoice() = audioPlayback.playLatest()

    /** Effective play mode: the agent display mode, or the connection mode when it is "none". */
    internal fun playMode(): String {
        // For example, with agent mode "none" and connection mode "cloud", this returns "cloud".
        // With agent mode "codex", it returns "codex".
        val mode = agentDisplayMode.mode.value
        return if (mode == "none") prefs.connectionModeState.value else mode
    }

    /** Current play session: Computer mode uses its play-session selection, the
     *  cloud modes share the unified key, other modes use their engine's key. */
    internal fun playSession(mode: String): String? = when (mode) {
        "computer" -> agentDisplayMode.computerPlaySession.value
        "opencode" -> agentDisplayMode.currentKey("opencode").value
        "myhermes" -> agentDisplayMode.unifiedPlaySession.value
        "myopenclaw" -> agentDisplayMode.unifiedPlaySession.value
        "pi" -> agentDisplayMode.currentKey("pi").value
        "dsh" -> agentDisplayMode.currentKey("dsh").value
        "kimi" -> agentDisplayMode.currentKey("kimi").value
        "cloud" -> agentDisplayMode.unifiedPlaySession.value
        "antigravity" -> agentDisplayMode.currentKey("antigravity").value
        else -> agentEngine(mode)?.let { agentDisplayMode.currentKey(it).value }
    }

    /** Toggle a spoken AI summary of the current play session. */
    fun requestInteractive() {
        // A tap while speech is playing or a summary is loading acts as stop. Incrementing the
        // generation makes the running job's current() false, and the job is also cancelled.
        if (tts.isSpeaking.value || _isInteractiveLoading.value) {
            tts.stop()
            interactiveGeneration += 1
            interactiveJob?.cancel()
            interactiveJob = null
            _isInteractiveLoading.value = false
            return
        }
        val mode = playMode()
        val session = playSession(mode)
        // A missing user, a blank session, "new" or a "draft:" key means there is nothing to
        // summarize. The no-session phrase is spoken for the mode's engine name, and no ticket is
        // taken.
        val userId = auth.getCurrentUserId()
        // The source is captured only for "computer" mode. Other modes get "", and the currency
        // check ignores the source for them.
        val computerSource = if (mode == "computer") {
            agentDisplayMode.computerPlaySource.value
        } else ""
        val ownerAtClick = accounts.state.value.account
        if (userId == null || session.isNullOrBlank() || session == "new" || session.startsWith("draft:")) {
            tts.speak(L10n.AgentPlay.noSession(AgentPlaySpeech.engineDisplayName(mode)))
            return
        }
        // This ticket identifies this request. Any later start or stop changes
        // interactiveGeneration and so invalidates it.
        val ticket = ++interactiveGeneration
        _isInteractiveLoading.value = true
        // Compares the values captured at click time with the live ones: ticket, user id, play
        // mode, play session, account and, for "computer" mode, the source.
        fun current(): Boolean =
            requestInteractiveCurrent(ticket, this, userId, mode, session, ownerAtClick, computerSource)
        interactiveJob = viewModelScope.launch {
            try {
                val messages = loadPlayMessages(mode, session, computerSource)
                // Checked again after each suspension. A switch of mode, session or account during
                // a load stops the work before anything is spoken.
                if (!current()) return@launch
                // The context is built on Dispatchers.Default, so that work stays off the main
                // thread.
                val context = withContext(Dispatchers.Default) { InteractivePlayContext.build(messages) }
                if (!current()) return@launch
                val summary = cloudAPI.requestPlay(context)
                if (current()) {
                    // Checked once more after the cloud call. current is also handed to speak as a
                    // lambda.
                    tts.speak(summary) { current() }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("HomeViewModel", "Play summary failed", e)
                // The failure phrase is spoken only if this request is still current. A stale
                // failure stays silent.
                if (current()) {
                    tts.speak(
                        if (L10n.isZh()) "这次没能生成语音总结，请稍后再试。"
                        else "I couldn't summarize this conversation. Please try again."
                    )
                }
            } finally {
                // Only the latest ticket resets the loading state. For example, ticket 5 cancelled
                // by a stop that set the generation to 6 skips this block, because the stop path
                // already cleared it.
                if (ticket == interactiveGeneration) {
                    interactiveJob = null
                    _isInteractiveLoading.value = false
                }
            }
        }
    }

    /** Loads the conversation of [session] as user/assistant messages. Any
     *  key or source mismatch throws, so a wrong thread is never summarized. */
    private suspend fun loadPlayMessages(
        mode: String,
        session: String,
        source: String,
    ): List<InteractivePlayContext.Message> {
        // A failed check throws IllegalStateException. requestInteractive catches it and speaks
        // the failure phrase, so a stale store never has its content summarized. Only rows whose
        // role is "user" or "assistant" are kept.
        if (mode == "pi") {
            check(piStore.voiceTargetId == session)
            val s = piStore.state.value
            return PiPaper.rows(s.messages, s.events).mapNotNull {
                if (it.role in setOf("assistant", "user")) InteractivePlayContext.Message(it.role, it.text) else null
            }
        }
        // The store's chunk roles are mapped: "user_message_chunk" becomes "user" and
        // "agent_message_chunk" becomes "assistant". All other rows are dropped.
        if (mode == "dsh") {
            check(dshStore.voiceTargetId == session)
            return DshPaper.rows(dshStore.state.value.events).mapNotNull {
                if (it.role in setOf("agent_message_chunk", "user_message_chunk")) {
                    InteractivePlayContext.Message(
                        if (it.role == "user_message_chunk") "user" else "assistant",
                        it.text,
                    )
                } else null
            }
        }
        // These three modes share the KimiStore type. The state's source picks the rows: "kap"
        // reads kapHistory, and any other value reads events.
        if (mode in setOf("kimi", "opencode", "antigravity")) {
            val store: KimiStore = when (mode) {
                "antigravity" -> antigravityStore
                "opencode" -> openCodeStore
                else -> kimiStore
            }
            check(store.voiceTargetId == session)
            val s = store.state.value
            val rows = if (s.source == "kap") {
                KimiKAP.rows(s.kapHistory)
            } else {
                KimiPaper.rows(s.events)
            }
            return rows.mapNotNull {
                if (it.role in setOf("agent_message_chunk", "user_message_chunk")) {
                    InteractivePlayContext.Message(
                        if (it.role == "user_message_chunk") "user" else "assistant",
                        it.text,
                    )
                } else null
            }
        }
        // Fetched by session and source. A reply with a different id fails the check.
        if (mode == "computer") {
            val detail = cloudAPI.getComputerSession(session, source)
            check(detail.id == session)
            return detail.messages.map { InteractivePlayContext.Message(it.role, it.text) }
        }
        // Only the first history page is read, because the cursor is null. A missing sessionKey,
        // messages, role or content makes getString or getJSONArray throw, which ends in the
        // failure phrase.
        if (mode in setOf("cloud", "myopenclaw", "myhermes")) {
            val history = cloudAPI.getCloudHistoryPage(session, null, mode)
            check(history.getString("sessionKey") == session)
            val arr = history.getJSONArray("messages")
            return (0 until arr.length()).map {
                val m = arr.getJSONObject(it)
                InteractivePlayContext.Message(m.getString("role"), m.getString("content"))
            }
        }
        // Any remaining mode must map to an engine through agentEngine. A null engine raises an
        // error, which ends in the failure phrase.
        val engine = agentEngine(mode) ?: error("Unsupported play mode")
        val entries = when (engine) {
            "grokbuild" -> AgentPlaySpeech.entriesFromGrok(
                cloudAPI.grokHistory(session, 2).turns.map { it.kind to it.text }
            )
            "cursor" -> {
                // If the session is not in the cached typed list, the sequence is null when it is
                // passed to cursorHistoryAfter.
                val cursorSession = _cursorSessions.value.firstOrNull { it.id == session }
                val blocks = cloudAPI.getCursorPlayTranscript(
                    session,
                    AgentPlaySpeech.cursorHistoryAfter(cursorSession?.latestEventSequence),
                )
                AgentPlaySpeech.entriesFromCursorBlocks(blocks.map { it.kind to it.text })
            }
            "codex" -> cloudAPI.getCCTranscriptSlice(session, engine = "codex", limit = 2).entries
            else -> cloudAPI.getCCTranscriptSlice(session, engine = "cc", limit = 2).entries
        }
        // Only "user_text" and "assistant_text" entries are kept. A null text is decrypted as "".
        // A single entry that is still an envelope after decryption aborts the whole summary.
        return entries.mapNotNull { entry ->
            if (entry.kind != "user_text" && entry.kind != "assistant_text") {
                null
            } else {
                val text = e2eCodec.decryptEntryText(session, entry.text ?: "")
                // Still encrypted: the summary would read out ciphertext.
                if (E2ECrypto.isEnvelope(text)) error("Play content unavailable")
                InteractivePlayContext.Message(if (entry.kind == "user_text") "user" else "assistant", text)
            }
        }
    }

    // ── Agent display mode actions ────────────────────────────────────────────

    fun requestClaudeCode() = ccEntryBus.requestEnter()

    fun requestCodex() = codexEntryBus.requestEnter()

    fun requestGrok() = agentDisplayMode.setGrok(true)

    fun requestCursor() = agentDisplayMode.setCursor(true)

    /** Session-list engine of an agent mode, or null for modes without one. */
    internal fun agentEngine(mode: String): String? = when (mode) {
        "grokbuild" -> "grokbuild"
        "cursor" -> "cursor"
        "codex" -> "codex"
        "claudecode" -> "cc"
        else -> null
    }

    /**
     * Modes without an engine make this a no-op. For example, "claudecode" stores the key under
     * engine "cc".
     */
    fun setCurrentAgentSession(key: String?) {
        val engine = agentEngine(agentDisplayMode.mode.value) ?: return
        agentDisplayMode.setCurrentSession(engine, key)
    }

    /** Hold exactly one list-side sync engine while the Home panel shows it. */
    internal fun updateHomeListSync(engine: String?) {
        // Calling again with the held engine does nothing, so begin and end stay paired. Moving
        // from "cc" to "codex" ends ccListSync and then begins codexListSync. Engines without a
        // list sync, such as "grokbuild", are only recorded.
        if (engine == heldListSyncEngine) return
        when (heldListSyncEngine) {
            "cc" -> ccListSync.end()
            "codex" -> codexListSync.end()
        }
        heldListSyncEngine = engine
        when (engine) {
            "cc" -> ccListSync.begin()
            "codex" -> codexListSync.begin()
        }
    }

    /**
     * Passing null ends whichever list sync is still held before the view model is torn down.
     */
    override fun onCleared() {
        updateHomeListSync(null)
        super.onCleared()
    }

    /**
     * Modes without an engine start no fetch.
     */
    fun refreshAgentSessions() {
        val engine = agentEngine(agentDisplayMode.mode.value) ?: return
        viewModelScope.launch { fetchAndStoreSessions(engine) }
    }

    /**
     * Renames a cc/codex session. On success the shown card list and its cache
     * are updated and the engine's list sync is told about the local change.
     */
    suspend fun renameAgentSession(engine: String, session: CCSession, title: String): Result<CCSession> {
        // runCatching turns any failure of the rename call into a failed Result for the caller.
        val result = runCatching {
            if (engine == "codex") {
                cloudAPI.renameCodexSession(session, title)
            } else {
                cloudAPI.renameCCSession(session, title)
            }
        }
        // This runs only on success. The card with the same key is replaced only while this engine
        // is the one shown, and then the cache is rewritten. The engine's list sync is told about
        // the change in every case.
        result.getOrNull()?.let { commit ->
            if (agentEngine(agentDisplayMode.mode.value) == engine) {
                _agentSessions.value = _agentSessions.value.map { if (it.key == commit.key) commit else it }
                saveCachedCards(engine, _agentSessions.value)
            }
            if (engine == "codex") codexListSync.notifyLocalChange()
            else ccListSync.notifyLocalChange()
        }
        return result
    }

    // Pull-to-refresh: refetch sessions with a forced sync, then refresh usage.
    fun pullToRefresh() {
        // The engine is read before the coroutine starts. A mode without an engine skips the fetch
        // and only refreshes usage.
        val engine = agentEngine(agentDisplayMode.mode.value)
        viewModelScope.launch {
            _isRefreshing.value = true
            try {
                // refreshUsage launches its own coroutine, so isRefreshing drops without waiting
                // for the usage reply.
                engine?.let { fetchAndStoreSessions(it, forceSync = true) }
                refreshUsage()
            } finally {
                _isRefreshing.value = false
            }
        }
    }

    /**
     * A failure anywhere in the fetch or mapping is caught as a Throwable. The shown cards and
     * their cache are then left as they were.
     */
    internal suspend fun fetchAndStoreSessions(engine: String, forceSync: Boolean = false) {
        try {
            val sessions = when (engine) {
                "grokbuild" -> cloudAPI.getGrokSessions()
                    .also { _grokSessions.value = it.sessions }
                    .sessions.map { it.toHomeCard() }
                "cursor" -> {
                    // A failed refresh still lists what the server already has.
                    if (forceSync) runCatching { cloudAPI.refreshCursorSessions() }
                    // A missing "sessions" array is treated as empty. Entries that are not objects
                    // are skipped, and so are entries for which fromJson returns null.
                    val arr = cloudAPI.getCursorSessions().optJSONArray("sessions")
                        ?: JSONArray()
                    (0 until arr.length()).mapNotNull {
                        arr.optJSONObject(it)?.let(CursorSession::fromJson)
                    }.also { _cursorSessions.value = it }.map { it.toHomeCard() }
                }
                else -> if (forceSync) {
                    // Only the first component of the returned pair is used as the session list.
                    cloudAPI.refreshCCSessions(engine).first
                } else {
                    cloudAPI.getCCSessions(engine).first
                }
            }
            // The fetch can outlive a mode switch; a late reply must not become the active list.
            if (agentEngine(agentDisplayMode.mode.value) != engine) return
            // "codex" cards are shown in full. Every other engine goes through the 15-card window.
            val visibleList = if (engine == "codex") {
                sessions
            } else {
                limitedAgentSessionCards(sessions, engine)
            }
            _agentSessions.value = visibleList
            saveCachedCards(engine, visibleList)
        } catch (_: Throwable) { /* panel shows no cards */ }
    }

    private fun limitedAgentSessionCards(sessions: List<CCSession>, engine: String): List<CCSession> {
        // The keys kept in the window are the target sessions of the agent voice recordings plus
        // the focused session. They are passed with 15 and the engine to
        // HomeAgentSessionWindowPolicy.cards.
        val noticeSessions = agentVoices.value
            .mapNotNull { it.targetSessionKey }
            .toHashSet()
        // The focused session stays in the window too; empty/"new" keys don't.
        agentDisplayMode.currentKey(engine).value?.takeIf { it.isNotEmpty() && it != "new" }
            ?.let { noticeSessions += it }
        return HomeAgentSessionWindowPolicy.cards(
            engine,
            sessions,
            15,
            noticeSessions,
        )
    }

    // Cached cards are keyed by user id, so another account never sees them.
    internal fun loadCachedCards(engine: String): List<CCSession> = try {
        // With no logged-in user there is no cache to read, so the result is empty.
        val uid = auth.getCurrentUserId() ?: return emptyList()
        // Example: user "u1" with engine "cc" reads "belmevo_home_session_cards_u1_cc". Unreadable
        // JSON yields an empty list.
        val raw = cardsPrefs.getString("belmevo_home_session_cards_${uid}_$engine", null) ?: return emptyList()
        // A JSONArray or getJSONObject failure is caught by the outer try, so a corrupt cache
        // yields an empty list.
        val arr = JSONArray(raw)
        (0 until arr.length()).map { decodeCachedSession(arr.getJSONObject(it)) }
    } catch (_: Throwable) { emptyList() }

    private fun saveCachedCards(engine: String, sessions: List<CCSession>) {
        // With no logged-in user nothing is written, so cards are never stored under a missing id.
        val uid = auth.getCurrentUserId() ?: return
        try {
            val arr = JSONArray()
            sessions.forEach { arr.put(encodeCachedSession(it)) }
            // apply writes the entry in the background. A failure while building the JSON is
            // swallowed, and the old cache entry stays.
            cardsPrefs.edit()
                .putString("belmevo_home_session_cards_${uid}_$engine", arr.toString())
                .apply()
        } catch (_: Throwable) { /* cache is best-effort */ }
    }

    // Null optional fields are left out of the cached JSON.
    private fun encodeCachedSession(s: CCSession): JSONObject {
        // The required fields are always written. Each nullable field is written only when it is
        // set, so decodeCachedSession reads it back as null.
        return JSONObject().apply {
            put("key", s.key); put("displayName", s.displayName); put("status", s.status)
            put("cwd", s.cwd); put("projectPath", s.projectPath); put("totalMessages", s.totalMessages)
            s.updatedAt?.let { put("updatedAt", it) }
            s.nameSource?.let { put("nameSource", it) }
            put("live", s.live); put("controllable", s.controllable)
            s.termId?.let { put("termId", it) }
            s.origin?.let { put("origin", it) }
            s.openIn?.let { put("openIn", it) }
            put("appChat", s.appChat)
            s.titleRevision?.let { put("titleRevision", it) }
            s.titleUpdatedAt?.let { put("titleUpdatedAt", it) }
            s.summary?.let { put("summary", it) }
            s.lastAgentMessageAt?.let { put("lastAgentMessageAt", it) }
            s.source?.let { put("source", it) }
        }
    }

    /**
     * Absent fields and JSON-null fields both decode to Kotlin null, rather than to "" or a "null"
     * string.
     */
    private fun JSONObject.stringOrNull(name: String): String? =
        if (has(name) && !isNull(name)) optString(name) else null

    private fun decodeCachedSession(o: JSONObject): CCSession {
        // Missing fields fall back to defaults: an empty string for key, displayName, cwd and
        // projectPath, "idle" for status, 0 for totalMessages and false for the flags.
        return CCSession(
            key = o.optString("key"), displayName = o.optString("displayName"),
            status = o.optString("status", "idle"), cwd = o.optString("cwd"),
            projectPath = o.optString("projectPath"), totalMessages = o.optInt("totalMessages", 0),
            updatedAt = o.stringOrNull("updatedAt"),
            nameSource = o.stringOrNull("nameSource"), live = o.optBoolean("live", false),
            controllable = o.optBoolean("controllable", false),
            termId = o.stringOrNull("termId"), origin = o.stringOrNull("origin"), openIn = o.stringOrNull("openIn"),
            appChat = o.optBoolean("appChat", false),
            titleRevision = o.stringOrNull("titleRevision"),
            titleUpdatedAt = o.stringOrNull("titleUpdatedAt"),
            summary = o.stringOrNull("summary"),
            lastAgentMessageAt = o.stringOrNull("lastAgentMessageAt"),
            source = o.stringOrNull("source"),
        )
    }
}

/** Still the same request, user, mode, session, account and computer source. */
internal fun requestInteractiveCurrent(
    ticket: Long,
    model: HomeViewModel,
    account: String,
    mode: String,
    session: String,
    accountOwner: SubscriptionAccount,
    source: String,
): Boolean =
    ticket == model.interactiveGeneration &&
        account == model.auth.getCurrentUserId() &&
        mode == model.playMode() &&
        session == model.playSession(mode) &&
        accountOwner == model.accounts.state.value.account &&
        (mode != "computer" || source == model.agentDisplayMode.computerPlaySource.value)

