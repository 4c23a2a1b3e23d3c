/*
 * Holds assistant messages, tool calls and tool results that arrive before they are committed,
 * keyed by item id along with their turn id and item index. The upsert methods always record a
 * position but skip storing a block whose id is already committed. merge records the committed ids
 * and drops their pending copies. It stamps committed blocks with any known position and streaming
 * flag, then hands both lists to mergeCodexSubagentTimeline.
 */
package com.belmevo.app.ui.codex

import org.json.JSONObject

/** Tracks streamed Codex messages and tool items tagged with turn positions and merges them with committed blocks. */
class CodexTaggedMessages {
    /**
     * Insertion order keeps pending blocks in arrival order, and re-upserting an id keeps its
     * place.
     */
    private val messages = linkedMapOf<String, CodexBlock>()
    /**
     * Grows with every merge and is emptied only by clear.
     */
    private val committedIds = mutableSetOf<String>()
    private val positions = mutableMapOf<String, Pair<String, Int>>()
    private val streamingById = mutableMapOf<String, Boolean>()

    fun upsert(itemId: String, turnId: String, index: Int, text: String, streaming: Boolean = false) {
        // Recorded even for committed ids so merge can restamp the committed copy.
        positions[itemId] = turnId to index
        streamingById[itemId] = streaming
        if (itemId in committedIds) return
        messages[itemId] = CodexBlock("message-$itemId", CodexBlockKind.Assistant, text,
            messageId = itemId, turnId = turnId, itemIndex = index,
            isStreaming = streaming)
    }

    fun upsertTool(id: String, name: String, inputJson: String) {
        // The input must parse as JSON and carry projectionVersion 2, a non-blank turnId and
        // itemIndex of at least 0, read from "__codex" or else the top level. Anything else is
        // ignored.
        val root = runCatching { JSONObject(inputJson) }.getOrNull() ?: return
        val provenance = root.optJSONObject("__codex") ?: root
        if (provenance.optInt("projectionVersion") != 2) return
        val turnId = provenance.optString("turnId").takeIf(String::isNotBlank) ?: return
        val index = provenance.optInt("itemIndex", -1).takeIf { it >= 0 } ?: return
        positions[id] = turnId to index
        if (id in committedIds) return
        messages[id] = CodexBlock("source-$id", CodexBlockKind.ToolUse, inputJson, name,
            inputJson = inputJson, messageId = id, turnId = turnId,
            itemIndex = index,
            isRunning = provenance.optString("status") in setOf("inProgress", "running"))
    }

    fun upsertToolResult(id: String, text: String, isError: Boolean) {
        // A result whose tool has no recorded position is ignored.
        val position = positions[id] ?: return
        val resultId = "tool-result-$id"
        positions[resultId] = position
        messages[id]?.let {
            // A result arriving means the matching tool block is no longer shown as running.
            messages[id] = it.copy(isRunning = false)
        }
        if (resultId in committedIds) return
        messages[resultId] = CodexBlock("source-$resultId", CodexBlockKind.ToolResult,
            text,
            isError = isError, messageId = resultId, turnId = position.first,
            itemIndex = position.second)
    }

    fun merge(
        committed: List<CodexBlock>,
        activities: List<CodexSubagentActivity>,
        currentTurnId: String?,
        clippedStart: Boolean = false,
        metadataPending: Boolean = false,
    ): List<CodexBlock> {
        committedIds += committed.mapNotNull(CodexBlock::messageId)
        messages.keys.removeAll(committedIds)
        val stableCommitted = committed.map { committedBlock ->
            val place = positions[committedBlock.messageId]
            // An id without a recorded streaming flag gets isStreaming false.
            if (place == null) committedBlock else committedBlock.copy(
                isStreaming = streamingById[committedBlock.messageId] == true,
                turnId = place.first,
                itemIndex = place.second,
            )
        }
        // While metadata is pending, the timeline gets no pending blocks and no current turn id.
        val streamingBlocks = if (metadataPending) emptyList() else messages.values.filter {
            it.messageId !in committedIds
        }
        return mergeCodexSubagentTimeline(
            stableCommitted, streamingBlocks, activities,
            currentTurnId.takeUnless { metadataPending }, clippedStart)
    }

    fun clear() { messages.clear(); committedIds.clear(); positions.clear(); streamingById.clear() }
}
