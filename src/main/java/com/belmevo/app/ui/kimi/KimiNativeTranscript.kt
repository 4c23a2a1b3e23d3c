/*
 * Rebuilds a transcript by copying a stored history object and replaying newer native-frame events
 * onto its items and attachments lists. project does all the work. It filters and deduplicates
 * events, then sends each frame type to local helpers or to turnFor, stepFor and applyFrame. Those
 * three find or create the turn, step and frame objects nested in the items list and edit them in
 * place. applyReset can replace items and attachments outright, so later ops in the same call see
 * the reset state. The result holds the rebuilt lists and a managedNativePaper flag, and gains an
 * incomplete flag when an append cannot be reconciled.
 */
package com.belmevo.app.ui.kimi

import org.json.JSONArray
import org.json.JSONObject

object KimiNativeTranscript {
    fun project(history: JSONObject, events: List<JSONObject>): JSONObject {
        // The result starts as a string round-trip copy of history, so edits to it never reach the
        // caller's object.
        val result = JSONObject(history.toString())
        var items = result.optJSONArray("items")?.let(::objects).orEmpty().toMutableList()
        var attachments = result.optJSONArray("attachments")?.let(::objects).orEmpty().toMutableList()
        val lastSeqByGeneration = mutableMapOf<String, Long>()
        // throughSeq is the last event already folded into history; a missing value reads as 0, so
        // every positive-seq event is replayed.
        val throughSeq = history.optLong("throughSeq")
        // Turns are keyed by turnId and markers by markerId; the fallback is read only when turnId
        // is absent.
        fun itemId(item: JSONObject): String = item.optString("turnId", item.optString("markerId"))
        fun matchesItemId(ids: Set<String>, item: JSONObject): Boolean = itemId(item) in ids
        // When an incoming attachment has no data, this copies the data and mediaType from the
        // stored copy that has the same attachmentId and a non-empty sourceIdentity, and drops its
        // unavailable flag.
        fun retainMedia(attachment: JSONObject): JSONObject {
            val sourceIdentity = attachment.optString("sourceIdentity")
            val existing = attachments.firstOrNull {
                it.optString("attachmentId") == attachment.optString("attachmentId") &&
                    it.optString("sourceIdentity") == sourceIdentity
            }
            // The copy is taken only if the stored data is a String, so a stored null or
            // non-string value is never carried over.
            if (!attachment.has("data") && sourceIdentity.isNotEmpty() && existing?.opt("data") is String) {
                return JSONObject(attachment.toString()).put("data", existing.opt("data"))
                    .put("mediaType", existing.opt("mediaType")).apply { remove("unavailable") }
            }
            return attachment
        }
        fun applyReset(snapshot: JSONObject, hasMoreOlder: Boolean) {
            val snapshotCopy = JSONObject(snapshot.toString())
            val snapshotItems = snapshotCopy.optJSONArray("items")?.let(::objects).orEmpty()
            // These ids keep the older prefix from duplicating items that the snapshot already
            // contains.
            val snapshotItemIds = snapshotItems.map { itemId(it) }.toSet()
            // An explicit ordinal wins; otherwise the first character of turnId is dropped and the
            // rest parsed, so "t12" gives 12 and a non-numeric id gives null.
            fun ordinalOf(item: JSONObject): Int? =
                if (item.has("ordinal")) item.optInt("ordinal")
                else item.optString("turnId").drop(1).toIntOrNull()
            val firstTurnOrdinal = snapshotItems
                .firstOrNull { it.optString("kind") == "turn" }
                ?.let(::ordinalOf)
            // Keep older items that precede the snapshot's first turn and are not part of the snapshot
            val prefix = if (!hasMoreOlder || firstTurnOrdinal == null) {
                emptyList()
            } else {
                items
                    .takeWhile {
                        // The prefix stops at the first turn whose ordinal is not below the
                        // snapshot's first turn, or that has no ordinal. Example: snapshot starts
                        // at turn 5, items are [marker, turn 3, turn 4, turn 5, turn 6], prefix is
                        // [marker, turn 3, turn 4].
                        it.optString("kind") != "turn" || (ordinalOf(it)?.let { ordinal -> ordinal < firstTurnOrdinal } ?: false)
                    }
                    .filterNot { itemId(it) in snapshotItemIds }
            }
            items = (prefix + snapshotItems).toMutableList()
            // This runs before attachments is reassigned, so retainMedia can still read media from
            // the pre-reset list.
            val snapshotAttachments = snapshotCopy.optJSONArray("attachments")?.let(::objects).orEmpty().map(::retainMedia)
            val snapshotAttachmentIds = snapshotAttachments.map { it.optString("attachmentId") }.toSet()
            // Without more older history, older attachments are discarded along with older items.
            val olderAttachments = if (!hasMoreOlder) emptyList() else
                attachments.filterNot { it.optString("attachmentId") in snapshotAttachmentIds }
            attachments = (olderAttachments + snapshotAttachments).toMutableList()
        }
        // Events are applied in ascending seq order, so the result does not depend on the order of
        // the input list.
        for (event in events.sortedBy { it.optLong("seq") }) {
            if (event.optLong("seq") <= throughSeq) continue
            val payload = event.optJSONObject("payload") ?: continue
            if (payload.optString("kind") != "native_frame") continue
            val frame = payload.optJSONObject("frame") ?: continue
            val framePayload = frame.optJSONObject("payload") ?: continue
            // The agent id is read from the frame payload, then from the frame, and defaults to
            // "main"; frames from any other agent are ignored.
            if (framePayload.optString("agent_id", frame.optString("agent_id", "main")) != "main") continue
            val generation = payload.optJSONObject("identity")?.optString("generation").orEmpty()
            // Inner seqs are deduplicated per generation. Example: with last seq 7 for a
            // generation, a frame with seq 7 is skipped and seq 8 is applied and recorded. Frames
            // without a seq are never filtered here.
            if (framePayload.has("seq")) {
                val seq = framePayload.optLong("seq")
                val last = lastSeqByGeneration[generation]
                if (last != null && seq <= last) continue
                lastSeqByGeneration[generation] = seq
            }
            when (frame.optString("type")) {
                "transcript.reset" -> framePayload.optJSONObject("snapshot")?.let {
                    // A reset keeps older items if either the frame or the snapshot reports more
                    // older history.
                    applyReset(it, framePayload.optBoolean("has_more_older") || it.optBoolean("hasMoreOlder"))
                }
                "transcript.ops" -> {
                    val ops = framePayload.optJSONArray("ops")?.let(::objects).orEmpty()
                    for (op in ops) {
                        when (op.optString("op")) {
                            "reset" -> op.optJSONObject("snapshot")?.let { applyReset(it, it.optBoolean("hasMoreOlder")) }
                            "items.remove" -> {
                                val ids = op.optJSONArray("ids") ?: JSONArray()
                                val removed = (0 until ids.length()).map { ids.optString(it) }.toSet()
                                // A removal id matches either a turnId or, for items without one,
                                // a markerId.
                                items.removeAll { matchesItemId(removed, it) }
                            }
                            "turn.upsert" -> op.optJSONObject("turn")?.let { turn ->
                                val turnId = turn.optString("turnId")
                                // turnFor appends a new turn when none matches, so indexOf below
                                // always finds existing in items.
                                val existing = turnFor(items, turnId)
                                val replacement = JSONObject(turn.toString()).put("kind", "turn")
                                // Only the stored steps survive the upsert; any steps in the
                                // incoming turn are overwritten by this put.
                                val steps = existing.optJSONArray("steps") ?: JSONArray()
                                items[items.indexOf(existing)] = replacement.put("steps", steps)
                            }
                            "step.upsert" -> op.optJSONObject("step")?.let { step ->
                                val turnId = op.optString("turnId")
                                val stepId = step.optString("stepId")
                                val target = stepFor(items, turnId, stepId)
                                val frames = target.optJSONArray("frames") ?: JSONArray()
                                // The keys are copied to a list first so the loop does not remove
                                // entries from the map it is iterating. The target is cleared and
                                // refilled in place, which keeps it in its parent steps array.
                                for (key in target.keys().asSequence().toList()) target.remove(key)
                                for (key in step.keys()) target.put(key, step.opt(key))
                                // Existing frames are preserved and any frames field from the
                                // incoming step is replaced.
                                target.put("kind", "step").put("frames", frames)
                            }
                            "append" -> {
                                val target = op.optJSONObject("target") ?: continue
                                val targetStep = items
                                    .firstOrNull { it.optString("turnId") == target.optString("turnId") }
                                    ?.optJSONArray("steps")
                                    ?.let(::objects)
                                    ?.firstOrNull { it.optString("stepId") == target.optString("stepId") }
                                val targetFrame = targetStep
                                    ?.optJSONArray("frames")
                                    ?.let(::objects)
                                    ?.firstOrNull { it.optString("frameId") == target.optString("frameId") }
                                // A frame whose text is missing or not a String leaves oldText
                                // null and marks the result incomplete.
                                val oldText = targetFrame?.opt("text") as? String
                                val offset = op.optInt("offset", -1)
                                val text = op.opt("text") as? String
                                if (oldText == null || text == null || offset < 0 || offset > oldText.length) {
                                    result.put("incomplete", true)
                                } else if (offset + text.length <= oldText.length) {
                                    val existingText = oldText.substring(offset, offset + text.length)
                                    if (existingText != text) result.put("incomplete", true)
                                } else {
                                    // Example: old "hello", offset 3, text "lo!" gives overlap 2;
                                    // "lo" matches, so the frame becomes "hel" + "lo!" = "hello!".
                                    // With offset 5 and text "x", overlap is 0 and the text simply
                                    // appends.
                                    val overlap = oldText.length - offset
                                    if (overlap > text.length ||
                                        oldText.substring(offset) != text.substring(0, overlap)
                                    ) {
                                        result.put("incomplete", true)
                                    } else {
                                        targetFrame?.put("text", oldText.substring(0, offset) + text)
                                    }
                                }
                            }
                            "frame.upsert" -> op.optJSONObject("frame")?.let { frame ->
                                applyFrame(items, frame, op.optString("turnId"), op.optString("stepId"))
                            }
                            "attachment.upsert" -> op.optJSONObject("attachment")?.let { attachment ->
                                val existing = attachments.indexOfFirst { it.optString("attachmentId") == attachment.optString("attachmentId") }
                                // The incoming attachment is copied before retainMedia so the
                                // stored object is not the op's own object.
                                val retained = retainMedia(JSONObject(attachment.toString()))
                                if (existing >= 0) attachments[existing] = retained else attachments.add(retained)
                            }
                            "marker.upsert" -> op.optJSONObject("item")?.let { markerItem ->
                                val markerId = markerItem.optString("markerId")
                                val existing = items.indexOfFirst { it.optString("markerId") == markerId }
                                val marker = JSONObject(markerItem.toString())
                                if (existing >= 0) {
                                    items[existing] = marker
                                } else {
                                    // A marker without beforeTurn goes at the end; otherwise it
                                    // goes before the first item whose ordinal is at least
                                    // beforeTurn. Items without an ordinal count as -1. Example:
                                    // beforeTurn 4 with ordinals [2, 3, 5] inserts at index 2.
                                    val position = if (!op.has("beforeTurn")) -1 else
                                        items.indexOfFirst { it.optInt("ordinal", -1) >= op.optInt("beforeTurn") }
                                    // When no item qualifies, the marker is appended.
                                    if (position >= 0) items.add(position, marker) else items.add(marker)
                                }
                            }
                            else -> Unit
                        }
                    }
                }
            }
        }
        return result
            .put("items", JSONArray(items))
            .put("attachments", JSONArray(attachments))
            .put("managedNativePaper", true)
    }

