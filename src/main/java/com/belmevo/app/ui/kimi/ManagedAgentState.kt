/*
 * Tracks one managed agent session for the UI: the events seen so far, staged local inputs,
 * pending controls, configuration, operation receipts and activity flags. Live events enter
 * through consume and snapshots through history; both filter by the bound source, skip duplicates
 * by their "seq" field, and pass events to apply, which derives controls, receipts and activity. A
 * reset marker stops normal processing, and later events are buffered until a reset snapshot
 * passed to history replaces the event list. bind must run first, since event handling returns
 * early while no source is bound, and binding a different source clears everything.
 */
package com.belmevo.app.ui.kimi

import org.json.JSONArray
import org.json.JSONObject

internal class ManagedAgentState {
    var source: ManagedAgentSource? = null
        private set
    var localInputs: List<JSONObject> = emptyList()
        private set
    var events: List<JSONObject> = emptyList()
        private set
    var controls: List<JSONObject> = emptyList()
        private set
    var configuration: JSONObject = JSONObject()
        private set
    var receipts: Map<String, String> = emptyMap()
        private set
    var nativeActive: Boolean = false
        private set
    var observationCurrent: Boolean = false
        private set
    var activeOperationId: String? = null
        private set
    /**
     * The "asOfSeq" of the last snapshot that updated metadata; -1 means none yet, so every live
     * event with a non-negative seq counts as newer and is applied.
     */
    private var snapshotSequence: Long = -1
    /**
     * Live events with a seq below this are dropped; it only grows until bind resets it.
     */
    var resetFloor: Long = 0
        private set
    /**
     * Highest reset-marker seq still waiting for a reset snapshot; non-null blocks user actions in
     * permits and makes historyCursor report 0.
     */
    var pendingReset: Long? = null
        private set
    /**
     * Events held while a reset is pending, kept so history can carry those newer than the
     * snapshot into the rebuilt list.
     */
    private var pendingEvents: List<JSONObject> = emptyList()
    private val pendingSeen: MutableSet<Long> = linkedSetOf()
    /**
     * Seqs already in events, so a replayed event is neither appended nor applied twice.
     */
    private val seen: MutableSet<Long> = linkedSetOf()
    /**
     * Submissions keyed by operation id, removed once their receipt shows acceptance or rejection
     * or the id is forgotten.
     */
    val submissions: MutableMap<String, ManagedAgentSubmission> = linkedMapOf()

    /**
     * Only Kimi sources stage inputs. afterSeq defaults to the current cursor, so an input staged
     * with events up to seq 7 records afterSeq 7.
     */
    fun stageInput(operation: String, blocks: List<JSONObject>, afterSeq: Long = historyCursor, sentAt: Long? = System.currentTimeMillis()) {
        if (source?.engine != ManagedAgentEngine.KIMI) return
        // Staging is idempotent per operation id.
        if (localInputs.any { it.optString("operationId") == operation }) return
        // Skip inputs the session has already echoed back as owned input.
        if (events.any {
                val update = it.optJSONObject("payload")?.optJSONObject("notification")?.optJSONObject("update")
                update?.optString("sourceKind") == "owned_input" && update.optString("sourceMessageId") == operation
            }) return
        // A new list is assigned rather than mutated, so a list read earlier by a caller does not
        // change.
        localInputs = localInputs + JSONObject()
            .put("operationId", operation)
            .put("blocks", JSONArray(blocks))
            .put("afterSeq", afterSeq)
            .put("sentAt", sentAt)
    }

    /**
     * Goes through stageInput, so restored inputs meet the same engine, duplicate and
     * already-echoed checks as fresh ones.
     */
    fun restoreInputs(inputs: List<JSONObject>) {
        for (input in inputs) {
            stageInput(
                input.optString("operationId"),
                input.optJSONArray("blocks")?.let(::objects).orEmpty(),
                input.optLong("afterSeq"),
                KimiPaper.messageTime(input.opt("sentAt")),
            )
        }
    }

    // Highest known event sequence, or 0 while a reset is pending.
    val historyCursor: Long
        get() = if (pendingReset != null) 0 else events.maxOfOrNull { it.optLong("seq") } ?: 0

    /**
     * Serialisable form of the reset bookkeeping; a missing pending reset is written as 0, which
     * restoreResetState treats as none.
     */
    val resetState: JSONObject
        get() = JSONObject()
            .put("floor", resetFloor)
            .put("pending", pendingReset ?: 0L)

