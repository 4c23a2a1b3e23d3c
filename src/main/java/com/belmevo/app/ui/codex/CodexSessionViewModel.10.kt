package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.chat.outgoingMessageTime
import com.belmevo.app.util.AgentSessionAdoptedEvents
import com.belmevo.app.util.isCanonicalSessionUuid
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CodexSessionViewModel : ViewModel() {

    internal lateinit var api: QuanemexCloudAPI
    internal lateinit var engine: String
    internal lateinit var e2eCodec: E2ECodec
    internal lateinit var e2eKeyStore: E2EKeyStore
    private lateinit var agentDisplayMode: AgentDisplayMode
    internal lateinit var entries: MutableList<CCEntry>
    private lateinit var pending: MutableList<PendingBubble>
    internal lateinit var mediaRefreshJobs: MutableMap<Int, Job>
    internal lateinit var pendingMediaRefreshes: MutableSet<Int>
    private lateinit var _queue: MutableStateFlow<List<CodexQueuedMessage>>

    private lateinit var _canSteerLive: MutableStateFlow<Boolean>

    private lateinit var _externalOpenNotice: MutableStateFlow<String?>

    internal lateinit var sessionId: String
    private var streamJob: Job? = null
    private var lastSeq: Long = 0
    internal var committedStartIndex: Int = 0

    internal lateinit var cwd: String
    private var ownedDraftToken: String? = null

    internal var pendingDraftDeliveryContext: AgentDisplayMode.CodexDraftDeliveryContext? = null
    internal var pendingRealSessionId: String? = null

    private var queueActiveTurnId: String? = null
    private var queueCanSteer: Boolean = false

    /**
     * optString yields "" for a missing key and "null" for a JSON null, so both count as absent.
     */
    private fun optionalFrameString(json: JSONObject, key: String): String? =
        json.optString(key).takeIf { it.isNotBlank() && it != "null" }

    private fun applyQueueStatus(frame: CCFrame.QueueStatus) {
        queueActiveTurnId = frame.activeTurnId
        queueCanSteer = frame.canSteer
        _canSteerLive.value = frame.canSteer
        val items = mutableListOf<CodexQueuedMessage>()
        // If itemsJson is malformed, parsing stops quietly and only the items read before the
        // failure are kept. The queue is still replaced below, with an empty list if nothing
        // parsed.
        runCatching {
            val arr = JSONArray(frame.itemsJson)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                items.add(CodexQueuedMessage(
                    id = o.optString("id", ""),
                    text = o.optString("text", ""),
                    position = o.optInt("position", i),
                    blockedReason = o.optString("blockedReason", "").takeIf { it.isNotBlank() },
                    canResume = o.optBoolean("canResume", false),
                    createdAt = outgoingMessageTime(o.optString("createdAt")),
                ))
            }
        }
        // A missing position falls back to the array index, so server order holds when positions
        // are absent.
        _queue.value = items.sortedBy { it.position }
        val texts = items.asSequence().map { it.text }.toSet()
        if (texts.isNotEmpty()) {
            // Matching is by text, so every non-retryable pending bubble with a queued text
            // settles, duplicates included. Failed bubbles stay so they can be retried.
            val queuedPendingIds = pending
                .filter { it.deliveryStatus.state != CodexDeliveryState.FailedRetryable && it.text in texts }
                .map { it.id }
            queuedPendingIds.forEach(::settlePendingBubble)
        }
    }

    // ── Session identity ────────────────────────────────────────────────────

    internal fun adoptCreatedSessionInPlace(real: String, delivered: Boolean = false) {
        // Adoption happens once, from the "new" placeholder, and only for a canonical session
        // UUID.
        if (sessionId != "new" || !isCanonicalSessionUuid(real)) return
        val draftContext = pendingDraftDeliveryContext
        val draftToken = draftContext?.token ?: ownedDraftToken
        // Any refused draft record or acknowledgement aborts before session state changes, leaving
        // the placeholder intact.
        if (draftContext != null &&
            !agentDisplayMode.recordCodexDraftAdoption(draftContext, real, cwd)
        ) return
        if (draftToken != null &&
            !agentDisplayMode.acknowledgeCodexDraftAdoption(draftToken, real)
        ) return
        setSessionId(real)
        pendingRealSessionId = null
        _externalOpenNotice.value = null
        agentDisplayMode.markCodexMacPathReady()
        // The sequence resets and the old stream stops before syncing, so the real session is read
        // from its start.
        lastSeq = 0L
        streamJob?.cancel()
        startSync()
        startWatchdog()
        startKeepalive()
        CodexWatchLeases.shared.opened(engine, sessionId)
        viewModelScope.launch {
            watchSession(sessionId)
            runCatching { reconcile() }
        }
        if (e2eCodec.isEnabled) {
            // Up to four attempts to obtain the session key, backing off a little longer each time.
            viewModelScope.launch {
                repeat(4) { attempt ->
                    e2eKeyStore.ensureSessionKey(api, engine, real)
                    if (e2eKeyStore.hasCek(real)) return@launch
                    // Waits 500, 1000, 1500 and 2000 ms. The last wait is followed by no further
                    // attempt.
                    delay(500L * (attempt + 1))
                }
            }
        }
        // With a draft token, the current session was already recorded through the draft adoption
        // calls.
        if (draftToken == null) {
            agentDisplayMode.setCurrentSession(engine, real, cwd)
        }
        pendingDraftDeliveryContext = null
        // Deliver the committed id only after every local session adoption step.
        AgentSessionAdoptedEvents.emit("codex", real, delivered)
    }

    // ── E2E helpers ─────────────────────────────────────────────────────────

    internal fun decryptEntry(entry: CCEntry): CCEntry {
        val text = entry.text ?: return entry
        val decrypted = e2eCodec.decryptEntryText(sessionId, text)
        // An identical reference means the text was not decrypted, so no copy is made.
        return if (decrypted !== text) entry.copy(text = decrypted) else entry
    }

    // ── Tagged-message metadata recovery ─────────────────────────────────────

    private fun firstMissingTaggedMessageIndex(): Int? {
        // Only assistant entries after the last user message are checked. With no user message,
        // indexOfLast gives -1 and the scan starts at 0.
        val start = entries.indexOfLast { it.kind == "user_text" } + 1
        for (index in start until entries.size) {
            val entry = entries[index]
            if (entry.kind == "assistant_text" && entry.uuid.isNullOrBlank()) return index
        }
        return null
    }

    private fun refreshTaggedMessageMetadata() {
        val firstMissing = firstMissingTaggedMessageIndex() ?: return
        if (taggedMetadataRefreshInFlight) return
        taggedMetadataRefreshInFlight = true
        // These values are captured before launching, so later session or window changes do not
        // alter this refresh.
        val refreshSessionId = sessionId
        val userId = api.currentUserIdForStorage()
        // Converts the window-relative index to a committed index, e.g. 40 + 3 = 43.
        val stableIndex = committedStartIndex + firstMissing
        val committedEnd = getCommittedEnd()
        viewModelScope.launch {
            taggedMessageMetadataRefresh(
                firstMissingIndex = stableIndex,
                committedEnd = committedEnd,
                viewModel = this@CodexSessionViewModel,
                sessionId = refreshSessionId,
                userId = userId,
            )
        }
    }

    // ── Media refresh ────────────────────────────────────────────────────────

    private var mediaRecoveryJob: Job? = null
    private val mediaRecoveryAttempts = mutableMapOf<Int, Pair<Int, Long>>()
    internal var taggedMetadataRefreshInFlight: Boolean = false
    internal var mediaRefreshGeneration = 0L

    private fun cancelMediaRefreshes() {
        mediaRecoveryJob?.cancel()
        mediaRecoveryJob = null
        mediaRecoveryAttempts.clear()
        // Refreshes started before this call now carry an older generation than the current one.
        mediaRefreshGeneration += 1
        mediaRefreshJobs.values.forEach { it.cancel() }
        mediaRefreshJobs.clear()
        pendingMediaRefreshes.clear()
    }

    private companion object {
        val atomicCreatePreferencesLock = Any()
    }
}
