package com.belmevo.app.ui.pi

import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.subscription.SubscriptionAccount
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class PiStore @Inject constructor(
    private var account: SubscriptionAccount,
    private val disk: PiPaperDisk,
) : DefaultLifecycleObserver {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutable = MutableStateFlow(PiState())
    val state: StateFlow<PiState> = mutable
    private var sequence = Long.MIN_VALUE
    private var pendingSetup: Pair<String, String>? = null
    private var pendingRef: PiSessionRef? = null
    private var ownerEpoch: String? = null
    private var channel: String? = null
    private var mayReopenClosed = false
    @Volatile
    private var restoreLastSession = false
    private val eventSizes = mutableMapOf<Long, Int>()

    fun consume(event: JSONObject) {
        // While ownerEpoch is null every event is dropped, because optString returns an empty
        // string rather than null for a missing key.
        if (event.optString("ownerEpoch") != ownerEpoch) return
        val payload = event.optJSONObject("payload") ?: JSONObject()
        pendingSetup?.let { pending ->
            if (event.optString("sessionId") == channel && payload.optString("operationId") == pending.first && !payload.isNull("resultSessionId")) pendingSetup = pending.first to payload.getString("resultSessionId")
            if (event.optString("sessionId") == channel && payload.optString("operationId") == pending.first && payload.optString("state") in setOf("completed", "rejected")) scope.launch { reconcile() }
            if (event.optString("kind") == "session" && payload.optString("status") == "initializing") {
                // A session ref is adopted only if its id matches the result session id recorded
                // above.
                PiSessionRef.parse(payload.optJSONObject("ref"))?.takeIf { it.sessionId == pendingSetup?.second }?.let { pendingRef = it }
            }
        }
        // During setup the pending ref wins over the current one, so events for the new session
        // are kept before the state switches to it.
        val active = pendingRef ?: state.value.ref ?: return
        // Only strictly increasing seq values are accepted, so duplicates and replays are ignored;
        // sequence starts at Long.MIN_VALUE so the first event always passes.
        if (event.optString("sessionId") != active.sessionId || event.optString("sessionEpoch") != active.sessionEpoch || event.optLong("seq") <= sequence) return
        sequence = event.getLong("seq")
        val message = payload.optJSONObject("message") ?: payload.optJSONObject("assistantMessageEvent")?.optJSONObject("partial")
        // Replace earlier events carrying the same message, then keep only the newest events.
        val events = (state.value.events.filterNot { previous ->
            val previousPayload = previous.optJSONObject("payload")
            val previousMessage = previousPayload?.optJSONObject("message") ?: previousPayload?.optJSONObject("assistantMessageEvent")?.optJSONObject("partial")
            // Messages whose key is null are never treated as duplicates.
            message != null && previousMessage != null && PiPaper.messageKey(message) != null && PiPaper.messageKey(previousMessage) == PiPaper.messageKey(message)
        } + event).takeLast(MAX_PAPER_EVENTS).toMutableList()
        val liveSequences = events.map { it.optLong("seq") }.toSet()
        // Cached sizes for evicted sequence numbers are dropped, so the cache never outgrows the
        // retained events.
        eventSizes.keys.retainAll(liveSequences)
        // Serialized sizes are cached per sequence number so the byte budget is cheap to recheck.
        var paperBytes = events.sumOf { retained ->
            eventSizes.getOrPut(retained.optLong("seq")) {
                retained.toString().toByteArray(Charsets.UTF_8).size
            }
        }
        // Oldest events go first, but one event is always kept even if it alone exceeds the byte
        // budget.
        while (events.size > 1 && paperBytes > MAX_PAPER_BYTES) paperBytes -= eventSizes.remove(events.removeAt(0).optLong("seq")) ?: 0
        mutable.update { it.copy(events = events) }
        when (event.optString("kind")) {
            "operation" -> {
                val operation = payload.optString("operationId")
                val value = payload.optString("state")
                receipt(operation, value)
                if (state.value.receipts[operation] == "dispatching") mutable.update { it.copy(activeOperationId = operation) }
                else if (state.value.activeOperationId == operation && state.value.receipts[operation] in setOf("completed", "rejected")) mutable.update { it.copy(activeOperationId = null) }
            }
            "session" -> {
                mutable.update { current ->
                    val configuration = JSONObject(current.configuration.toString())
                    payload.keys().forEach { key -> configuration.put(key, payload.get(key)) }
                    current.copy(configuration = configuration)
                }
                if (pendingRef != null && pendingSetup == null) history()
            }
            "control_sent" -> mutable.update { current ->
                val controls = current.controls.filterNot { it.optString("id") == payload.optString("requestId") }
                current.copy(controls = controls)
            }
            "native" -> {
                if (payload.optString("type") == "extension_ui_request" && payload.optString("method") in setOf("confirm", "select", "input", "editor")) mutable.update { current ->
                    val withoutRequest = current.controls.filterNot { it.optString("id") == payload.optString("id") }
                    current.copy(controls = withoutRequest + payload)
                }
                if (payload.optString("type") == "agent_settled") {
                    mutable.update { it.copy(activeOperationId = null) }
                    history()
                }
            }
            "closed" -> {
                val session = state.value.ref?.sessionId
                // A reopen is allowed once per completed receipt, because the flag is cleared
                // here.
                val reopen = session != null && mayReopenClosed
                if (reopen) mayReopenClosed = false
                pendingRef = null
                mutable.update { current -> current.copy(busy = false, ref = null, controls = listOf(), activeOperationId = null, resumingSessionId = if (reopen) session else current.resumingSessionId) }
                bindDraft()
                if (reopen) {
                    restoreLastSession = true
                    reconnect()
                }
            }
        }
    }

    private fun receipt(id: String, value: String) {
        if (id.isBlank()) return
        // This is checked against the merged value, so a late non-final update cannot hide an
        // earlier completion.
        if (PiReceiptPolicy.merge(state.value.receipts[id], value) == "completed") mayReopenClosed = true
        mutable.update { current ->
            val merged = PiReceiptPolicy.merge(current.receipts[id], value)
            current.copy(
                receipts = current.receipts + (id to merged),
                activeOperationId = if (current.activeOperationId == id && merged in setOf("completed", "rejected")) null else current.activeOperationId,
            )
        }
    }

    fun fail(message: String) {
        mutable.update { it.copy(error = message) }
    }

    private fun savePaper() {
        val userId = account.userId ?: return
        val current = state.value
        val ref = current.ref ?: return
        // Nothing is written without a device id or while the paper is stale.
        if (current.deviceId.isBlank() || current.paperStale) return
        val value = JSONObject().put("messages", JSONArray(current.messages)).put("events", JSONArray(current.events)).put("ref", JSONObject().put("sessionId", ref.sessionId).put("ownerEpoch", ref.ownerEpoch).put("sessionEpoch", ref.sessionEpoch))
        if (current.earlier.ref == ref) current.earlier.encode(value)
        val encoded = value.toString()
        val key = historyKey(ref)
        // An oversized document is skipped entirely, never truncated.
        if (encoded.toByteArray(Charsets.UTF_8).size <= MAX_PAPER_BYTES) scope.launch(Dispatchers.IO) { disk.writeHistory(userId, current.deviceId, key, encoded) }
    }

    private companion object {
        const val MAX_PAPER_EVENTS = 256
        /**
         * This is 16 × 1024 × 1024 bytes, the same budget used for live events and for saved
         * history.
         */
        const val MAX_PAPER_BYTES = 16_777_216
    }
}