    /**
     * Only raises values: a saved floor of 5 over a current floor of 9 keeps 9, so restoring never
     * reopens events already cut off.
     */
    fun restoreResetState(saved: JSONObject) {
        resetFloor = maxOf(resetFloor, saved.optLong("floor"))
        val pending = saved.optLong("pending")
        if (pending > 0) {
            pendingReset = maxOf(pendingReset ?: 0L, saved.optLong("pending"))
            // A restored pending reset makes the current view stale until a reset snapshot
            // arrives, so observation and controls are dropped as consume does.
            observationCurrent = false
            controls = emptyList()
        }
    }

    /**
     * Rebinding the same source is a no-op; any other source wipes every field so no state leaks
     * between sessions.
     */
    fun bind(next: ManagedAgentSource?) {
        if (source == next) return
        source = next
        localInputs = emptyList()
        events = emptyList()
        controls = emptyList()
        configuration = JSONObject()
        receipts = emptyMap()
        nativeActive = false
        // Engines using owned ACP start out current, while others wait for a snapshot to report
        // observationCurrent.
        observationCurrent = next?.engine?.usesOwnedACP == true
        activeOperationId = null
        snapshotSequence = -1
        resetFloor = 0
        pendingReset = null
        pendingEvents = emptyList()
        pendingSeen.clear()
        seen.clear()
        submissions.clear()
    }

    /**
     * The five user actions need a bound source and no pending reset; owned-ACP engines pass next,
     * others also need a current observation. Any other kind only needs the bridge.
     */
    fun permits(kind: String, bridgeReady: Boolean): Boolean {
        if (!bridgeReady) return false
        if (kind in setOf("send", "respond", "config", "mode", "cancel")) {
            val value = source ?: return false
            if (pendingReset != null) return false
            if (value.engine?.usesOwnedACP == true) return true
            if (!observationCurrent) return false
        }
        return true
    }

    /**
     * Marks the view stale and drops pending controls; called for a "closed" event and usable from
     * outside.
     */
    fun suspend() {
        observationCurrent = false
        controls = emptyList()
    }

    /**
     * For OpenCode a "handedOff" receipt is stored as "accepted_completion_unavailable", on a copy
     * so the caller's object is untouched. The result is merged with any earlier state for the id,
     * and the merged string is stored and returned.
     */
    fun record(id: String, receipt: JSONObject): String {
        val value = if (source?.engine == ManagedAgentEngine.OPENCODE &&
            receipt.optString("state") == "handedOff"
        ) {
            JSONObject(receipt.toString()).put("state", "accepted_completion_unavailable")
        } else {
            receipt
        }
        val state = ManagedAgentReceipt.merge(receipts[id], value)
        receipts = receipts + (id to state)
        return state
    }

    /**
     * OpenCode accepts its own three states, including the rewritten hand-off state; other engines
     * defer to ManagedAgentReceipt.accepted.
     */
    fun inputAccepted(state: String): Boolean =
        if (source?.engine == ManagedAgentEngine.OPENCODE) {
            state in setOf("accepted_completion_unavailable", "accepted", "completed")
        } else {
            ManagedAgentReceipt.accepted(state)
        }

    /**
     * Returns null while the stored receipt is not accepted, and also when no submission is
     * registered for the id.
     */
    fun retireAccepted(id: String, current: KimiDraft<JSONObject>): KimiDraft<JSONObject>? {
        if (!inputAccepted(receipts[id].orEmpty())) return null
        return submissions.remove(id)?.retiring(current)
    }

    fun forget(id: String): ManagedAgentSubmission? {
        receipts = receipts - id
        if (activeOperationId == id) activeOperationId = null
        return submissions.remove(id)
    }

    /**
     * Compares the stored merged state exactly, so only a "rejected" state removes the submission.
     */
    fun retireRejected(id: String): Boolean {
        if (receipts[id] != "rejected") return false
        submissions.remove(id)
        return true
    }

    /**
     * A reset marker is a "session" event whose payload has reset set to true.
     */
    private fun resetMarker(value: JSONObject): Boolean {
        if (value.optString("kind") != "session") return false
        val payload = value.optJSONObject("payload") ?: return false
        return payload.optBoolean("reset")
    }

    private fun appendInk(value: JSONObject) {
        val value2 = source
        // Reset markers and events without a seq never enter the event list.
        if (value2 == null || !value2.accepts(value) || resetMarker(value) || !value.has("seq"))
            return
        if (!seen.add(value.getLong("seq"))) return
        events = events + value
        val update = value.optJSONObject("payload")
            ?.optJSONObject("notification")
            ?.optJSONObject("update")
        // Once the session echoes a staged input as owned input, the local copy is dropped so it
        // is not shown twice.
        if (update?.optString("sourceKind") == "owned_input") {
            val messageId = update.optString("sourceMessageId")
            localInputs = localInputs.filterNot { it.optString("operationId") == messageId }
        }
    }

