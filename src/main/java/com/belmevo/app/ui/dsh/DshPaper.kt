package com.belmevo.app.ui.dsh

import org.json.JSONObject

/**
 * Builds display rows from transcript events and local submissions.
 */
internal object DshPaper {
    /**
     * Transcript rows come first in event order, then rows for local submissions. With tiling on,
     * long rows are split into tiles at the end.
     */
    fun rows(
        events: List<JSONObject>,
        tiled: Boolean = true,
        submissions: List<JSONObject> = emptyList(),
        receipts: Map<String, String> = emptyMap()
    ): List<DshPaperRow> {
        val rows = mutableListOf<DshPaperRow>()
        // Maps a tool key to the index of its row in rows. This is valid because rows are only
        // appended or replaced in place until tiling.
        val toolRows = mutableMapOf<String, Int>()
        // Events without a messageId cannot be reconciled and are kept as they are.
        val idLess = mutableListOf<JSONObject>()
        // Events with a messageId: the last one for each id wins, keeping the
        // position of the first.
        val byMessageId = mutableMapOf<String, JSONObject>()
        // optLong gives 0 for a missing seq, so all seq-less events collapse into the first one.
        // For duplicate seq, the first event is kept.
        val unique = events.distinctBy { it.optLong("seq") }
            .sortedBy { it.optLong("seq") }
        unique.forEach { event ->
            val messageId = updateOf(event)
                ?.opt("messageId")
                ?.let { it as? String }
                ?.takeIf { it.isNotBlank() }
            if (messageId == null) {
                idLess += event
            } else {
                byMessageId[messageId] = event
            }
        }
        // A reconciled update marked `removed` drops its entry. Events are
        // ordered by nativeOrder when present, otherwise by seq; seq breaks ties.
        val ordered = (idLess + byMessageId.values.filter { updateOf(it)?.optBoolean("removed") != true })
            .sortedWith(
                compareBy<JSONObject>(
                    { updateOf(it)?.opt("nativeOrder")?.let { n -> (n as? Number)?.toDouble() } ?: it.optLong("seq").toDouble() },
                    { it.optLong("seq") },
                )
            )
        // Set while the previous update was a text chunk without a messageId,
        // which a following chunk of the same kind may continue.
        var continuesText = false
        // Skips at the kind, payload, update and content checks and for ignored update types leave
        // continuesText as it was. A text run can therefore continue across such events.
        ordered.forEach { event ->
            if (event.optString("kind") != "native") return@forEach
            val notification = event.optJSONObject("payload") ?: return@forEach
            if (notification.optString("kind") != "update") {
                continuesText = false
                return@forEach
            }
            val update = notification.optJSONObject("notification")?.optJSONObject("update") ?: return@forEach
            val sessionUpdate = update.optString("sessionUpdate")
            val messageId = update.opt("messageId")
                .let { it as? String }
                ?.takeIf { it.isNotBlank() }
            // This uses the same id format as a local submission block, so the transcript row
            // takes the id of the local row it supersedes.
            val rowId = if (
                sessionUpdate == "user_message_chunk" &&
                update.optString("operationId").isNotBlank() &&
                update.has("operationBlockIndex")
            ) {
                "local:${update.optString("operationId")}:${update.optInt("operationBlockIndex")}"
            } else {
                // Without a messageId, the seq makes the id, e.g. "42".
                messageId ?: event.optLong("seq").toString()
            }
            when (sessionUpdate) {
                "user_message_chunk", "agent_message_chunk", "agent_thought_chunk" -> {
                    val block = update.optJSONObject("content") ?: return@forEach
                    // A text block without a messageId continues the previous
                    // row of the same role if that row has no image.
                    val previous = rows.lastOrNull()
                    if (
                        messageId == null &&
                        continuesText &&
                        block.optString("type") == "text" &&
                        previous?.role == sessionUpdate &&
                        previous.image == null
                    ) {
                        // previous is non-null here because its role matched. The merged row keeps
                        // the first chunk's id and sentAt.
                        rows[rows.lastIndex] = previous.copy(
                            text = previous.text + rowContent(block)
                        )
                    } else {
                        rows += DshPaperRow(
                            id = rowId,
                            role = sessionUpdate,
                            text = rowContent(block),
                            image = (block.opt("data") as? String)
                                .takeIf { block.optString("type") == "image" },
                            mimeType = block.opt("mimeType") as? String,
                            sentAt = (update.opt("sentAt") as? Number)?.toLong()
                                ?.takeIf { it > 0L },
                            targetDelivered = sessionUpdate == "user_message_chunk"
                        )
                    }
                    // Returning here skips the reset at the end, so the next id-less text chunk
                    // can join this row.
                    if (messageId == null && block.optString("type") == "text") {
                        continuesText = true
                        return@forEach
                    }
                }
                "tool_call", "tool_call_update" -> {
                    // Tool rows are keyed by messageId, else by toolCallId. An
                    // update appends to the existing row unless `replace` is set.
                    val key = messageId
                        ?: update.optString("toolCallId").takeIf { it.isNotBlank() }
                        ?: run {
                            continuesText = false
                            return@forEach
                        }
                    val existing = toolRows[key]
                    val prior = existing?.let { rows[it].text } ?: ""
                    val merged = buildString {
                        // With no new title, the title is recovered from the prior text. For "Read
                        // · pending\n{..}" that gives "Read".
                        append(update.optString("title").ifBlank { prior.substringBefore('\n').substringBefore(" · ") })
                        update.optString("status").takeIf { it.isNotBlank() }?.let { append(" · ").append(it) }
                        update.opt("rawInput")?.let { append('\n').append(it) }
                        (update.optJSONArray("content")).also { current ->
                            current?.objects()?.forEach { block ->
                                append('\n')
                                // A block with a nested content object shows that object.
                                // Otherwise the block itself is shown.
                                append(block.optJSONObject("content")?.let(::rowContent) ?: rowContent(block))
                            }
                        }
                        update.opt("rawOutput")?.let { append('\n').append(it) }
                    }
                    if (existing == null) {
                        toolRows[key] = rows.size
                        rows += DshPaperRow(messageId ?: "tool:$key", "tool", merged)
                    } else {
                        // Without replace, the whole merged text, title line included, is appended
                        // below the prior text.
                        rows[existing] = rows[existing].copy(
                            text = if (update.optBoolean("replace")) merged else "$prior\n$merged"
                        )
                    }
                }
                "config_option_update", "available_commands_update", "current_mode_update",
                "usage_update", "session_info_update" -> return@forEach
                else -> rows += DshPaperRow(
                    id = rowId,
                    role = "activity",
                    text = update.toString(2)
                )
            }
            continuesText = false
        }
        // A local submission is shown only until the transcript holds a user
        // chunk with the same operation id.
        val remoteUserOperations = ordered.mapNotNull { event ->
            val update = updateOf(event)
            // Built from ordered, so a user chunk in a removed entry does not hide its local
            // submission.
            if (update?.optString("sessionUpdate") != "user_message_chunk") null
            else update.optString("operationId").takeIf { it.isNotBlank() }
        }.toSet()
        // Scans all events, including those dropped as duplicate seq or removed.
        val handedOffOperations = events.mapNotNull { event ->
            val payload = event.optJSONObject("payload")
            if (event.optString("kind") == "native" &&
                payload?.optString("kind") == "delivery" &&
                payload.optString("state") == "handedOff"
            ) payload.optString("operationId") else null
        }.toSet()
        submissions.filter {
            it.optString("operationId") !in remoteUserOperations
        }.forEach { submission ->
            val operation = submission.optString("operationId")
            submission.optJSONArray("blocks")?.objects()?.forEachIndexed { index, block ->
                rows += DshPaperRow(
                    // Operation id plus block index identifies a local block.
                    id = "local:$operation:$index",
                    role = "user",
                    text = rowContent(block),
                    image = (block.opt("data") as? String)
                        .takeIf { block.optString("type") == "image" },
                    mimeType = block.opt("mimeType") as? String,
                    detail = receipts[operation] ?: "unconfirmed",
                    sentAt = (submission.opt("sentAt") as? Number)?.toLong(),
                    targetDelivered = operation in handedOffOperations ||
                        (receipts[operation] ?: "") in setOf("handedOff", "completed")
                )
            }
        }
        // Example: a 13,000-character row becomes tiles of 6,000, 6,000 and 1,000 with ids "x",
        // "x:1" and "x:2". (13000 - 1) / 6000 = 2 marks the last tile. Only the first tile keeps
        // the image.
        return rows.flatMap { row ->
            if (!tiled || row.text.length <= 6_000) return@flatMap listOf(row)
            row.text.chunked(6_000).mapIndexed { index, chunk ->
                row.copy(
                    id = if (index == 0) row.id else "${row.id}:$index",
                    text = chunk,
                    image = if (index == 0) row.image else null,
                    // Only the last tile keeps sentAt and the delivery mark.
                    sentAt = if (index == (row.text.length - 1) / 6_000) row.sentAt else null,
                    targetDelivered = row.targetDelivered &&
                        index == (row.text.length - 1) / 6_000
                )
            }
        }
    }

    /** Display text of a content block: empty for images, the name for files. */
    private fun rowContent(block: JSONObject): String = when (block.optString("type")) {
        "image" -> ""
        "text" -> block.optString("text")
        "file" -> block.optString("name")
            .ifBlank { block.optJSONObject("attachment")?.optString("name").orEmpty() }
        else -> block.toString(2)
    }

    /** The nested payload -> notification -> update object of an event, or
     *  null when any layer is missing. */
    private fun updateOf(event: JSONObject): JSONObject? =
        event.optJSONObject("payload")
            ?.optJSONObject("notification")
            ?.optJSONObject("update")
}
