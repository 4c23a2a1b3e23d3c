package com.belmevo.app.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.connection.ConnectionGate
import com.belmevo.app.data.local.AppDatabase
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.UnifiedWSManager
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    private val auth = SupabaseAuth.getInstance(application)
    val wsManager = UnifiedWSManager.getInstance(application)
    internal val chatMessageDao: ChatMessageDao = AppDatabase.getInstance(application).chatMessageDao()
    internal val cloudApi = QuanemexCloudAPI.getInstance(application)

    private val connectionGate = ConnectionGate(wsManager, auth, viewModelScope)
    internal val subscriptions = SubscriptionRepository.get()

    /**
     * One-shot signal asking the screen to show the bind prompt, emitted by
     * [sendMessage] when no target can take the send.
     */
    private val _showBindPrompt = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    val connectionState: StateFlow<ConnectionState> = wsManager.connectionState
    val reconnectAttempt: StateFlow<Int> = wsManager.reconnectAttempt
    val isAIProcessing: StateFlow<Boolean> = wsManager.isAIProcessing
    val refreshState: StateFlow<RefreshState> = wsManager.refreshState

    private val connectionMode: StateFlow<String> = wsManager.connectionMode

    internal val _activeSessionKey = MutableStateFlow("main")
    private val activeSessionKey: StateFlow<String> = _activeSessionKey.asStateFlow()

    private val _streamingThinking = MutableStateFlow("")
    internal val _thinkingActive = MutableStateFlow(false)

    private val _isWaitingForReply = MutableStateFlow(false)

    private val _unconfirmedQueued = MutableStateFlow<Set<String>>(emptySet())
    private val _turnNotices = MutableStateFlow<Map<String, String>>(emptyMap())

    private val _quotedText = MutableStateFlow<String?>(null)
    private val _pendingAttachments = MutableStateFlow<List<PendingAttachment>>(emptyList())
    private val _composerError = MutableStateFlow<String?>(null)

    private val waitingSendIds = ObservedIdSet()

    private val outbox = QuanemexOutboxStore(application)

    // Outbox paths claimed by sends, and the pick uploads those sends inherited.
    internal val outboxWrites = mutableSetOf<String>()
    internal val outboxPickUploads = java.util.concurrent.ConcurrentHashMap<String, Deferred<String>>()

    // Attachment id -> in-flight pick upload; a send moves it into
    // [outboxPickUploads] under the attachment's outbox path.
    private val pickUploads =
        java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.Deferred<String>>()

    private val _inputDraft = MutableStateFlow("")
    val inputDraft: StateFlow<String> = _inputDraft.asStateFlow()

    // Cloud drafts belong to (user, mode, session). Computer drafts belong to
    // (user, computer, session). The namespace carries the resolved user id too.
    // The mutable draft is one field which swaps saved values at boundaries.
    private var computerDraftScope: String? = null
    private var cloudDraftScope: String? = null
    private val cloudDrafts = mutableMapOf<String, String>()
    private val computerDrafts = mutableMapOf<String, String>()

    /** Titles are dropped when the account or the mode changed while the rows were loading. */
    suspend fun conversationAttachmentTitles(): Map<String, String> {
        val mode = connectionMode.value
        val account = subscriptions.state.value.account
        val titles = QuanemexChatSessionPolicy.attachmentTitles(chatMessageDao.userRows(mode))
        // Mode and account are read again after the suspending load; if either changed, the rows
        // belong to another scope.
        return if (account == subscriptions.state.value.account && mode == connectionMode.value) {
            titles
        } else {
            emptyMap()
        }
    }

    fun refreshChatSessions() {
        viewModelScope.launch { refreshChatSessionsAndWait() }
    }

    suspend fun refreshChatSessionsAndWait(): Boolean = wsManager.refreshSessionsAndWait()

    /** Returns an error text when the cloud delete fails, null otherwise. */
    suspend fun deleteChatSession(key: String): String? {
        if (!QuanemexChatSessionPolicy.canDelete(key)) return null
        // Runs in viewModelScope, so the delete, the session switch and the refresh still finish
        // if the caller stops waiting, but not after the ViewModel is cleared.
        return viewModelScope.async {
            wsManager.deleteSession(key)
            val result = runCatching { cloudApi.deleteChatSession(key) }
            // runCatching also catches cancellation, so rethrow it; otherwise a cancelled delete
            // would be reported as a failed one.
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            val deleted = result.isSuccess
            if (QuanemexChatSessionPolicy.switchesToMainAfterDelete(deleted, key, _activeSessionKey.value)) {
                switchToChatSession("main")
            }
            // The local delete ran before the cloud call, whatever its result.
            if (!deleted) refreshChatSessions()
            result.exceptionOrNull()?.let { QuanemexChatSessionPolicy.deleteFailedText(it) }
        }.await()
    }

    /**
     * For user "u1" in mode "cloud" on session "main", the key is "u1|cloud|main". With no user,
     * it starts with an empty id.
     */
    private fun cloudComposerKey(): String =
        "${auth.currentUserId.orEmpty()}|${connectionMode.value}|${activeSessionKey.value}"

    internal fun synchronizeCloudDraft() {
        val desired = cloudComposerKey()
        if (desired == cloudDraftScope) return
        // While a computer scope is active, the input field holds that computer's draft, so the
        // cloud draft is neither saved from it nor restored into it.
        if (computerDraftScope == null) {
            cloudDraftScope?.let { cloudDrafts[it] = _inputDraft.value }
        }
        cloudDraftScope = desired
        if (computerDraftScope == null) {
            _inputDraft.value = cloudDrafts[desired] ?: ""
        }
    }

    fun composerDraftMatches(computer: String?, session: String): Boolean =
        if (computer != null) {
            computerDraftScope == "${auth.currentUserId.orEmpty()}|$computer|$session"
        } else {
            computerDraftScope == null && cloudDraftScope == cloudComposerKey()
        }

    fun observeComputerDraft(computer: String?, session: String) {
        // Brings the cloud scope up to date first, so that leaving a computer scope restores the
        // cloud draft for the current user, mode and session.
        synchronizeCloudDraft()
        val desired = computer?.let {
            "${auth.currentUserId.orEmpty()}|$it|$session"
        }
        if (desired == computerDraftScope) return
        // The field belongs to the computer scope when there is one, otherwise to the cloud scope.
        computerDraftScope?.let { computerDrafts[it] = _inputDraft.value }
            ?: cloudDraftScope?.let { cloudDrafts[it] = _inputDraft.value }
        computerDraftScope = desired
        _inputDraft.value = if (desired == null) {
            cloudDraftScope?.let { cloudDrafts[it] }.orEmpty()
        } else {
            computerDrafts[desired].orEmpty()
        }
    }

    fun setInputDraft(text: String) {
        synchronizeCloudDraft()
        _inputDraft.value = text
    }

    /** Appends [text] to the current draft after one space, trimming the draft's
     * trailing whitespace first; a blank draft is replaced by [text]. */
    fun appendInputDraft(text: String) {
        synchronizeCloudDraft()
        val current = _inputDraft.value
        // For the draft "hi  " and the text "x", the result is "hi x".
        _inputDraft.value = if (current.isNotBlank()) "${current.trimEnd()} $text" else text
    }

    fun sendMessage(text: String): Boolean {
        val attachments = _pendingAttachments.value
        val trimmed = text.trim()
        if (!QuanemexSendPolicy.canSend(trimmed, attachments.size)) return false
        // Too many attachments: show a notice that clears itself after five
        // seconds unless it was replaced meanwhile.
        QuanemexSendPolicy.excessAttachments(attachments.size)?.let { tooMany ->
            val message = QuanemexSendPolicy.tooManyAttachmentsText(tooMany)
            _composerError.value = message
            viewModelScope.launch {
                delay(5_000)
                if (_composerError.value == message) _composerError.value = null
            }
            return false
        }

        // Refuse attachments picked under another account. Exact account
        // ownership decides.
        val currentAccount = subscriptions.state.value.account
        // A signed-out account cannot own attachments, so the send is refused.
        val owner = currentAccount.userId ?: return false
        attachments.forEach { attachment ->
            if (attachment.owner != currentAccount) return false
        }

        val extra = macAgentExtra()
        // No usable target: ask the screen to show the bind prompt.
        if (!connectionGate.hasAnyUsableTarget()) {
            // tryEmit never blocks; the one-slot buffer holds a single pending prompt, and with no
            // collector the signal is dropped.
            _showBindPrompt.tryEmit(Unit)
            return false
        }

        val finalText: String
        val quoted = _quotedText.value
        if (quoted != null) {
            // For the quote "a\nb" and the text "hi", the result is "> a\n> b\n\nhi".
            val quotedLines = quoted.split("\n").joinToString("\n") { line -> "> $line" }
            finalText = if (trimmed.isNotEmpty()) "$quotedLines\n\n$trimmed" else quotedLines
        } else {
            finalText = trimmed
        }

        val messageId = UUID.randomUUID().toString()
        val freezeMode = connectionMode.value
        // In cloud mode, adopt a pending draft session before reading the active session.
        if (connectionMode.value == "cloud") adoptDraftIfNeeded()
        // Mode and session are frozen here so that switching while the send is in flight does not
        // move the message.
        val freezeSession = _activeSessionKey.value

        reanchorPaperToLatest(true)

        // When the send cannot be routed now, the message waits in [waitingSendIds].
        val sendCanRoute = sendReady(freezeMode)
        // Claims and inherited uploads are recorded before delivery is launched, so delivery finds
        // its upload under the outbox path instead of the attachment id.
        val outboxClaims = attachments.map { it to outbox.pathFor(owner, it.id) }
        outboxClaims.forEach { (attachment, path) ->
            outboxWrites += path
            pickUploads.remove(attachment.id)?.let { outboxPickUploads[path] = it }
        }

        val userMsg = ChatMessage(
            id = messageId,
            role = "user",
            content = finalText,
            sessionKey = freezeSession,
            connectionMode = freezeMode,
            status = "sending",
            sendContext = AgentRailSendContext.capture(
                accountUserId = currentAccount.userId,
                sessionKey = freezeSession,
                mode = freezeMode,
                agentExtra = extra,
            ),
            createdAt = System.currentTimeMillis(),
            isLocal = true,
        )

        _streamingThinking.value = ""
        _thinkingActive.value = false
        if (_turnNotices.value.containsKey(freezeSession)) _turnNotices.value -= freezeSession
        if (freezeSession in _unconfirmedQueued.value) _unconfirmedQueued.value -= freezeSession

        // Capture before the row enters the flow that drives local busy.
        val alreadyBusy = wsManager.isAIBusy(freezeSession)

        // Added before delivery starts, so delivery already sees the message as waiting.
        if (!sendCanRoute) waitingSendIds.add(messageId)

        viewModelScope.launch {
            deliverUserMessage(
                userMsg,
                owner,
                currentAccount,
                extra,
                outboxClaims,
            )
        }

        // Delivery uses the values already captured, so clearing the composer here does not affect
        // it.
        _quotedText.value = null
        _pendingAttachments.value = emptyList()

        // Do not restart the foreground deadline beside an older live turn.
        if (alreadyBusy) return true

        if (QuanemexSendPolicy.transmitGate(
                freezeMode,
                sendCanRoute,
                wsManager.pluginConnected.value,
            ) == QuanemexTransmitGate.TRANSMIT
        ) {
            _isWaitingForReply.value = true
            startReplyTimeout()
        }
        return true
    }

}