    // Once a reset marker arrives, later events are held as pending until a reset snapshot replaces them.
    fun consume(event: JSONObject, historical: Boolean = false) {
        val value2 = source
        if (value2 == null || !value2.accepts(event) || !event.has("seq")) return
        val sequence = event.getLong("seq")
        if (!historical && sequence < resetFloor) return
        if (resetMarker(event)) {
            // A marker already covered by the snapshot, or one seen before, is ignored.
            if (sequence <= snapshotSequence || !pendingSeen.add(sequence)) return
            val payload = event.optJSONObject("payload")
            // The floor moves to the marker's "resetSeq" when present, else to its own seq; a
            // marker at 12 with resetSeq 10 raises a floor of 4 to 10 and sets pendingReset to 12.
            resetFloor = maxOf(resetFloor, payload?.optLong("resetSeq", sequence) ?: sequence)
            pendingReset = maxOf(pendingReset ?: 0L, sequence)
            pendingEvents = pendingEvents + event
            if (!historical) apply(event)
            observationCurrent = false
            controls = emptyList()
            return
        }
        // While a reset is pending, events are buffered instead of appended, and the view stays
        // stale.
        if (pendingReset != null) {
            if (!pendingSeen.add(sequence)) return
            pendingEvents = pendingEvents + event
            if (!historical && sequence > snapshotSequence) apply(event)
            observationCurrent = false
            controls = emptyList()
            return
        }
        // Rechecked here because appendInk's own check would not stop the receipt recovery and
        // apply that follow.
        if (sequence in seen) return
        appendInk(event)
        if (historical) recoverReceipt(event)
        if (!historical && sequence > snapshotSequence) apply(event)
    }

    // Merges a history snapshot; returns false when it is stale or belongs to another source.
    fun history(result: JSONObject, expected: ManagedAgentSource, older: Boolean = false): Boolean {
        if (source != expected) return false
        result.optJSONObject("ref")?.let {
            if (it.optString("sessionId") != expected.session || it.optString("ownerEpoch") != expected.owner) {
                return false
            }
        }
        val asOf = result.optLong("asOfSeq")
        val reset = result.optBoolean("reset")
        // While a reset is pending only a reset snapshot reaching at least the pending marker is
        // accepted; a snapshot at 11 against a pending 12 is refused.
        if (asOf < resetFloor) return false
        pendingReset?.let {
            if (!reset || asOf < it) return false
        }
        if (asOf < snapshotSequence && (!older || reset)) return false
        // Taken before any clearing, so events newer than the snapshot survive a reset and are
        // re-added below.
        val tail = (events + pendingEvents)
            .filter { expected.accepts(it) && it.optLong("seq") > asOf }
        if (reset) {
            resetFloor = maxOf(resetFloor, result.optLong("windowStartSeq", asOf))
            events = emptyList()
            seen.clear()
            pendingReset = null
            pendingEvents = emptyList()
            pendingSeen.clear()
        }
        result.optJSONArray("events")?.let { history ->
            for (item in objects(history)) {
                appendInk(item)
                recoverReceipt(item)
            }
        }
        for (item in tail) appendInk(item)
        // Tail events are appended after the snapshot's events, so the list is re-sorted by seq.
        events = events.sortedBy { it.optLong("seq") }
        val previousSnapshot = snapshotSequence
        // An older page stops here: events are merged, but the newer snapshot's metadata stays in
        // force.
        if (asOf < previousSnapshot) return true
        snapshotSequence = asOf
        result.optJSONObject("configuration")?.let { configuration = it }
        // Only events between the previous and new snapshot positions update title and usage,
        // because events after the old snapshot were already handled live.
        events.filter { it.optLong("seq") > previousSnapshot && it.optLong("seq") <= asOf }
            .forEach(::updateMetadata)
        nativeActive = result.optBoolean("active", configuration.optBoolean("active", nativeActive))
        val ownedACP = expected.engine?.usesOwnedACP == true
        // Falls back from the top-level flag to the configuration's flag, then to whether the
        // engine uses owned ACP.
        observationCurrent = result.optBoolean(
            "observationCurrent",
            result.optJSONObject("configuration")?.optBoolean("observationCurrent", ownedACP) ?: ownedACP,
        )
        if (result.has("activeOperationId")) {
            // A blank or non-string id counts as no active operation; for Kimi it also decides
            // nativeActive.
            activeOperationId = (result.opt("activeOperationId") as? String)?.takeIf { it.isNotBlank() }
            if (expected.engine == ManagedAgentEngine.KIMI) nativeActive = activeOperationId != null
        }
        result.optJSONArray("pendingControls")?.let {
            controls = objects(it)
                .filter(expected::accepts)
                .mapNotNull { item -> item.optJSONObject("payload") }
        } ?: run {
            if (expected.engine == ManagedAgentEngine.OPENCODE) controls = emptyList()
        }
        result.optJSONArray("queuedOperations")?.let { queued ->
            for (item in objects(queued)) {
                record(item.optString("operationId"), item)
            }
        }
        // Replays the newer events in seq order so their effects override the snapshot's state.
        for (item in tail.sortedBy { it.optLong("seq") }) {
            apply(item)
        }
        return true
    }