    /**
     * A missing turn is created with its ordinal parsed from turnId ("t3" gives 3, anything
     * unparsable gives 0) and is appended at the end of items, not sorted into place.
     */
    private fun turnFor(items: MutableList<JSONObject>, turnId: String): JSONObject =
        items.firstOrNull { it.optString("turnId") == turnId }
            ?: JSONObject().put("kind", "turn").put("turnId", turnId)
                .put("ordinal", turnId.drop(1).toIntOrNull() ?: 0)
                .put("steps", JSONArray())
                .also(items::add)

    /**
     * Finds or creates the step under the turn, creating both the turn and a steps array if
     * needed, and returns the object that is stored there so callers can edit it in place.
     */
    private fun stepFor(items: MutableList<JSONObject>, turnId: String, stepId: String): JSONObject {
        val turn = turnFor(items, turnId)
        val steps = turn.optJSONArray("steps") ?: JSONArray().also { turn.put("steps", it) }
        return objects(steps).firstOrNull { it.optString("stepId") == stepId }
            ?: JSONObject().put("kind", "step").put("stepId", stepId).put("frames", JSONArray()).also(steps::put)
    }

    /**
     * Upserts a frame by frameId inside its step, replacing at the same index to keep frame order,
     * or appending when the frameId is new.
     */
    private fun applyFrame(items: MutableList<JSONObject>, frameData: JSONObject, turnId: String, stepId: String) {
        val step = stepFor(items, turnId, stepId)
        val frames = step.optJSONArray("frames") ?: JSONArray().also { step.put("frames", it) }
        val existing = objects(frames).indexOfFirst { it.optString("frameId") == frameData.optString("frameId") }
        // The frame is stored as a copy, so later edits such as appends never touch the op's own
        // object.
        val replacement = JSONObject(frameData.toString())
        if (existing >= 0) frames.put(existing, replacement) else frames.put(replacement)
    }
}
