/*
 * Turns a conversation's history messages and its native event stream into a flat, ordered list of
 * display rows. rows first builds an alias table from every identity key in history and event
 * payloads, so one message seen under different ids lands on a single canonical key. It then
 * replays history and then events in seq order. This fills an insertion-ordered map of message
 * objects plus side maps for tool cards, tool result blocks and streaming keys. Last, it expands
 * each map entry into one or more rows. awaitingApproval is a separate pass over finished rows.
 */
package com.belmevo.app.ui.pi

import org.json.JSONArray
import org.json.JSONObject

internal object PiPaper {
    // Every identity a message carries, with a bare `id` reported as `messageId`.
    // The same message seen in history and in live events is merged through these keys.
    private fun identityKeys(message: JSONObject): List<String> =
        listOf("operationId", "entryId", "bridgeMessageId", "messageId", "id")
            .mapNotNull { field ->
                message.optString(field).takeIf(String::isNotBlank)?.let { value ->
                    val key = if (field == "id") "messageId" else field
                    "$key:$value"
                }
            }

    /**
     * Picks the first identity in priority order operationId, entryId, bridgeMessageId, messageId,
     * id. For example, a message with both entryId E and id M yields "entryId:E". It returns null
     * when every field is blank.
     */
    fun messageKey(message: JSONObject): String? = identityKeys(message).firstOrNull()

    /**
     * Unknown block types are rendered as the whole block in indented JSON, so unrecognised
     * content still shows.
     */
    private fun blockText(block: JSONObject): String = when (block.optString("type")) {
        "text" -> block.optString("text")
        "thinking" -> block.optString("thinking")
        "image" -> copy("图片", "Image")
        else -> block.toString(2)
    }

    /**
     * Only streaming tool rows change: the " · status" suffix is dropped and streaming is cleared,
     * so "bash · Running" becomes "bash". A title with no separator stays whole.
     */
    fun awaitingApproval(rows: List<PiPaperRow>): List<PiPaperRow> = rows.map {
        if (it.role == "tool" && it.isStreaming) {
            it.copy(title = it.title.substringBefore(" · "), isStreaming = false)
        } else it
    }

