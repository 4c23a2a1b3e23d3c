/*
 * Keeps one gateway socket per signed-in account and turns its frames into app-wide state flows
 * and event streams. A dial runs through doConnect, which raises sessionGeneration, fetches a
 * token and opens the socket with a listener bound to that generation and account. Incoming frames
 * come back through handleMessage, and auth_ok makes the socket CONNECTED, starts the ping loop
 * and drains the local send queue. Every outgoing frame here goes through sendFrame, which refuses
 * to send before CONNECTED. dropSocket, kicks and sign-out raise the generation so a pending token
 * read or ping loop of the old socket stops, and redials wait out backoffMs unless the server
 * blocked them.
 */
package com.belmevo.app.websocket

import android.util.Log

import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.PhoneConnectionEvidence
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.remote.quanemexOrigin
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.service.PushReadEvidence
import com.belmevo.app.service.PushSessionPolicy
import com.belmevo.app.ui.chat.ChatGatewaySession
import com.belmevo.app.ui.chat.FastClawTurnFramePolicy
import com.belmevo.app.ui.components.ConnectionModeVisibilityPolicy
import com.belmevo.app.util.L10n
import com.belmevo.app.util.NetworkMonitor

import java.util.UUID

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's one websocket to the hosted gateway (`/ws`). It authenticates with the account's token,
 * device and connection mode, carries chat sends, history, session lists, gateway RPCs, cron and
 * device tools, and reconnects with backoff until the server ends the session (kick, expiry, no
 * instance). All state changes run on the main thread.
 */