    private fun recoverReceipt(value: JSONObject) {
        val value2 = source
        if (value2 == null || !value2.accepts(value)) return
        val payload = value.optJSONObject("payload") ?: return
        val operationId = payload.optString("operationId").takeIf { it.isNotBlank() } ?: return
        // Only "operation" events and native "delivery" events carry receipts; those without an
        // operationId are skipped.
        if (
            value.optString("kind") == "operation" ||
            value.optString("kind") == "native" && payload.optString("kind") == "delivery"
        ) {
            record(operationId, payload)
        }
    }

    private fun updateMetadata(value: JSONObject) {
        val value2 = source
        if (value2 == null || !value2.accepts(value)) return
        val payload = value.optJSONObject("payload") ?: return
        if (payload.optString("kind") != "update") return
        val update = payload.optJSONObject("notification")?.optJSONObject("update") ?: return
        // Configuration is copied before each change, so a configuration object read earlier is
        // not modified.
        when (update.optString("sessionUpdate")) {
            "session_info_update" -> if (update.has("title")) {
                configuration = JSONObject(configuration.toString())
                    .put("sessionTitle", update.optString("title"))
            }
            "usage_update" -> configuration = JSONObject(configuration.toString())
                .put("usage", update)
        }
    }

    private fun apply(value: JSONObject) {
        val value2 = source
        if (value2 == null || !value2.accepts(value)) return
        // A missing payload becomes an empty object, so payload reads below get defaults instead
        // of failing.
        val payload = value.optJSONObject("payload") ?: JSONObject()
        val ownedACP = value2.engine?.usesOwnedACP == true
        when (value.optString("kind")) {
            "closed" -> suspend()
            "native" -> {
                updateMetadata(value)
                when (payload.optString("kind")) {
                    "question", "permission" -> controls = controls
                        .filterNot { it.optString("requestId") == payload.optString("requestId") } + payload
                    "native_status" -> {
                        // Unlike the other branches this writes into the existing configuration
                        // object.
                        val metadata = configuration.optJSONObject("_meta") ?: JSONObject()
                        metadata.put("nativeWriterState", payload.opt("state"))
                            .put("nativeWriterReason", payload.opt("reason"))
                        configuration.put("_meta", metadata)
                        if (payload.optString("state") == "unconfirmed") {
                            observationCurrent = false
                            return
                        }
                    }
                    "delivery" -> {
                        val operationId = payload.optString("operationId")
                        val state = record(operationId, payload)
                        if (state == "dispatching") {
                            activeOperationId = operationId
                            if (value2.engine == ManagedAgentEngine.KIMI) nativeActive = true
                        }
                        // When the active operation completes or is rejected, only controls marked
                        // nativeKAP are kept.
                        if (state in setOf("completed", "rejected") && activeOperationId == operationId) {
                            controls = controls.filter { it.optBoolean("nativeKAP") }
                            activeOperationId = null
                            if (value2.engine == ManagedAgentEngine.KIMI) nativeActive = false
                        }
                    }
                }
            }
            "control_resolved" -> controls = controls
                .filterNot { it.optString("requestId") == payload.optString("requestId") }
            "operation" -> {
                val operationId = payload.optString("operationId")
                val state = record(operationId, payload)
                if (state == "dispatching") {
                    activeOperationId = operationId
                    if (value2.engine == ManagedAgentEngine.KIMI) nativeActive = true
                } else if (activeOperationId == operationId) {
                    activeOperationId = null
                    controls = controls.filter { it.optBoolean("nativeKAP") }
                    if (value2.engine == ManagedAgentEngine.KIMI) nativeActive = false
                }
            }
            "session" -> {
                // A payload with its own configuration replaces the current one; otherwise the
                // payload's keys are merged into a copy.
                configuration = payload.optJSONObject("configuration") ?: JSONObject(configuration.toString()).also {
                    for (key in payload.keys()) it.put(key, payload.get(key))
                }
                nativeActive = payload.optBoolean("active", configuration.optBoolean("active", nativeActive))
                observationCurrent = payload.optBoolean(
                    "observationCurrent",
                    payload.optJSONObject("configuration")?.optBoolean("observationCurrent", ownedACP)
                        ?: ownedACP,
                )
            }
        }
    }
}