    fun rows(messages: List<JSONObject>, events: List<JSONObject>): List<PiPaperRow> {
        val aliases = mutableMapOf<String, String>()
        // Follows the alias chain until a key maps to nothing or to itself. For example, a→b and
        // b→c resolve a to c. The seen set ends the walk if the chain loops.
        fun resolve(start: String): String {
            var key = start
            val seen = mutableSetOf<String>()
            while (aliases[key] != null && aliases[key] != key && seen.add(key)) key = aliases.getValue(key)
            return key
        }
        val liveMessages = events.mapNotNull { event ->
            val native = event.optJSONObject("payload") ?: return@mapNotNull null
            // A message_identity payload carries the ids itself; other payloads contribute their
            // nested message.
            val unwrapped = if (native.optString("type") == "message_identity") native else native.optJSONObject("message")
            unwrapped
        }
        (messages + liveMessages).forEach { message ->
            val keys = identityKeys(message)
            val first = keys.firstOrNull() ?: return@forEach
            // Every other key's current root is pointed at the first key's root, which merges
            // groups. For example, entryId:E plus messageId:M maps messageId:M to entryId:E, so a
            // later live message carrying only M resolves to E.
            val canonical = resolve(first)
            keys.drop(1).forEach { aliases[resolve(it)] = canonical }
        }
        // ordered keeps first-insertion order, and reassigning an existing key keeps its place.
        // The other maps hold streaming keys, tool cards, and tool result blocks, all keyed the
        // same way.
        val ordered = linkedMapOf<String, JSONObject>()
        val streaming = mutableSetOf<String>()
        val structured = mutableMapOf<String, PiPaperRow>()
        val content = mutableMapOf<String, List<JSONObject>>()
        // A null argument means "leave unchanged". This lets a toolCall block, execution events
        // and a toolResult each patch only what they know onto one "tool:<id>" card.
        fun addTool(
            id: String,
            title: String?,
            arguments: Any?,
            result: List<JSONObject>?,
            status: String?,
            running: Boolean?,
        ) {
            val row = "tool:$id"
            // The placeholder fixes the card's position at its first sighting; its content comes
            // from structured.
            ordered.putIfAbsent(row, JSONObject().put("role", "toolResult"))
            var card = structured[row] ?: PiPaperRow(row, "tool", "")
            if (!title.isNullOrBlank()) card = card.copy(title = title)
            if (arguments != null && arguments != JSONObject.NULL) {
                val detail = when (arguments) {
                    is JSONObject -> arguments.toString(2)
                    is JSONArray -> arguments.toString(2)
                    else -> arguments.toString()
                }
                card = card.copy(detail = detail)
            }
            if (result != null) {
                content[row] = result
                // Text is cleared because the result blocks in content are rendered instead.
                card = card.copy(text = "")
            }
            if (status != null) {
                // For example, card "bash · Running" with a null title and status Completed
                // becomes "bash · Completed". The fallback is "Tool".
                val base = title ?: card.title.substringBefore(" · ").ifBlank { "Tool" }
                card = card.copy(title = "$base · $status")
            }
            // A null running keeps the card's previous streaming flag.
            structured[row] = running?.let { card.copy(isStreaming = it) } ?: card
        }
        // prefix is the fallback key for a message with no identity; active marks it as streaming.
        fun accept(message: JSONObject, prefix: String, active: Boolean = false) {
            if (message.optString("role") == "system") return
            // A toolResult with a call id becomes a finished tool card. Without a call id it falls
            // through as an ordinary message.
            if (message.optString("role") == "toolResult") {
                val callId = message.optString("toolCallId")
                if (callId.isNotBlank()) {
                    addTool(
                        callId,
                        message.optString("toolName", "Tool"),
                        null,
                        message.optJSONArray("content")?.objects(),
                        if (message.optBoolean("isError")) copy("失败", "Failed") else copy("完成", "Completed"),
                        false,
                    ); return
                }
            }
            val originalKey = messageKey(message) ?: prefix
            val key = resolve(originalKey)
            // A local-operation message is dropped when a non-local entry already holds the key,
            // so it never replaces one.
            if (
                message.optBoolean("localOperation") &&
                ordered[key]?.optBoolean("localOperation") == false
            ) return
            ordered[key] =
                if (messageKey(message) == null) {
                    // Identity-less messages are copied before the explanatory detail is added, so
                    // the caller's object is left untouched.
                    JSONObject(message.toString()).put(
                        "detail",
                        copy(
                            "旧版 Pi 未提供消息 ID；历史与实时记录分别保留",
                            "Legacy Pi provides no message ID; history and live records are kept separately",
                        ),
                    )
                } else message
            if (active) streaming += key else streaming -= key
            // Tool call blocks register their card here, so the card is placed right after its
            // message.
            message.optJSONArray("content")?.objects()?.forEach { block ->
                if (block.optString("type") == "toolCall" && block.optString("id").isNotBlank()) {
                    addTool(
                        block.getString("id"),
                        block.optString("name", "Tool"),
                        block.opt("arguments"),
                        null,
                        null,
                        null,
                    )
                }
            }
        }
        // History without ids is keyed by position, e.g. "context:3".
        messages.forEachIndexed { index, message ->
            accept(message, "context:$index")
        }
        var activeCompaction: String? = null
        var activeLiveMessage: String? = null
        // Events are replayed in seq order, with a missing seq read as 0; only native events are
        // used.
        events.sortedBy { it.optLong("seq") }.forEach { event ->
            if (event.optString("kind") != "native") return@forEach
            val native = event.optJSONObject("payload") ?: return@forEach
            val kind = native.optString("type")
            // A start opens key "compaction:<seq>" and the matching end overwrites that entry in
            // place. An end with no open start gets its own key.
            if (kind in setOf("auto_compaction_start", "compaction_start", "auto_compaction_end", "compaction_end")) {
                if (kind.endsWith("_start")) {
                    activeCompaction = "compaction:${event.optLong("seq")}"
                } else if (activeCompaction == null) activeCompaction = "compaction:${event.optLong("seq")}"
                // An end counts as failed when it has an errorMessage or aborted is true.
                val failed = native.has("errorMessage") || native.optBoolean("aborted")
                ordered[activeCompaction] = JSONObject()
                    .put("role", "status")
                    .put(
                        "content",
                        if (kind.endsWith("_start")) {
                            copy("正在压缩上下文", "Compacting context")
                        } else if (failed) {
                            copy("上下文压缩未完成", "Context compaction did not complete")
                        } else {
                            copy(
                                "上下文压缩完成；完整原生历史仍可查看",
                                "Context compacted; full native history remains available",
                            )
                        },
                    )
                if (!kind.endsWith("_start")) activeCompaction = null
            }
            if (kind.startsWith("tool_execution_")) {
                val id = native.optString("toolCallId")
                if (id.isNotBlank()) {
                    // A final result is preferred over a partial one. Non-end events mark the card
                    // Running and streaming.
                    val result = native.optJSONObject("result")
                        ?: native.optJSONObject("partialResult")
                    val end = kind == "tool_execution_end"
                    addTool(
                        native.getString("toolCallId"),
                        native.optString("toolName").takeIf(String::isNotBlank),
                        native.opt("args"),
                        result?.optJSONArray("content")?.objects(),
                        if (end) {
                            if (native.optBoolean("isError")) copy("失败", "Failed") else copy("完成", "Completed")
                        } else copy("执行中", "Running"),
                        !end,
                    )
                }
            }
            val live = native.optJSONObject("message")
                ?: native.optJSONObject("assistantMessageEvent")?.optJSONObject("partial")
            if (live != null) {
                val prefix = "live:${event.optLong("seq")}"
                // Live events without a message identity: a start/update/end sequence is kept
                // under one key, and a new `message_start` begins the next sequence.
                if (messageKey(live) == null && kind in setOf("message_start", "message_update", "message_end")) {
                    // For example, start at seq 5, update at 6 and end at 7 all use "live:5". A
                    // stray update with no open sequence starts one at its own seq.
                    if (kind == "message_start" || activeLiveMessage == null) activeLiveMessage = prefix
                    val key = activeLiveMessage ?: prefix
                    accept(live, key, kind != "message_end")
                    if (kind == "message_end") activeLiveMessage = null
                } else {
                    // Identified messages resolve by their own key; only start and update leave
                    // them streaming.
                    accept(live, prefix, kind == "message_update" || kind == "message_start")
                }
            }
            if (kind == "unsupported_event") {
                // The full payload is kept as detail so unknown activity can still be inspected.
                ordered["activity:${event.optLong("seq")}"] = JSONObject()
                    .put("role", "activity")
                    .put("content", copy("Pi 活动", "Pi activity"))
                    .put("detail", native.toString(2))
            }
        }
        return ordered.flatMap { (key, message) ->
            structured[key]?.let { row ->
                val blocks = content[key].orEmpty()
                // A card without result blocks is one row. Otherwise each block becomes a row, and
                // only the first keeps the card's id and arguments detail. An image block with no
                // data shows placeholder text, and its mime type defaults to image/png.
                if (blocks.isEmpty()) listOf(row) else blocks.mapIndexed { position, block ->
                    val isImage = block.optString("type") == "image"
                    val image = block.optString("data").takeIf { isImage && it.isNotBlank() }
                    row.copy(
                        id = if (position == 0) key else "$key:block:$position",
                        text = if (isImage) if (image == null) copy("图片暂不可用", "Image unavailable") else "" else blockText(block),
                        detail = if (position == 0) row.detail else "",
                        imageBase64 = image,
                        imageMimeType = block.optString("mimeType", "image/png"),
                    )
                }
            } ?: run {
            // Ordinary messages: a missing role is treated as activity.
            val role = message.optString("role", "activity")
            val userPrompt = role == "user" && !message.optBoolean("localOperation")
            // sentAt is set only for user messages with a positive numeric timestamp.
            val createdAt = (message.opt("timestamp") as? Number)?.toLong()?.takeIf { role == "user" && it > 0 }
            buildList {
                (message.opt("content") as? String)?.let {
                    add(PiPaperRow("$key:text", role, it, detail = message.optString("detail"), isStreaming = key in streaming, sentAt = createdAt, targetDelivered = userPrompt))
                }
                // Tool call blocks are skipped because their cards are rows of their own. The
                // original index still forms the id, so ids stay stable with gaps.
                message.optJSONArray("content")?.objects()?.forEachIndexed { index, block ->
                    if (block.optString("type") == "toolCall" && block.optString("id").isNotBlank()) return@forEachIndexed
                    val itemRole = when (block.optString("type")) {
                        "thinking" -> "thought"
                        "text", "image" -> role
                        else -> "activity"
                    }
                    val isImage = block.optString("type") == "image"
                    val image = block.optString("data").takeIf { isImage && it.isNotBlank() }
                    add(
                        PiPaperRow(
                            id = "$key:block:$index",
                            role = itemRole,
                            text = if (isImage) if (image == null) copy("图片暂不可用", "Image unavailable") else "" else blockText(block),
                            detail = if (index == 0) message.optString("detail") else "",
                            imageBase64 = image,
                            imageMimeType = block.optString("mimeType", "image/png"),
                            isStreaming = key in streaming,
                            sentAt = createdAt,
                            targetDelivered = userPrompt,
                        ),
                    )
                }
                // An errorMessage adds a status row after the message's content rows.
                if (message.has("errorMessage")) {
                    add(
                        PiPaperRow(
                            "$key:error",
                            "status",
                            copy(
                                "模型请求失败，请在电脑上检查配置。",
                                "Model request failed. Check configuration on the computer.",
                            ),
                        ),
                    )
                }
            }
            }
        }
    }

}
