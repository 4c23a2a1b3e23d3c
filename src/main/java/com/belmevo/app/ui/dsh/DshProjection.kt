/*
 * Builds a client-side view of one session and owner epoch from sequenced events and snapshots.
 * Each event first passes mergeEvent, which checks the session, epoch and a positive seq, drops
 * repeated sequences and keeps only the newest streamed update per message id, then stores it in a
 * seq-sorted map that backs events. Events above authoritySeq are then replayed through
 * applyAuthority, which updates pending controls, configuration, receipts and the active and
 * queued operations. restore replaces the state a snapshot owns and replays newer buffered events
 * on top of it, while page only adds older history. Controls are added only after a restore has
 * set observationReady.
 */
package com.belmevo.app.ui.dsh

import org.json.JSONObject

class DshProjection(
    val sessionId: String,
    val ownerEpoch: String,
) {
    var observationReady = false
        private set
    var controls: List<JSONObject> = emptyList()
        private set
    var configuration: JSONObject = JSONObject()
        private set
    var receipts: Map<String, String> = emptyMap()
        private set
    var queuedOperationIds: Set<String> = emptySet()
        private set
    var activeOperationId: String? = null
        private set
    var hasMoreBefore = false
        private set
    var historyComplete = true
        private set
    var beforeSeq: Long? = null
        private set
    /**
     * Keyed by seq and kept sorted, so tailMap can pick out the events that follow a snapshot.
     */
    private val observed = sortedMapOf<Long, JSONObject>()
    /**
     * Maps a message id to the seq of the one update event kept for it in observed.
     */
    private val entitySequences = mutableMapOf<String, Long>()
    val events: List<JSONObject> get() = observed.values.toList()
    /**
     * highWater is the largest seq seen, snapshotSeq the asOfSeq of the last accepted snapshot,
     * and authoritySeq the last seq whose effects were applied, so a seq's effects are applied
     * only once.
     */
    private var highWater = 0L
    private var snapshotSeq = -1L
    private var authoritySeq = -1L

    val lastSeq: Long get() = highWater

    private fun matches(event: JSONObject) =
        event.optString("type") == "dsh_event"
            && event.optString("sessionId") == sessionId
            && event.optString("ownerEpoch") == ownerEpoch
            && event.opt("seq") is Number
            && event.optLong("seq") > 0

    private fun matchesSnapshot(snapshot: JSONObject) =
        snapshot.optJSONObject("ref")?.let {
            it.optString("sessionId") == sessionId && it.optString("ownerEpoch") == ownerEpoch
        } == true

    /**
     * Returns false for foreign, repeated or superseded events; an event at or below authoritySeq
     * is still stored, but its effects are taken as already applied.
     */
    fun accept(event: JSONObject): Boolean {
        if (!mergeEvent(event)) return false
        mergeTerminalReceipt(event)
        if (event.getLong("seq") > authoritySeq) {
            applyAuthority(event)
            authoritySeq = event.getLong("seq")
        }
        return true
    }

    fun restore(snapshot: JSONObject): Boolean {
        // Rejects snapshots for another session or epoch, or older than the last accepted one; an
        // equal asOfSeq passes, so the same snapshot can be applied again.
        if (!matchesSnapshot(snapshot) || !snapshot.has("asOfSeq")
            || snapshot.optLong("asOfSeq") < snapshotSeq
            || snapshot.optJSONArray("pendingControls") == null
            || snapshot.optJSONArray("events") == null
        ) return false
        val sequence = snapshot.getLong("asOfSeq")
        snapshotSeq = sequence; highWater = maxOf(highWater, sequence)
        // With reset, buffered events and message entries at or below asOfSeq are dropped so the
        // snapshot's own events replace them, while later events stay.
        if (snapshot.optBoolean("reset")) {
            observed.keys.removeAll { it <= sequence }
            entitySequences.entries.removeAll { it.value <= sequence }
        }
        snapshot.getJSONArray("events").objects().forEach { event ->
            if (mergeEvent(event)) mergeTerminalReceipt(event)
        }
        // Pending controls come either wrapped as dsh_event, where foreign events are dropped and
        // the payload is used, or bare; only permission or question controls for this session are
        // kept, first one per requestId.
        controls = snapshot.getJSONArray("pendingControls").objects().mapNotNull {
            if (it.optString("type") == "dsh_event") it.takeIf(::matches)?.optJSONObject("payload") else it
        }.filter {
            it.optString("kind") in setOf("permission", "question")
                && it.optString("requestId").isNotBlank()
                && it.optJSONObject("params")?.optString("sessionId") == sessionId
        }.distinctBy { it.optString("requestId") }
        configuration = snapshot.optJSONObject("configuration") ?: JSONObject()
        activeOperationId = (snapshot.opt("activeOperationId") as? String)?.ifBlank { null }
        // The queue is rebuilt from the snapshot alone, and recordOperation leaves the active
        // operation out of it.
        queuedOperationIds = emptySet()
        snapshot.optJSONArray("queuedOperations")?.objects()?.forEach(::recordOperation)
        observationReady = true
        hasMoreBefore = snapshot.optBoolean("hasMoreBefore")
        beforeSeq = (snapshot.opt("beforeSeq") as? Number)?.toLong()
        historyComplete = snapshot.optBoolean("historyComplete", true)
        // Events past asOfSeq that arrived before the snapshot are replayed on top of it; with
        // asOfSeq 10 and buffered seqs 11 and 12, both replay and authoritySeq becomes at least
        // 12.
        observed.tailMap(sequence + 1).values.forEach(::applyAuthority)
        authoritySeq = maxOf(authoritySeq, sequence, observed.keys.lastOrNull() ?: sequence)
        return true
    }

    /**
     * Adds older history only: stored events get receipts but not applyAuthority, so controls and
     * operations stay as they are, and a missing events array still counts as success.
     */
    fun page(snapshot: JSONObject): Boolean {
        if (!matchesSnapshot(snapshot)) return false
        snapshot.optJSONArray("events")?.objects()?.forEach { event ->
            if (mergeEvent(event)) mergeTerminalReceipt(event)
        }
        hasMoreBefore = snapshot.optBoolean("hasMoreBefore")
        beforeSeq = (snapshot.opt("beforeSeq") as? Number)?.toLong()
        return true
    }

    /**
     * Receipts, configuration and activeOperationId survive; only snapshot-owned lists are cleared
     * until the next restore.
     */
    fun invalidate() {
        observationReady = false
        controls = emptyList()
        queuedOperationIds = emptySet()
    }

    /**
     * Queued operations can be cancelled, but the active one only with conditionalCancel, and
     * nothing before a restore.
     */
    fun canCancel(operationId: String, conditionalCancel: Boolean = false) =
        observationReady && operationId.isNotBlank()
            && (operationId in queuedOperationIds || conditionalCancel && operationId == activeOperationId)
    fun retireControl(requestId: String) {
        controls = controls.filterNot { it.optString("requestId") == requestId }
    }

    fun forgetReceipt(operationId: String) {
        receipts = receipts - operationId
        queuedOperationIds = queuedOperationIds - operationId
    }

    /**
     * A blank id gives "unconfirmed" without storing anything; any merged state other than queued
     * takes the operation out of the queue.
     */
    fun recordReceipt(operationId: String, state: String): String {
        if (operationId.isBlank()) return "unconfirmed"
        val merged = DshReceipt.merge(receipts[operationId], state)
        receipts = receipts + (operationId to merged)
        if (merged != "queued") queuedOperationIds = queuedOperationIds - operationId
        return merged
    }

    /**
     * Runs for every stored event, history pages included, and records only completed or rejected
     * states from operation events or native delivery events; session and epoch are checked only
     * when the payload carries them.
     */
    private fun mergeTerminalReceipt(event: JSONObject) {
        val payload = event.optJSONObject("payload") ?: return
        if ((payload.has("sessionId") && payload.optString("sessionId") != sessionId)
            || (payload.has("ownerEpoch")
                && payload.optString("ownerEpoch") != ownerEpoch)) return
        if (event.optString("kind") != "operation"
            && !(event.optString("kind") == "native" && payload.optString("kind") == "delivery")
        ) return
        if (payload.optString("state") in setOf("completed", "rejected")) {
            recordReceipt(payload.optString("operationId"), payload.getString("state"))
        }
    }

    /**
     * Unlike mergeTerminalReceipt, a payload without these ids does not match.
     */
    private fun operationBelongs(payload: JSONObject) =
        payload.optString("sessionId") == sessionId
            && payload.optString("ownerEpoch") == ownerEpoch

    private fun recordOperation(payload: JSONObject) {
        if (!operationBelongs(payload)) return
        val operationId = payload.optString("operationId")
        val state = payload.optString("state")
        recordReceipt(operationId, state)
        // Queued only if the merged receipt is still queued, so an earlier terminal receipt keeps
        // it out.
        if (operationId.isNotBlank() && state == "queued"
            && receipts[operationId] == "queued" && operationId != activeOperationId) {
            queuedOperationIds = queuedOperationIds + operationId
        }
    }

    private fun applyAuthority(event: JSONObject) {
        val payload = event.optJSONObject("payload") ?: return
        when (event.optString("kind")) {
            "closed" -> invalidate()
            "native" -> {
                when (payload.optString("kind")) {
                    "question", "permission" -> if (observationReady
                        && payload.optJSONObject("params")?.optString("sessionId") == sessionId
                        && payload.optString("requestId").isNotBlank())
                        controls = controls
                            .filterNot { it.optString("requestId") == payload.optString("requestId") }
                            .plus(payload)
                    "update" -> payload.optJSONObject("notification")?.optJSONObject("update")
                        ?.takeIf { it.optString("sessionUpdate") == "config_option_update" }
                            ?.optJSONArray("configOptions")?.let {
                            // The configuration is copied through a string round trip, so put does
                            // not change the object held before.
                            configuration = JSONObject(configuration.toString()).put("configOptions", it)
                        }
                    "delivery" -> {
                        val operationId = payload.optString("operationId")
                        val state = payload.optString("state")
                        recordReceipt(operationId, state)
                        if (operationId == activeOperationId && state in setOf("completed", "rejected"))
                            activeOperationId = null
                    }
                }
            }
            "operation" -> {
                recordOperation(payload)
                // The operation becomes active only when the merged receipt really is dispatching.
                if (operationBelongs(payload) && payload.optString("state") == "dispatching"
                    && receipts[payload.optString("operationId")] == "dispatching") {
                    activeOperationId = payload.optString("operationId").ifBlank { null }
                }
            }
            "control_resolved" -> retireControl(
                payload.optString("requestId", payload.optString("controlRequestId"))
            )
        }
    }

    private fun mergeEvent(event: JSONObject): Boolean {
        if (!matches(event)) return false
        val sequence = event.getLong("seq")
        highWater = maxOf(highWater, sequence)
        // A seq already stored is ignored, but it has still raised highWater.
        if (observed.containsKey(sequence)) return false
        // Streamed updates for the same message keep only the newest event.
        val entityId = if (event.optString("kind") == "native")
            (event.optJSONObject("payload")
                ?.takeIf { it.optString("kind") == "update" }
                ?.optJSONObject("notification")?.optJSONObject("update")
                ?.opt("messageId") as? String)
                ?.ifBlank { null } else null
        // If message m is kept at seq 5 and arrives at seq 7, seq 5 is removed and 7 kept; a later
        // seq 6 for m returns false.
        if (entityId != null) {
            val current = entitySequences[entityId]
            if (current != null && current >= sequence) return false
            current?.let { observed.remove(it) }
            entitySequences[entityId] = sequence
        }
        observed[sequence] = event
        return true
    }
}
