/*
 * Turns a session's event log, plus local inputs not yet echoed back, into an ordered list of
 * display rows. rows first scans all events to collect the ids that count as delivered and the ids
 * already echoed as owned input. It then merges events and pending local inputs by sequence number
 * and walks them once. Content chunks are merged by source key or joined onto the previous text
 * row, tool call updates fold into one row per call, and rejected deliveries and unrecognised
 * updates get their own rows.
 */
package com.belmevo.app.ui.kimi

import com.belmevo.app.ui.chat.outgoingMessageTime
import org.json.JSONObject

object KimiPaper {
    /**
     * A positive number is used directly. Zero, a negative number or a non-number falls through to
     * the string path, so a numeric 0 becomes outgoingMessageTime(null).
     */
    fun messageTime(value: Any?): Long? {
        (value as? Number)?.toLong()?.takeIf { it > 0 }?.let { return it }
        return outgoingMessageTime(value as? String)
    }

    fun rows(
        events: List<JSONObject>,
        localInputs: List<JSONObject> = emptyList(),
        receipts: Map<String, String> = emptyMap(),
    ): List<KimiPaperRow> {
        // order is the event's seq or the local input's afterSeq. event is 0 for log events and 1
        // for local inputs, so at equal order the log event sorts first.
        data class Entry(val order: Long, val event: Int, val object_: JSONObject)
        val rows = mutableListOf<KimiPaperRow>()
        // Maps each source key to its row index, so later chunks with that key extend the same row
        // wherever they arrive.
        val contentRows = mutableMapOf<String, Int>()
        val toolRows = mutableMapOf<String, Int>()
        // Accumulated fields of each tool call, under the same key as toolRows.
        val tools = mutableMapOf<String, JSONObject>()
        // A repeated seq is skipped, so duplicate events render once.
        val seen = mutableSetOf<Long>()
        // Whether the last row is an unkeyed text chunk that following chunks may extend.
        var contiguous = false
        val acceptedReceipts = setOf("completed", "accepted_completion_unavailable", "accepted")
        // Delivery ids are gathered from the whole log before any row is built, so an event late
        // in the log can mark an earlier row as delivered.
        val accepted = receipts.filterValues { it in acceptedReceipts }.keys.toMutableSet()
        events.forEach { event ->
            val payload = event.optJSONObject("payload") ?: return@forEach
            if (event.optString("kind") != "native") return@forEach
            if (payload.optString("kind") == "delivery" &&
                payload.optString("state") in setOf("handedOff", "completed")
            ) accepted += payload.optString("operationId")
            val update = payload.optJSONObject("notification")?.optJSONObject("update")
            if (update?.optString("sourceKind") == "owned_turn_echo") {
                accepted += update.optString("sourceMessageId")
            }
        }
        // Operation ids the native side echoed as owned input. Local inputs with these ids are
        // dropped, and so are owned_turn_echo updates for them.
        val echoed = events.mapNotNull {
            val notification = it.optJSONObject("payload")
                ?.optJSONObject("notification") ?: return@mapNotNull null
            notification.optJSONObject("update")
        }.filter {
            it.optString("sourceKind") == "owned_input"
        }.map { it.optString("sourceMessageId") }.toSet()
        (events.map { Entry(it.optLong("seq"), 0, it) } +
            localInputs.filterNot { it.optString("operationId") in echoed }
                .map { Entry(it.optLong("afterSeq"), 1, it) })
            .sortedWith(compareBy<Entry> { it.order }.thenBy { it.event })
            .forEach { entry ->
                val event = entry.object_
                // Local input gives one row per block, with ids in the form
                // input:<operationId>:<index>. For example, op1 with two blocks gives input:op1:0
                // and input:op1:1, the same form owned echoes use.
                if (entry.event == 1) {
                    // A local input ends any text run, so the next agent chunk starts a new row.
                    contiguous = false
                    val blocks = event.optJSONArray("blocks")?.objects() ?: return@forEach
                    blocks.forEachIndexed { index, block ->
                        rows += KimiPaperRow(
                            "input:${event.optString("operationId")}:$index",
                            "user_message_chunk",
                            rowContent(block),
                            block.optString("data").takeIf { block.optString("type") == "image" },
                            detail = copy("本机提交记录", "Local submission record"),
                            sentAt = messageTime(event.opt("sentAt")),
                            targetDelivered = accepted.contains(event.optString("operationId")),
                        )
                    }
                    return@forEach
                }
                val seq = event.optLong("seq")
                // Local inputs return before this point, so they never take a seq.
                if (!seen.add(seq)) return@forEach
                // Non-native events add no row but still end a text run.
                if (event.optString("kind") != "native") {
                    contiguous = false
                    return@forEach
                }
                val payload = event.optJSONObject("payload") ?: return@forEach
                // Of the non-update payloads, only rejected deliveries become rows, shown as a
                // status message.
                if (payload.optString("kind") != "update") {
                    if (payload.optString("kind") == "delivery" &&
                        payload.optString("state") == "rejected"
                    ) {
                        rows += KimiPaperRow(
                            "failure:$seq",
                            "status",
                            KimiIssueCopy.message(payload.optString("error")),
                        )
                    }
                    contiguous = false
                    return@forEach
                }
                val update = payload.optJSONObject("notification")
                    ?.optJSONObject("update") ?: return@forEach
                val kind = update.optString("sessionUpdate")
                val sourceKind = update.optString("sourceKind")
                // Skips the turn echo of input already shown through its owned_input echo, so the
                // message does not appear twice.
                if (sourceKind == "owned_turn_echo" &&
                    update.optString("sourceMessageId") in echoed
                ) return@forEach
                if (kind in setOf("agent_message_chunk", "user_message_chunk", "agent_thought_chunk")) {
                    val content = update.optJSONObject("content") ?: return@forEach
                    val image = content.optString("data")
                        .takeIf { content.optString("type") == "image" }
                    val text = rowContent(content)
                    val sourceID = update.optString("sourceMessageId").takeIf(String::isNotEmpty)
                    val sourcePart = update.optString("sourcePartId").takeIf(String::isNotEmpty)
                    // Chunks with both a message id and a part id share a key. They merge into one
                    // row even when other events arrive between them.
                    val chunkKey = if (sourceID != null && sourcePart != null) {
                        "source:$sourceID:$sourcePart"
                    } else null
                    val owned = sourceKind == "owned_input"
                    // A non-owned user chunk wrapped in system-reminder tags is relabelled
                    // native_context. Trailing whitespace is trimmed before the end check, but
                    // leading whitespace is not, so " <system-reminder>" stays a user chunk.
                    val visibleKind = when {
                        !owned && kind == "user_message_chunk" &&
                            text.startsWith("<system-reminder>") &&
                            text.trimEnd().endsWith("</system-reminder>") -> "native_context"
                        else -> kind
                    }
                    // Owned input takes its id and block index, otherwise the source key is used,
                    // otherwise the seq as text.
                    val rowID = if (owned) {
                        "input:$sourceID:${update.optInt("inputBlockIndex")}"
                    } else chunkKey ?: seq.toString()
                    val mergeIndex = chunkKey?.let { contentRows[it] }
                    if (mergeIndex != null) {
                        // Only text extends a keyed row. A later image or resource with the same
                        // key is dropped.
                        if (content.optString("type") == "text") {
                            rows[mergeIndex] = rows[mergeIndex].copy(
                                text = rows[mergeIndex].text + text,
                            )
                        }
                    } else if (
                        chunkKey == null &&
                        kind != "user_message_chunk" &&
                        contiguous &&
                        content.optString("type") == "text" &&
                        rows.lastOrNull()?.let { it.role == visibleKind && it.image == null } == true
                    ) {
                        // An unkeyed text chunk right after a text row of the same role with no
                        // image is appended to that row, so streamed agent text forms one row.
                        // User chunks never merge this way.
                        rows[rows.lastIndex] = rows.last().copy(text = rows.last().text + text)
                    } else {
                        chunkKey?.let { contentRows[it] = rows.size }
                        // sentAt and the delivered flag apply only to user chunks. Non-owned user
                        // chunks always count as delivered; owned ones count only once their
                        // source id is in accepted.
                        rows += KimiPaperRow(
                            rowID,
                            visibleKind,
                            text,
                            image,
                            title = if (visibleKind == "native_context") {
                                copy("原生上下文", "Native context")
                            } else "",
                            sentAt = update.opt("sentAt").let(::messageTime)
                                .takeIf { visibleKind == "user_message_chunk" },
                            targetDelivered = visibleKind == "user_message_chunk" &&
                                (!owned || sourceID != null && sourceID in accepted),
                        )
                    }
                    // Only an unkeyed, non-user text chunk lets the next chunk continue its row.
                    contiguous = chunkKey == null &&
                        kind != "user_message_chunk" &&
                        content.optString("type") == "text"
                } else if (kind in setOf("tool_call", "tool_call_update")) {
                    // The message id and tool call id together make the key, so a tool_call and
                    // its updates share one row.
                    val key = "${update.optString("sourceMessageId")}:${update.optString("toolCallId")}"
                    val tool = tools.getOrPut(key) { JSONObject() }
                    // Shallow merge: each incoming key replaces the stored value, so a new content
                    // array replaces the old one instead of adding to it.
                    update.keys().forEach { tool.put(it, update.get(it)) }
                    // Text is rawInput, then each content item on its own line, then rawOutput.
                    // For example, rawInput {"a":1} with one text item "ok" gives {"a":1}, a
                    // newline, then ok.
                    val text = buildString {
                        tool.opt("rawInput")?.let { append(it.toString()) }
                        tool.optJSONArray("content")?.objects()?.forEach {
                            append("\n")
                            val content = it.optJSONObject("content")
                            append(content?.let(KimiPaper::rowContent) ?: it.toString(2))
                        }
                        tool.opt("rawOutput")?.let {
                            append("\n"); append(it.toString())
                        }
                    }
                    val row = KimiPaperRow(
                        id = "tool:$key",
                        role = "tool",
                        text = text,
                        title = tool.optString("title", copy("工具", "Tool")),
                        detail = tool.optString("status"),
                    )
                    // Replacing at the remembered index keeps the tool row where the call first
                    // appeared.
                    toolRows[key]?.let { rows[it] = row } ?: run {
                        toolRows[key] = rows.size
                        rows += row
                    }
                    contiguous = false
                } else if (kind !in setOf(
                        "config_option_update", "available_commands_update",
                        "current_mode_update", "session_info_update", "usage_update",
                    )
                ) {
                    // Any update type outside the ignored list is shown as indented JSON.
                    rows += KimiPaperRow(
                        seq.toString(),
                        "activity",
                        update.toString(2),
                        title = copy("原生活动", "Native activity"),
                    )
                    contiguous = false
                }
            }
        return rows
    }

    /**
     * Unknown block types fall back to indented JSON of the whole block.
     */
    private fun rowContent(content: JSONObject): String = when (content.optString("type")) {
        "text" -> content.optString("text")
        "resource" -> content.optJSONObject("resource")?.let {
            // Resource text is used when present, otherwise the uri. A missing resource object
            // gives an empty string.
            it.optString("text", it.optString("uri"))
        }.orEmpty()
        "image" -> copy("图片", "Image")
        "resource_link" -> content.optString("name") + "\n" + content.optString("uri")
        else -> content.toString(2)
    }
}