class UnifiedWSManager(
    internal val preferencesManager: PreferencesManager,
    private val chatMessageDao: ChatMessageDao,
    internal val subscriptions: SubscriptionRepository,
    private val networkMonitor: NetworkMonitor,
) {
    companion object {
        private const val TAG = "UnifiedWS"
        private const val WS_URL = "wss://api.service.example/ws"
        /**
         * Each ping loop waits this long between rounds and, before each ping, asks
         * WsLogic.isConnectionDead about the time since the last pong.
         */
        private const val PING_INTERVAL_MS = 25_000L
        /**
         * How long a tracked send may wait for its ack before the tracker's timeout hands its id
         * to releaseInFlightSends.
         */
        private const val ACK_TIMEOUT_MS = 30_000L

        /** Reconnect delay for the given attempt: 1 s, doubling, at most 30 s. */
        internal fun backoffMs(attempt: Int): Long = minOf(30_000L, 1_000L shl (attempt - 1).coerceIn(0, 5))

        /** Set by the live manager; HTTP callers report a server-side kick ("kicked") through it. */
        @Volatile
        var httpKickHook: ((String) -> Unit)? = null
    }

    /**
     * Main.immediate runs a launched block at once when already on the main thread instead of
     * posting it; SupervisorJob keeps one failed child, such as a collector started in init, from
     * cancelling the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val client = OkHttpClient.Builder().quanemexOrigin().build()

    /**
     * Set through setAuth; while null, doConnect dials with the stored supabaseToken alone.
     */
    private var auth: SupabaseAuth? = null
    /**
     * Last token known for the account; null means signed out, and doConnect, scheduleReconnect
     * and onNetworkAvailable then do nothing.
     */
    internal var supabaseToken: String? = null
    private var deviceId: String? = null
    /**
     * Account the current or last dial was made for; connect keeps a live or dialing socket only
     * while this still equals the subscription's account.
     */
    private var dialAccount: SubscriptionAccount? = null
    /**
     * Set by disconnect and cleared by connect and reconnectNow; while set, onNetworkAvailable
     * will not redial.
     */
    private var disconnectedByUser = false

    /** Session that accessory and voice input go to outside the agent modes. */
    var defaultSessionKey: String = "main"
        private set

    /**
     * Raised by every dial and every dropSocket; a coroutine or listener holding an older value
     * knows its socket is no longer current.
     */
    @Volatile internal var sessionGeneration = 0
    @Volatile internal var webSocket: WebSocket? = null
    /**
     * Keeps doConnect from starting a second dial while one is pending; cleared when the token
     * read gives up or dropSocket runs.
     */
    internal var isConnecting = false
    internal var reconnectJob: Job? = null
    internal var pingJob: Job? = null
    /**
     * Wall-clock time of the last pong, refreshed on auth; the ping loop compares it with the
     * current time.
     */
    @Volatile internal var lastPongTime = 0L
    internal var evidenceReceived = 0L
    internal var lastEvidenceTraffic = 0L

    internal val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()
    internal val _reconnectAttempt = MutableStateFlow(0)
    val reconnectAttempt: StateFlow<Int> = _reconnectAttempt.asStateFlow()
    /**
     * Set by a kick; while true, doConnect, scheduleReconnect and onNetworkAvailable refuse to
     * dial, and connect lifts it only when no kick reason is set.
     */
    internal val _connectionBlocked = MutableStateFlow(false)
    internal val _kickedReason = MutableStateFlow<String?>(null)

    /** "kicked" or "session_expired" once the server ended this device's session; null otherwise. */
    val kickedReason: StateFlow<String?> = _kickedReason.asStateFlow()
    internal val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /**
     * Empty until auth_ok fills it from the frame's connectionMode; queued messages record it, and
     * drainQueue passes it with the account to each message's canSend.
     */
    private val _confirmedConnectionMode = MutableStateFlow("")

    /** The connection mode the server confirmed for this socket; empty until authenticated. */
    val confirmedConnectionMode: StateFlow<String> = _confirmedConnectionMode.asStateFlow()
    private val _pluginConnected = MutableStateFlow(false)
    val pluginConnected: StateFlow<Boolean> = _pluginConnected.asStateFlow()
    private val _isReadOnly = MutableStateFlow(false)
    val isReadOnly: StateFlow<Boolean> = _isReadOnly.asStateFlow()
    private val _activatedModes = MutableStateFlow<Set<String>>(emptySet())
    val activatedModes: StateFlow<Set<String>> = _activatedModes.asStateFlow()
    private val _availableModes = MutableStateFlow<Set<String>>(emptySet())
    val availableModes: StateFlow<Set<String>> = _availableModes.asStateFlow()
    private val _unreadCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val unreadCounts: StateFlow<Map<String, Int>> = _unreadCounts.asStateFlow()

    /**
     * Session keys with a turn in progress: sendChat adds a key and endTurn removes it; isAIBusy
     * reads it.
     */
    internal val _processingSessions = MutableStateFlow<Set<String>>(emptySet())
    internal val _isAIProcessing = MutableStateFlow(false)
    val isAIProcessing: StateFlow<Boolean> = _isAIProcessing.asStateFlow()
    /**
     * One timeout coroutine per busy session; a new send for the same session cancels and replaces
     * the old one.
     */
    internal val sessionTimeoutJobs = mutableMapOf<String, Job>()

    private val _queuedSessions = MutableStateFlow<Set<String>>(emptySet())
    val queuedSessions: StateFlow<Set<String>> = _queuedSessions.asStateFlow()
    private val _accountCapQueuedSessions = MutableStateFlow<Set<String>>(emptySet())
    val accountCapQueuedSessions: StateFlow<Set<String>> = _accountCapQueuedSessions.asStateFlow()
    private val _observedTurns = MutableStateFlow<Set<String>>(emptySet())
    val observedTurns: StateFlow<Set<String>> = _observedTurns.asStateFlow()

    /**
     * Sends waiting for a connected, idle session, oldest first; each carries the account and
     * confirmed mode it was queued under.
     */
    private val _messageQueue = MutableStateFlow<List<QueuedMessage>>(emptyList())
    val messageQueueFlow: StateFlow<List<QueuedMessage>> = _messageQueue.asStateFlow()
    private val _chatSessions = MutableStateFlow<List<ChatGatewaySession>>(emptyList())

    /** The gateway's chat sessions from the last accepted session list. */
    val chatSessions: StateFlow<List<ChatGatewaySession>> = _chatSessions.asStateFlow()

    /**
     * With the default SUSPEND overflow, an emit waits once the extra buffer is full and a
     * subscriber lags, holding up frame handling; with no subscribers an emit never waits and the
     * event is lost.
     */
    private val _agentMessage = MutableSharedFlow<AgentMessageEvent>(extraBufferCapacity = 64)
    val agentMessage: SharedFlow<AgentMessageEvent> = _agentMessage.asSharedFlow()
    private val _agentDelta = MutableSharedFlow<AgentDeltaEvent>(extraBufferCapacity = 256)
    val agentDelta: SharedFlow<AgentDeltaEvent> = _agentDelta.asSharedFlow()
    private val _agentThinking = MutableSharedFlow<AgentThinkingEvent>(extraBufferCapacity = 256)
    val agentThinking: SharedFlow<AgentThinkingEvent> = _agentThinking.asSharedFlow()
    private val _toolEvent = MutableSharedFlow<Pair<ToolEventInfo, String>>(extraBufferCapacity = 64)
    val toolEvent: SharedFlow<Pair<ToolEventInfo, String>> = _toolEvent.asSharedFlow()
    private val _toolCall = MutableSharedFlow<ToolCallEvent>(extraBufferCapacity = 16)
    val toolCall: SharedFlow<ToolCallEvent> = _toolCall.asSharedFlow()
    private val _userMessage = MutableSharedFlow<UserMessageEvent>(extraBufferCapacity = 16)
    val userMessage: SharedFlow<UserMessageEvent> = _userMessage.asSharedFlow()
    private val _historyResult = MutableSharedFlow<HistoryResultEvent>(extraBufferCapacity = 16)
    val historyResult: SharedFlow<HistoryResultEvent> = _historyResult.asSharedFlow()
    private val _turnActivity = MutableSharedFlow<String>(extraBufferCapacity = 64)

    /** Session keys whose turn showed activity (queued, streaming or finished). */
    val turnActivity: SharedFlow<String> = _turnActivity.asSharedFlow()
    private val _turnFailure = MutableSharedFlow<TurnFailureEvent>(extraBufferCapacity = 16)
    val turnFailure: SharedFlow<TurnFailureEvent> = _turnFailure.asSharedFlow()
    private val _pipelineComplete = MutableSharedFlow<PipelineCompleteEvent>(extraBufferCapacity = 16)
    val pipelineComplete: SharedFlow<PipelineCompleteEvent> = _pipelineComplete.asSharedFlow()
    private val _messageAck = MutableSharedFlow<MessageAckEvent>(extraBufferCapacity = 64)
    val messageAck: SharedFlow<MessageAckEvent> = _messageAck.asSharedFlow()
    private val _cronResult = MutableSharedFlow<JSONObject>(extraBufferCapacity = 16)
    val cronResult: SharedFlow<JSONObject> = _cronResult.asSharedFlow()

    /**
     * Pending gateway RPCs by id; a gateway_rpc_result frame removes and calls its entry, and
     * failPendingRpcs fails all of them once the state leaves CONNECTED.
     */
    internal val gatewayRpcCallbacks = mutableMapOf<String, (Result<JSONObject>) -> Unit>()

    /** Sends awaiting their ack; one that times out goes back to the chat's recovery. */
    internal val ackTracker = QuanemexAckTracker(
        ACK_TIMEOUT_MS,
        { delayMs, block ->
            val job = scope.launch { runAfterDelay(delayMs, block) }
            // Each delayed block runs in its own coroutine on the scope, and the tracker gets back
            // a handle that cancels that coroutine.
            object : QuanemexAckTracker.Cancellable {
                override fun cancel() = job.cancel()
            }
        },
    ) { msgId -> releaseInFlightSends(listOf(msgId)) }
    /**
     * sendGetSessions opens a request here, and the sessions handler applies a list only when
     * accepts agrees for its request id.
     */
    private val sessionListGate = SessionListRequestGate()
    /**
     * Callers of refreshSessionsAndWait waiting by request id; completed by
     * finishSessionListRefresh.
     */
    private val sessionListWaiters = mutableMapOf<String, CompletableDeferred<Boolean>>()
    /**
     * Push read evidence captured when a history request went out, handed over with the matching
     * history frame.
     */
    private val historyProofs = mutableMapOf<String, PushReadEvidence.Snapshot>()
    private var accessoryReplyFeedback: ((SubscriptionAccount, String?) -> Unit)? = null

    /** Confirmed mode is "cloud": the FastClaw engine, which runs the device tools. */
    val isFastClawMode: Boolean
        get() = _confirmedConnectionMode.value == "cloud"

    init {
        // The companion hook points at the latest manager created, so an HTTP kick reaches this
        // socket through onKicked on the main scope.
        httpKickHook = { reason -> scope.launch { onKicked(reason, null) } }
        scope.launch {
            val collector = ConnectionStateCollector(this@UnifiedWSManager)
            connectionState.collect { state ->
                collector.emit(state)
                // Any state other than CONNECTED, RECONNECTING included, fails every pending RPC,
                // since its answer could only have come on the socket that is gone.
                if (state != ConnectionState.CONNECTED) failPendingRpcs()
            }
        }
        scope.launch { UserIdFlow(subscriptions.state).collect(SignOutCollector(this@UnifiedWSManager)) }
        scope.launch { networkMonitor.available.collect(NetworkAvailableCollector(this@UnifiedWSManager)) }
        // The server's read-only answer belongs to the mode it confirmed: a switch to another mode
        // drops it, so the hosted lock does not outlive the switch to a relay before that answers.
        scope.launch {
            preferencesManager.connectionMode.collect { mode -> if (mode != _confirmedConnectionMode.value) _isReadOnly.value = false }
        }
        scope.launch {
            // Local evidence read from preferences seeds the activated modes before any server
            // answer.
            val seeded = ConnectionModeVisibilityPolicy.seedLocalEvidence(
                preferencesManager.getActivatedModes(),
                preferencesManager.getCredentials()?.instanceType,
                preferencesManager.connectionMode.first(),
                preferencesManager.getSelectedRelaySubdomain(),
            )
            // A union rather than an assignment, so modes set meanwhile, for example by an auth_ok
            // that arrived during the reads, are kept.
            _activatedModes.value = _activatedModes.value + seeded
        }
    }

    // ── Connection ───────────────────────────────────────────────────

    fun setAuth(auth: SupabaseAuth) {
        this.auth = auth
    }

    fun setDeviceId(id: String) {
        deviceId = id
    }

    fun setDefaultSessionKey(key: String) {
        defaultSessionKey = key
    }

    fun setAccessoryReplyFeedback(feedback: (SubscriptionAccount, String?) -> Unit) {
        accessoryReplyFeedback = feedback
    }

    /**
     * Starts the socket for a signed-in account; a socket already live or dialing for the same
     * account is kept. A kick stays until [resetForSignOut].
     */
    fun connect(token: String) {
        // The token is stored even when the existing socket is kept, so the next dial uses it.
        supabaseToken = token
        disconnectedByUser = false
        // A kick keeps the block; any other block is lifted for the new attempt.
        if (_kickedReason.value == null) _connectionBlocked.value = false
        val account = subscriptions.state.value.account
        // Example: a live socket dialed for account A and a call while A is current returns here;
        // after a switch to account B the socket is dropped and a fresh dial starts at attempt 0.
        if ((webSocket != null || isConnecting) && dialAccount == account) return
        dropSocket(1000, "account changed")
        _reconnectAttempt.value = 0
        doConnect()
    }

    /** Closes the socket on purpose; nothing reconnects until [connect] or [reconnectNow]. */
    fun disconnect() {
        // Keeps onNetworkAvailable from redialing; dropSocket itself never schedules a reconnect.
        disconnectedByUser = true
        dropSocket(1000, "client disconnect")
        _reconnectAttempt.value = 0
    }

    fun destroy() = disconnect()

    /** Redials at once with the current mode, unless the session was kicked or expired. */
    fun reconnectNow() {
        // Only resetForSignOut clears the kick reason, so this returns until sign-out.
        if (_kickedReason.value != null) return
        disconnectedByUser = false
        _connectionBlocked.value = false
        _lastError.value = null
        _reconnectAttempt.value = 0
        // Dropping first raises the generation and clears isConnecting, so doConnect is not
        // refused by a dial still pending.
        dropSocket(1000, "reconnect")
        doConnect()
    }

    /** Drops the socket and every per-account state of the signed-out account. */
    fun resetForSignOut() {
        // The message queue and the activated and available modes are kept here; queued messages
        // carry their account, which drainQueue checks before sending.
        dropSocket(1000, "sign out")
        supabaseToken = null
        dialAccount = null
        _reconnectAttempt.value = 0
        _kickedReason.value = null
        _connectionBlocked.value = false
        _lastError.value = null
        _confirmedConnectionMode.value = ""
        _pluginConnected.value = false
        _isReadOnly.value = false
        _unreadCounts.value = emptyMap()
        _chatSessions.value = emptyList()
        _queuedSessions.value = emptySet()
        _accountCapQueuedSessions.value = emptySet()
        _observedTurns.value = emptySet()
        // Timeout coroutines are cancelled before the busy set is emptied, so none of them goes on
        // to run drainQueue for the old account.
        sessionTimeoutJobs.values.forEach { it.cancel() }
        sessionTimeoutJobs.clear()
        _processingSessions.value = emptySet()
        _isAIProcessing.value = false
        ackTracker.clear()
    }

    internal fun doConnect() {
        // Returns without dialing while a dial is pending, with no token, or while blocked or
        // kicked.
        if (isConnecting || supabaseToken == null) return
        if (_connectionBlocked.value || _kickedReason.value != null) return
        isConnecting = true
        // The new generation tags this attempt; the token read below and the listener are checked
        // against it.
        val generation = ++sessionGeneration
        // Any scheduled redial and ping loop of the previous socket are cancelled, and that socket
        // is cancelled rather than closed, before the new dial.
        reconnectJob?.cancel()
        pingJob?.cancel()
        webSocket?.cancel()
        webSocket = null
        // Example: the first dial after connect has attempt 0 and shows CONNECTING; a dial from
        // scheduleReconnect after attempt 2 shows RECONNECTING.
        _connectionState.value =
            if (_reconnectAttempt.value > 0) ConnectionState.RECONNECTING else ConnectionState.CONNECTING
        val account = subscriptions.state.value.account
        dialAccount = account
        scope.launch {
            // A fresh token for the dial's account when auth can give one; otherwise the stored
            // token.
            val token = auth?.getValidTokenForAccount(account)?.getOrNull() ?: supabaseToken
            // The token read suspends, so by now a newer dial or an account switch may have
            // happened.
            when (WsLogic.tokenReadDisposition(
                sameGeneration = generation == sessionGeneration,
                sameAccount = account == subscriptions.state.value.account,
            )) {
                // A newer attempt owns isConnecting and the state, so this one leaves both alone.
                WsLogic.TokenReadDisposition.IgnoreSupersededAttempt -> return@launch
                // Unlike the case above, this branch clears isConnecting and shows DISCONNECTED
                // itself, so later dials are not refused.
                WsLogic.TokenReadDisposition.ReleaseCurrentAttempt -> {
                    isConnecting = false
                    _connectionState.value = ConnectionState.DISCONNECTED
                    return@launch
                }
                WsLogic.TokenReadDisposition.Proceed -> Unit
            }
            // With no token at all the dial ends without scheduling a reconnect.
            if (token == null) {
                isConnecting = false
                _connectionState.value = ConnectionState.DISCONNECTED
                return@launch
            }
            supabaseToken = token
            val trace = PhoneConnectionEvidence.start(account.userId, "")
            val request = Request.Builder().url(ServerOverride.url(WS_URL)).build()
            // The listener is bound to this attempt's generation, account, trace and token; the
            // stored socket is what ping, sendFrame and dropSocket use.
            webSocket = client.newWebSocket(request, DoConnectWithTokenListener(this@UnifiedWSManager, generation, account, trace, token))
        }
    }

    /** Dials again after the backoff of the next attempt, unless the server blocked reconnects. */
    internal fun scheduleReconnect() {
        // Blocked, kicked or signed-out sessions never get a timer.
        if (_connectionBlocked.value || _kickedReason.value != null || supabaseToken == null) return
        reconnectJob?.cancel()
        val attempt = _reconnectAttempt.value + 1
        _reconnectAttempt.value = attempt
        _connectionState.value = ConnectionState.RECONNECTING
        // backoffMs shifts 1 s left by attempt minus one, clamped to 0..5: attempt 1 waits 1 s, 3
        // waits 4 s, 5 waits 16 s, and 6 or more computes 32 s, capped at 30 s.
        reconnectJob = scope.launch { scheduleReconnectAfter(backoffMs(attempt)) }
    }

    private fun dropSocket(code: Int, reason: String) {
        // Raising the generation first makes the ping loop and any pending token read of the old
        // socket give up.
        sessionGeneration++
        reconnectJob?.cancel()
        pingJob?.cancel()
        // close sends a close frame with this code, letting the socket shut down cleanly, unlike
        // the cancel used in doConnect.
        webSocket?.close(code, reason)
        webSocket = null
        isConnecting = false
        // The reconnect attempt count is left as it is, so a scheduleReconnect right after a drop
        // counts on from it.
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    internal fun onKicked(reason: String, message: String?) {
        Log.w(TAG, "kicked: $reason")
        // The block is set before dropSocket, so the DISCONNECTED state it emits cannot be
        // followed by a dial: doConnect and scheduleReconnect both check it.
        _connectionBlocked.value = true
        _kickedReason.value = reason
        // The server's message is passed together with a localized fallback chosen by the reason.
        _lastError.value = WsLogic.kickedMessage(
            message,
            if (reason == "session_expired") L10n.sessionExpiredBody else L10n.kickedBody,
        )
        dropSocket(1000, reason)
    }

    internal fun onNetworkAvailable() {
        // Ignored when blocked, kicked, signed out or closed on purpose.
        if (_connectionBlocked.value || _kickedReason.value != null || supabaseToken == null || disconnectedByUser) return
        val socket = webSocket
        // A connected socket is not redialed but handed to onNetworkAvailablePing with the current
        // generation and the pong time at this moment.
        if (socket != null && _connectionState.value == ConnectionState.CONNECTED) {
            val generation = sessionGeneration
            val pongAtStart = lastPongTime
            scope.launch { onNetworkAvailablePing(this@UnifiedWSManager, socket, generation, pongAtStart) }
        } else if (!isConnecting) {
            _reconnectAttempt.value = 0
            doConnect()
        }
    }

    private fun startPing(socket: WebSocket, generation: Int) {
        pingJob?.cancel()
        pingJob = scope.launch {
            // The loop lives only while its generation and socket are current.
            while (generation == sessionGeneration && webSocket === socket) {
                delay(PING_INTERVAL_MS)
                // Checked again after the delay, since a drop or new dial may have happened while
                // it slept.
                if (generation != sessionGeneration || webSocket !== socket) return@launch
                if (WsLogic.isConnectionDead(System.currentTimeMillis(), lastPongTime)) {
                    Log.w(TAG, "pong timeout — reconnecting")
                    // cancel drops the connection at once without a close handshake; webSocket is
                    // cleared before doConnect, which also cancels this job, and the return ends
                    // the loop either way.
                    socket.cancel()
                    webSocket = null
                    _connectionState.value = ConnectionState.DISCONNECTED
                    // Redials right away without backoff; doConnect returns early if a dial is
                    // already pending.
                    doConnect()
                    return@launch
                }
                socket.send(JSONObject().put("type", "ping").toString())
            }
        }
    }

    internal suspend fun resolveDeviceId(): String {
        // Cached after the first lookup; otherwise the stored id, or a new random UUID that is
        // saved for later launches.
        deviceId?.let { return it }
        val id = preferencesManager.deviceId.first() ?: UUID.randomUUID().toString().also { preferencesManager.setDeviceId(it) }
        deviceId = id
        return id
    }

    // ── Modes ────────────────────────────────────────────────────────

    fun markModeActivated(mode: String) = setActivatedModes(_activatedModes.value + mode)

    fun clearActivatedModesCache() = setActivatedModes(emptySet())

    /** Forgets an unbound optional mode ("relay", "hermes") until the server reports it again. */
    fun forgetOptionalWSMode(mode: String) {
        setActivatedModes(_activatedModes.value - mode)
        _availableModes.value = _availableModes.value - mode
    }

    /**
     * The in-memory set changes at once; the preference write runs later on the scope.
     */
    private fun setActivatedModes(modes: Set<String>) {
        _activatedModes.value = modes
        scope.launch { preferencesManager.setActivatedModes(modes) }
    }

    fun sendMarkRead(mode: String) {
        // The local count drops to zero even when the mark_read frame cannot be sent.
        _unreadCounts.value = _unreadCounts.value + (mode to 0)
        sendFrame(JSONObject().put("type", "mark_read").put("mode", mode))
    }

    // ── Sends and the local queue ────────────────────────────────────

    fun isAIBusy(sessionKey: String): Boolean = sessionKey in _processingSessions.value

    /** A send the manager still owns: queued here or awaiting its ack. */
    fun isTrackingSend(msgId: String): Boolean =
        ackTracker.contains(msgId) || _messageQueue.value.any { it.msgId == msgId }

    fun sendText(text: String, sessionKey: String, msgId: String?, extra: JSONObject? = null): Boolean =
        sendChat(text, emptyList(), sessionKey, msgId, extra)

    fun sendMediaMessage(
        text: String?,
        attachments: List<MediaAttachmentRef>,
        sessionKey: String,
        msgId: String?,
        extra: JSONObject? = null,
    ): Boolean = sendChat(text, attachments, sessionKey, msgId, extra)

    fun enqueueMessage(text: String, sessionKey: String, msgId: String?, extra: JSONObject? = null) =
        enqueue(QueuedMessage(text = text, sessionKey = sessionKey, msgId = msgId, extra = extra, account = subscriptions.state.value.account, mode = queueMode()))

    fun enqueueMediaMessage(
        text: String?,
        attachments: List<MediaAttachmentRef>,
        sessionKey: String,
        msgId: String?,
        extra: JSONObject? = null,
    ) = enqueue(
        QueuedMessage(
            text = text.orEmpty(),
            sessionKey = sessionKey,
            msgId = msgId,
            attachments = attachments,
            extra = extra,
            account = subscriptions.state.value.account,
            mode = queueMode(),
        )
    )

    fun removeQueuedMessage(id: String): QueuedMessage? {
        val removed = _messageQueue.value.firstOrNull { it.id == id } ?: return null
        _messageQueue.value = _messageQueue.value - removed
        return removed
    }

    fun clearMessageQueue() {
        _messageQueue.value = emptyList()
    }

    /** Forgets queued and in-flight sends without handing them back. */
    fun clearPendingSends() {
        clearMessageQueue()
        ackTracker.clear()
    }

    /**
     * Null until a mode is confirmed, so messages queued before auth carry no mode.
     */
    private fun queueMode(): String? = _confirmedConnectionMode.value.takeIf { it.isNotEmpty() }

    private fun enqueue(message: QueuedMessage) {
        // Appended last, then a drain is tried at once; while not CONNECTED the message stays
        // queued.
        _messageQueue.value = _messageQueue.value + message
        drainQueue()
    }

    /**
     * Sends the oldest queued message of every session that is no longer busy. Messages queued
     * under another account or mode are dropped.
     */
    internal fun drainQueue() {
        // Nothing leaves the queue until the socket is authenticated.
        if (_connectionState.value != ConnectionState.CONNECTED) return
        val account = subscriptions.state.value.account
        val mode = _confirmedConnectionMode.value
        // Called as a predicate on session keys to hold back sessions that are still busy.
        val busy = DrainQueueBatchRef(this)
        val queue = _messageQueue.value
        val sendable = queue.filter { it.canSend(account, mode) }
        // Example: queue [A for s1, B for s1, C for s2] with s2 busy gives batch [A]; the queue
        // becomes [B, C].
        val batch = sendable.filterNot { busy(it.sessionKey) }.distinctBy { it.sessionKey }
        _messageQueue.value = sendable - batch.toSet()
        for (message in batch) {
            // An empty text is sent as no text, as for media-only messages.
            val sent = sendChat(message.text.takeIf { it.isNotEmpty() }, message.attachments, message.sessionKey, message.msgId, message.extra)
            // A failed send goes back to the head, so it is retried before later messages of its
            // session.
            if (!sent) _messageQueue.value = listOf(message) + _messageQueue.value
        }
    }

    private fun sendChat(
        text: String?,
        attachments: List<MediaAttachmentRef>,
        sessionKey: String,
        msgId: String?,
        extra: JSONObject?,
    ): Boolean {
        // Fields go in a fixed order: type and sessionKey, optional text and msgId, attachments,
        // then every key of extra, which overwrites a same-named field set before it.
        val frame = JSONObject().put("type", "message").put("sessionKey", sessionKey)
        text?.let { frame.put("text", it) }
        msgId?.let { frame.put("msgId", it) }
        if (attachments.isNotEmpty()) {
            // Width and height are written only when known.
            frame.put("attachments", JSONArray(attachments.map { a ->
                JSONObject().put("url", a.url).put("mediaType", a.mediaType).put("filename", a.filename)
                    .apply { a.width?.let { put("width", it) }; a.height?.let { put("height", it) } }
            }))
        }
        extra?.keys()?.forEach { key -> frame.put(key, extra.get(key)) }
        // A frame that could not be sent leaves no tracking or busy state behind.
        if (!sendFrame(frame)) return false
        // The ack is tracked with this socket's generation; onAuthenticated later passes the new
        // generation to releaseStale and hands the ids it returns to releaseInFlightSends.
        msgId?.let { ackTracker.track(it, sessionGeneration) }
        _processingSessions.value = _processingSessions.value + sessionKey
        _isAIProcessing.value = true
        sessionTimeoutJobs.remove(sessionKey)?.cancel()
        // Replaces any earlier timeout for the session; once expireSessionAfterTimeout returns,
        // the queue is drained.
        sessionTimeoutJobs[sessionKey] = scope.launch {
            expireSessionAfterTimeout(sessionKey)
            drainQueue()
        }
        return true
    }

    /** Sent sends whose socket went away go back to "sending", so the chat resends them. */
    internal fun releaseInFlightSends(ids: List<String>) {
        if (ids.isEmpty()) return
        // Rows are updated on the scope rather than in the caller, with all ids passed in one
        // call.
        scope.launch { chatMessageDao.markWaitingIfUndelivered(ids) }
    }

    private fun endTurn(sessionKey: String) {
        sessionTimeoutJobs.remove(sessionKey)?.cancel()
        _processingSessions.value = _processingSessions.value - sessionKey
        // The global flag is recomputed from the remaining sessions, so it stays true while any
        // other turn runs.
        _isAIProcessing.value = _processingSessions.value.isNotEmpty()
        // Ending a turn frees its session, so the next queued message for it can go.
        drainQueue()
    }

    /** Frames other than the auth go out only on an authenticated socket. */
    private fun sendFrame(frame: JSONObject): Boolean {
        // CONNECTED is set by onAuthenticated after auth_ok; the result is also false when the
        // socket is null or OkHttp refuses the frame.
        if (_connectionState.value != ConnectionState.CONNECTED) return false
        return webSocket?.send(frame.toString()) == true
    }

    // ── Sessions, history, RPC ───────────────────────────────────────

    /** Asks for the session list; returns the request id, or null when the socket is down. */
    fun sendGetSessions(): String? {
        val requestId = UUID.randomUUID().toString()
        if (!sendFrame(JSONObject().put("type", "get_sessions").put("requestId", requestId))) return null
        // The gate learns the id only after the frame went out, so a failed send leaves the gate
        // as it was.
        sessionListGate.begin(requestId)
        return requestId
    }

    /** Refreshes the session list; false when it could not be sent or no answer came in 15 s. */
    suspend fun refreshSessionsAndWait(): Boolean {
        val requestId = sendGetSessions() ?: return false
        val waiter = CompletableDeferred<Boolean>()
        sessionListWaiters[requestId] = waiter
        // A separate coroutine runs awaitAndFinishSessionListRefresh for this id while the caller
        // waits.
        val timeout = scope.launch { awaitAndFinishSessionListRefresh(requestId) }
        return try {
            waiter.await()
        } finally {
            timeout.cancel()
            sessionListWaiters.remove(requestId)
        }
    }

    internal fun finishSessionListRefresh(requestId: String, ok: Boolean) {
        // remove returns null when the waiter is already gone, so a second finish for the same id
        // completes nothing.
        sessionListGate.finish(requestId)
        sessionListWaiters.remove(requestId)?.complete(ok)
    }

    fun deleteSession(sessionKey: String): Boolean {
        // The session leaves the local list at once, even when the frame cannot be sent.
        _chatSessions.value = _chatSessions.value.filterNot { it.key == sessionKey }
        return sendFrame(JSONObject().put("type", "delete_session").put("sessionKey", sessionKey))
    }

    fun resetSession(sessionKey: String): Boolean =
        sendFrame(JSONObject().put("type", "reset_session").put("sessionKey", sessionKey))

    /** Asks for a session's history; returns the request id its result carries, or null. */
    fun sendGetHistory(sessionKey: String): String? {
        val requestId = UUID.randomUUID().toString()
        if (!sendFrame(JSONObject().put("type", "get_history").put("requestId", requestId).put("sessionKey", sessionKey))) return null
        val mode = _confirmedConnectionMode.value
        // The cloud mode is passed as "fastclaw"; evidence is kept under the request id only when
        // both source and capture give a value.
        PushSessionPolicy.source(if (mode == "cloud") "fastclaw" else mode)
            ?.let { PushReadEvidence.capture(it, sessionKey) }
            ?.let { historyProofs[requestId] = it }
        return requestId
    }

    /** One gateway RPC (`agents.list`, `sessions.patch`, `config.get` ...); fails when the socket drops. */
    suspend fun gatewayRpc(method: String, params: JSONObject? = null): Result<JSONObject> {
        if (_connectionState.value != ConnectionState.CONNECTED) {
            return Result.failure(Exception("gateway_rpc not sent: socket down"))
        }
        return suspendCancellableCoroutine { cont ->
            val id = UUID.randomUUID().toString()
            val frame = JSONObject().put("type", "gateway_rpc").put("id", id).put("method", method)
                .put("params", params ?: JSONObject())
            // The RPC id is made per call, and the cancel handler is registered before the frame
            // goes out.
            cont.invokeOnCancellation(GatewayRpcCancelHandler(this, id))
            sendGatewayRpc(this, id, frame, cont)
        }
    }

    private fun failPendingRpcs() {
        if (gatewayRpcCallbacks.isEmpty()) return
        // The callbacks are copied and the map cleared before any is called, so a callback that
        // starts a new RPC does not change the map being walked.
        val pending = gatewayRpcCallbacks.values.toList()
        gatewayRpcCallbacks.clear()
        pending.forEach { it(Result.failure(Exception("gateway_rpc failed: socket down"))) }
    }

    // ── Cron and device tools ────────────────────────────────────────

    private fun cron(action: String, fill: JSONObject.() -> Unit = {}): Boolean =
        sendFrame(JSONObject().put("type", "cron").put("action", action).apply(fill))

    /**
     * Each cron call sends one cron frame; its answer arrives later as a cron_result frame on
     * cronResult.
     */
    fun sendCronList(): Boolean = cron("list")
    fun sendCronAllRuns(): Boolean = cron("all_runs")
    fun sendCronRuns(jobId: String): Boolean = cron("runs") { put("jobId", jobId) }
    fun sendCronAdd(job: JSONObject): Boolean = cron("add") { put("job", job) }
    fun sendCronRemove(jobId: String): Boolean = cron("remove") { put("jobId", jobId) }
    fun sendCronToggle(jobId: String, enabled: Boolean): Boolean = cron("toggle") { put("jobId", jobId); put("enabled", enabled) }
    fun sendCronRun(jobId: String): Boolean = cron("run") { put("jobId", jobId) }

    fun sendDeviceToolsRegister(tools: JSONArray): Boolean =
        sendFrame(JSONObject().put("type", "device_tools_register").put("tools", tools))

    /**
     * A missing result or error is sent as JSON null rather than left out.
     */
    fun sendToolResult(callId: String, success: Boolean, result: String?, error: String?): Boolean =
        sendFrame(JSONObject().put("type", "tool_result").put("callId", callId).put("success", success)
            .put("result", result ?: JSONObject.NULL).put("error", error ?: JSONObject.NULL))

    fun sendContextUpdate(entries: JSONArray): Boolean =
        sendFrame(JSONObject().put("type", "context_update").put("entries", entries))

    // ── Incoming frames ──────────────────────────────────────────────

    internal suspend fun handleMessage(text: String, account: SubscriptionAccount) {
        // A frame that is not a JSON object is logged and dropped.
        val frame = try {
            JSONObject(text)
        } catch (e: Exception) {
            Log.w(TAG, "unreadable frame dropped")
            return
        }
        val type = frame.optString("type")
        val sessionKey = frame.str("sessionKey")
        val status = frame.str("status")
        // Streaming frames carry delta and others text; body takes delta when present.
        val body = frame.str("delta") ?: frame.str("text")
        // The turn reducers run on every frame, before the type switch; the account-cap set is
        // reduced from the new queued set, so queued is computed first.
        val queued = FastClawTurnFramePolicy.reduceQueued(_queuedSessions.value, type, status, sessionKey, body)
        _accountCapQueuedSessions.value = FastClawTurnFramePolicy.reduceAccountCapQueued(
            _accountCapQueuedSessions.value, queued, type, status, sessionKey, frame.str("reason"),
        )
        _queuedSessions.value = queued
        _observedTurns.value = FastClawTurnFramePolicy.reduceObserved(_observedTurns.value, type, status, sessionKey, body)
        // Only frames with a session key count as activity; frames without one still update the
        // reducers above.
        if (sessionKey != null && FastClawTurnFramePolicy.isTurnActivity(type, status, body)) _turnActivity.emit(sessionKey)

        when (type) {
            "auth_ok" -> onAuthenticated(frame)
            "auth_error" -> _lastError.value = frame.optString("message", "auth failed")
            "kicked" -> onKicked(frame.str("reason") ?: "kicked", frame.str("message"))
            "pong" -> lastPongTime = System.currentTimeMillis()
            "plugin_status" -> applyStatus(frame)
            "agent_delta" -> if (sessionKey != null) _agentDelta.emit(AgentDeltaEvent(body.orEmpty(), sessionKey))
            "agent_thinking" -> if (sessionKey != null) _agentThinking.emit(AgentThinkingEvent(body.orEmpty(), sessionKey))
            "tool_event" -> if (sessionKey != null) {
                // A tool event without a status counts as running; its result is null when absent
                // or empty.
                _toolEvent.emit(ToolEventInfo(frame.optString("tool"), status ?: "running", frame.optJSONObject("params"), frame.str("result")) to sessionKey)
            }
            "tool_call" -> _toolCall.emit(ToolCallEvent(frame.optString("callId"), frame.optString("tool"), frame.optJSONObject("params") ?: JSONObject()))
            "user_message" -> if (sessionKey != null) _userMessage.emit(UserMessageEvent(body.orEmpty(), sessionKey, frame.str("messageId")))
            "agent_message" -> if (sessionKey != null) {
                val messageId = frame.str("messageId")
                _agentMessage.emit(
                    AgentMessageEvent(
                        content = frame.optString("content"),
                        sessionKey = sessionKey,
                        messageId = messageId,
                        attachments = MessageAttachment.decodeList(frame.optJSONArray("attachments")?.toString()),
                        isProactive = frame.optBoolean("isProactive"),
                    )
                )
                // Reply feedback gets the account the socket was dialed for; then the turn ends
                // and the queue drains.
                accessoryReplyFeedback?.invoke(account, messageId)
                endTurn(sessionKey)
            }
            "pipeline_complete" -> {
                // Emitted even without a session key; a turn is ended only when one is present.
                _pipelineComplete.emit(PipelineCompleteEvent(frame.str("requestId"), sessionKey))
                sessionKey?.let(::endTurn)
            }
            "agent_done" -> sessionKey?.let(::endTurn)
            "agent_error", "error" -> onError(frame, sessionKey)
            "ack" -> frame.str("serverId")?.let { serverId ->
                val localId = frame.str("localId")
                localId?.let { ackTracker.settle(it) }
                _messageAck.emit(
                    MessageAckEvent(localId, serverId, frame.str("role"), frame.optBoolean("targetDelivered"), frame.str("targetSessionKey"))
                )
            }
            "history" -> if (sessionKey != null) {
                val requestId = frame.str("requestId")
                val rows = frame.optJSONArray("messages") ?: JSONArray()
                // Rows that are not objects are skipped.
                val messages = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }.map {
                    HistoryMessage.parse(it, MessageAttachment.decodeList(it.optJSONArray("attachments")?.toString()))
                }
                _historyResult.emit(
                    HistoryResultEvent(
                        sessionKey = sessionKey,
                        messages = messages,
                        source = frame.str("source"),
                        pushProof = requestId?.let { historyProofs.remove(it) },
                        error = frame.str("error"),
                        requestId = requestId,
                        upstream = frame.str("upstream"),
                    )
                )
            }
            "sessions" -> {
                val requestId = frame.str("requestId")
                // A list whose request id the gate does not accept is dropped, and no waiter is
                // completed here.
                if (sessionListGate.accepts(requestId)) {
                    val rows = frame.optJSONArray("sessions") ?: JSONArray()
                    _chatSessions.value = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }.mapNotNull { s ->
                        val key = s.str("key") ?: return@mapNotNull null
                        ChatGatewaySession(key, s.str("title") ?: key, s.str("updatedAt"), s.str("label"), s.str("displayName"))
                    }
                    requestId?.let { finishSessionListRefresh(it, true) }
                }
            }
            "gateway_rpc_result" -> gatewayRpcCallbacks.remove(frame.optString("id"))?.invoke(
                if (frame.optBoolean("ok")) Result.success(frame.optJSONObject("payload") ?: JSONObject())
                else Result.failure(Exception(frame.optString("error", "gateway_rpc failed")))
            )
            "cron_result" -> _cronResult.emit(frame)
            "cross_mode_notification" -> frame.str("fromMode")?.let { mode ->
                _unreadCounts.value = _unreadCounts.value + (mode to frame.optInt("unread"))
            }
        }
    }

    private fun onAuthenticated(frame: JSONObject) {
        // An auth_ok that arrives after the socket reference was cleared changes nothing.
        val socket = webSocket ?: return
        _connectionState.value = ConnectionState.CONNECTED
        _reconnectAttempt.value = 0
        _lastError.value = null
        lastPongTime = System.currentTimeMillis()
        // An absent connectionMode gives the empty string, the same value as before
        // authentication.
        _confirmedConnectionMode.value = frame.optString("connectionMode")
        applyStatus(frame)
        frame.optJSONArray("availableModes")?.let { modes ->
            _availableModes.value = (0 until modes.length()).mapNotNull { modes.optString(it).takeIf(String::isNotEmpty) }.toSet()
        }
        frame.optJSONObject("modes")?.let { modes ->
            val facts = modes.keys().asSequence().associateWith { key ->
                val fact = modes.optJSONObject(key) ?: JSONObject()
                ConnectionModeVisibilityPolicy.ServerModeFact(fact.str("detail"), fact.optBoolean("available"), fact.optInt("instanceCount"))
            }
            // Server facts per mode are merged into the current activated set, which is then
            // persisted.
            setActivatedModes(ConnectionModeVisibilityPolicy.mergeActivatedModes(_activatedModes.value, facts))
        }
        frame.optJSONObject("unread")?.let { unread ->
            _unreadCounts.value = unread.keys().asSequence().associateWith { unread.optInt(it) }
        }
        // Sends tracked under an older generation are released first, then the ping loop starts
        // for this socket, and the queue drains last on the now CONNECTED socket.
        releaseInFlightSends(ackTracker.releaseStale(sessionGeneration))
        startPing(socket, sessionGeneration)
        drainQueue()
    }

    private fun applyStatus(frame: JSONObject) {
        // Only the keys present in the frame change, so a plugin_status frame carrying one of them
        // leaves the other as it was.
        if (frame.has("pluginConnected")) _pluginConnected.value = frame.optBoolean("pluginConnected")
        if (frame.has("readOnly")) _isReadOnly.value = frame.optBoolean("readOnly")
    }

    /**
     * A turn's error (it names the session and a message id or queue code) fails that turn; any
     * other error is shown as the connection's last error, and an auth failure redials with a
     * fresh token.
     */
    private suspend fun onError(frame: JSONObject, sessionKey: String?) {
        val code = frame.str("code")
        // The text comes from message, else error, and hostedUsageErrorMessage rewrites it with
        // the code.
        val message = hostedUsageErrorMessage(frame.optString("message", frame.optString("error")), code.orEmpty())
        // isPaperOwnedError sees the raw JSON values, while the parsed sessionKey must also be
        // non-null for the turn to fail.
        if (FastClawTurnFramePolicy.isPaperOwnedError(frame.opt("sessionKey"), frame.opt("messageId"), code) && sessionKey != null) {
            _turnFailure.emit(TurnFailureEvent(sessionKey, frame.str("messageId"), message, code))
        } else {
            _lastError.value = WsLogic.formatAgentError(frame.optString("agentId"), message)
            // After an auth error the socket is dropped and a backed-off redial is scheduled,
            // which fetches a fresh token in doConnect.
            if (WsLogic.isAuthError(message)) {
                dropSocket(1000, "auth error")
                scheduleReconnect()
            }
        }
        // The turn ends in both branches, so the session is freed and the queue drains.
        sessionKey?.let(::endTurn)
    }

    /**
     * A JSON null, a missing key and an empty string all give null.
     */
    private fun JSONObject.str(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
}

internal suspend fun handleMessage(
    manager: UnifiedWSManager,
    myGen: Int,
    subscriptionAccount: SubscriptionAccount?,
    trace: String,
    text: String,
) {
    // Frames are ignored when the listener has no account.
    manager.handleMessageEvent(myGen, subscriptionAccount ?: return, trace, text)
}

internal fun handleClosed(manager: UnifiedWSManager, code: Int) {
    // The socket reference is cleared before the close handling runs, so sendFrame no longer
    // writes to the closed socket.
    manager.webSocket = null
    manager.handleConnectionClosed(code)
}

internal fun handleFailure(manager: UnifiedWSManager, t: Throwable) {
    // Likewise for a failure: the reference goes first, then the failure handling.
    manager.webSocket = null
    manager.handleConnectionFailed(t)
}
