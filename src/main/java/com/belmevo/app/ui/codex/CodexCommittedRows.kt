/*
 * Converts committed transcript entries into CodexBlock rows, folding each run of consecutive
 * exploring tool_use entries into one Exploring block and mapping every other entry to at most one
 * block. The instance method rows keeps a memo keyed by absolute index, so repeated calls over
 * sliding or growing windows reuse earlier conversions. The companion function full does the same
 * conversion without any cache. Both paths share isExploringTool to detect exploring entries and
 * row for per-entry conversion. Row ids and history ranges are expressed in absolute indices:
 * startIndex plus the position within the given list.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.ui.chat.outgoingMessageTime
import com.belmevo.app.util.stripQuanemexSendMarker
import org.json.JSONArray
import org.json.JSONObject

/**
 * 把 committed entries 转成 [CodexBlock] 行，供跨页增量调用。
 *
 *   - 每条 entry 的转换结果按 absoluteIndex memoize；同一 index 上 entry 与 sessionId 都相等时直接复用；
 *   - 连续的探索类 tool_use（listFiles/search/read）合并为一个 `explore-{index}` 块，
 *     各条 `commandActionsJson` 里的 actions 依次拼接；
 *   - 其他 entry 一进一出，一般块的 id 为 `codexCommittedBlockId(absoluteIndex)`。
 */
class CodexCommittedRows {

    // 单 entry 转换缓存：保存 entry 与 sessionId，命中时两者都要相等。
    private class Converted(
        val entry: CCEntry,
        val sessionId: String,
        /** 探索 tool_use 解析出的 commandActions；null = 不是探索 entry。 */
        val actions: JSONArray?,
        /** 单一 entry 转换出的 row；探索 entry 或不该进入 transcript 的 entry 为 null。 */
        val row: CodexBlock?,
    )

    // 以 absoluteIndex 为 key 的转换缓存。
    private val memo = HashMap<Int, Converted>()

    /**
     * 转 [entries] 为 rows。[startIndex] 是 [entries] 首条在绝对坐标里的 index。
     *
     * 返回的 row 列表已按 entries 顺序；探索合并块的 id 取系列首条的 index，range 覆盖整个系列。
     */
    fun rows(entries: List<CCEntry>, startIndex: Int, sessionId: String): List<CodexBlock> {
        /**
         * Rows are appended in entry order; i only moves forward, either by one or past a whole
         * exploring run.
         */
        val out = mutableListOf<CodexBlock>()
        var i = 0
        while (i < entries.size) {
            // A non-null actions array marks an exploring entry, even when it is an empty fallback
            // array.
            val cached = rowsConverted(startIndex, entries, this, sessionId, i)
            if (cached.actions != null) {
                // 探索系列：把连续探索 entry 的 actions 拼进一个合并块。
                val mergedActions = JSONArray()
                var count = 0
                // The cursor starts at i, so the first entry of the run is fetched again (a memo
                // hit) and counted along with the rest.
                var cursor = i
                while (cursor < entries.size) {
                    val peek = rowsConverted(startIndex, entries, this, sessionId, cursor)
                    // The run ends at the first entry with null actions, so a single non-exploring
                    // entry splits two exploring runs into separate blocks.
                    val peekActions = peek.actions ?: break  // 非探索 entry 终止系列
                    val it = peekActions.length()
                    // Actions are appended in entry order, then in array order within each entry.
                    for (j in 0 until it) mergedActions.put(peekActions.get(j))
                    count += 1
                    cursor += 1
                }
                // With startIndex = 100, i = 3 and cursor = 6, the id is explore-103,
                // compactedCount is 3 and historyRange is 103 until 106.
                val blockId = "explore-${startIndex + i}"
                out += CodexBlock(
                    id = blockId,
                    kind = CodexBlockKind.Exploring,
                    compactedCount = count,
                    inputJson = if (mergedActions.length() > 0) mergedActions.toString() else null,
                    historyRange = (startIndex + i) until (startIndex + cursor),
                )
                // Jumping to cursor skips every entry already folded into the merged block.
                i = cursor
                continue
            }
            // An entry whose row is null, such as blank thinking, still advances i but adds no
            // block.
            cached.row?.let { out += it }
            i += 1
        }
        // 缓存超出当前 entries 太多时，只保留 [startIndex, startIndex + entries.size) 内的 key。
        if (memo.size > entries.size + 256) {
            val liveIndices = (startIndex until startIndex + entries.size).toHashSet()
            memo.keys.retainAll(liveIndices)
        }
        return out
    }

    // ── entry-to-row（memoized）────────────────────────────────────────────────

    companion object {
        /** 带缓存的单条转换。返回 actions 非 null 表示进了探索分支。 */
        private fun rowsConverted(
            startIndex: Int,
            entries: List<CCEntry>,
            rows: CodexCommittedRows,
            sessionId: String,
            i: Int,
        ): Converted {
            // The memo key is the absolute index, so the same entry reached through different
            // windows shares one cache slot.
            val index = startIndex + i
            val e = entries[i]
            // 同一 absoluteIndex 上 entry 与 sessionId 都相等 → 缓存命中。
            val cached = rows.memo[index]
            // The cached value is reused only if the stored entry is == the current one and the
            // session matches. The sessionId matters because row filters subagent activity by
            // parentThreadId.
            if (cached != null && cached.entry == e && cached.sessionId == sessionId) return cached

            val explorable = e.kind == "tool_use" && isExploringTool(e)
            // For an exploring entry whose action text cannot be parsed, an empty JSONArray is
            // used. The entry still counts as exploring and contributes no actions.
            val actionsArr: JSONArray? = if (explorable) {
                (e.commandActionsJson?.trim()).takeIf { !it.isNullOrEmpty() }
                    ?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
            } else null
            // 非探索 entry 才单独转行，range 只覆盖自身。
            val row: CodexBlock? = if (actionsArr == null) {
                // The single-entry history range covers only this absolute index.
                row(e, index, sessionId)?.copy(historyRange = index..index)
            } else null

            val converted = Converted(e, sessionId, actionsArr, row)
            // Each conversion overwrites any stale memo entry at the same index.
            rows.memo[index] = converted
            return converted
        }

        /**
         * 一次性转行，不读写缓存；探索系列同样合并成一个块。
         */
        fun full(
            entries: List<CCEntry>,
            startIndex: Int,
            sessionId: String,
        ): List<CodexBlock> {
            // Unlike rows, this never touches a memo, so each call reparses every entry.
            val out = mutableListOf<CodexBlock>()
            var i = 0
            while (i < entries.size) {
                val e = entries[i]
                if (e.kind == "tool_use" && isExploringTool(e)) {
                    val actions = JSONArray()
                    var count = 0
                    // The inner loop advances i itself, so when it exits, i already points at the
                    // first entry after the exploring run.
                    while (i < entries.size) {
                        val peek = entries[i]
                        if (peek.kind != "tool_use" || !isExploringTool(peek)) break
                        (peek.commandActionsJson?.trim()).takeIf { !it.isNullOrEmpty() }
                            ?.let { runCatching { JSONArray(it) }.getOrNull() }
                            ?.let { arr ->
                                val n = arr.length()
                                for (j in 0 until n) actions.put(arr.get(j))
                            }
                        i += 1
                        count += 1
                    }
                    // i - count recovers the run start. With startIndex = 10, a run starting at i
                    // = 2 with count = 3 ends at i = 5, giving idx 12 and range 12 until 15.
                    val idx = startIndex + (i - count)
                    out += CodexBlock(
                        id = "explore-$idx",
                        kind = CodexBlockKind.Exploring,
                        compactedCount = count,
                        inputJson = if (actions.length() > 0) actions.toString() else null,
                        historyRange = idx until (idx + count),
                    )
                    continue
                }
                val absIndex = startIndex + i
                row(e, absIndex, sessionId)?.let { out += it.copy(historyRange = absIndex..absIndex) }
                i += 1
            }
            return out
        }

        // ── 探索检测 ──

        /** tool_use 且所有 command action 都是 listFiles/search/read 时算探索。 */
        fun isExploringTool(e: CCEntry): Boolean {
            // Entries carrying subagent JSON and commands sourced from the user shell are never
            // treated as exploring.
            if (e.kind != "tool_use" || e.codexSubagentJson != null) return false
            if (e.commandSource == "userShell") return false
            val raw = e.commandActionsJson?.trim().orEmpty()
            if (raw.isEmpty()) return false
            return try {
                val arr = JSONArray(raw)
                // An empty action array is not exploring. Neither is any element that is not a
                // JSON object, because getJSONObject throws and the catch returns false.
                if (arr.length() == 0) return false
                for (i in 0 until arr.length()) {
                    val type = arr.getJSONObject(i).optString("type")
                    when (normalizedCommandActionType(type)) {
                        "listFiles", "search", "read" -> {}
                        else -> return false
                    }
                }
                true
            } catch (_: Exception) { false }
        }

        /**
         * Only the list variants are renamed; every other type is compared exactly, so "search"
         * and "read" must match as written.
         */
        private fun normalizedCommandActionType(type: String): String = when (type) {
            "list-files", "list", "list_files" -> "listFiles"
            else -> type
        }

        // ── entry -> row ─────────────────────────────────────────────────────

        private fun row(e: CCEntry, absoluteIndex: Int, sessionId: String): CodexBlock? {
            val blockId = codexCommittedBlockId(absoluteIndex)
            // Subagent activity whose parent thread is this session wins over the entry kind. The
            // row id comes from the activity id, not the index.
            CodexSubagentActivity.parse(e.codexSubagentJson)?.takeIf { it.parentThreadId == sessionId }?.let {
                return CodexBlock(
                    id = "subagent-${it.id}",
                    kind = CodexBlockKind.System,
                    subagent = it,
                )
            }
            // Apart from the branches returning null for blank text, each known kind maps to one
            // block, keyed by the index-based id unless a uuid is used.
            return when (e.kind) {
                "user_text" -> CodexBlock(
                    id = blockId,
                    kind = CodexBlockKind.User,
                    text = e.text.orEmpty().stripQuanemexSendMarker(),
                    sentAt = outgoingMessageTime(e.timestamp),
                    questionReplies = e.questionReplies,
                )
                "assistant_text" -> CodexBlock(
                    id = e.uuid?.let { "message-$it" } ?: blockId,
                    kind = CodexBlockKind.Assistant,
                    text = e.text.orEmpty(),
                    statsLine = e.outputTokens?.let { "↓ $it tokens" },
                    messageId = e.uuid,
                )
                "thinking" -> {
                    // Thinking with null or blank text yields no row at all.
                    val t = e.text?.takeIf { it.isNotBlank() } ?: return null
                    CodexBlock(
                        id = blockId,
                        kind = CodexBlockKind.Thinking,
                        text = t,
                    )
                }
                "reasoning_summary" -> {
                    // Reasoning summaries also drop blank text, and they use the raw uuid as the
                    // id when one is present.
                    val t = e.text?.takeIf { it.isNotBlank() } ?: return null
                    CodexBlock(
                        id = e.uuid ?: blockId,
                        kind = CodexBlockKind.ReasoningSummary,
                        text = t,
                        isStreaming = false,
                    )
                }
                "tool_use" -> CodexBlock(
                    id = blockId,
                    kind = CodexBlockKind.ToolUse,
                    text = toolArgSummary(e),
                    toolName = e.name,
                    inputJson = e.inputJson,
                    messageId = e.uuid,
                )
                "tool_result" -> CodexBlock(
                    id = blockId,
                    kind = CodexBlockKind.ToolResult,
                    text = e.text.orEmpty(),
                    isError = e.isError,
                    messageId = e.uuid,
                )
                "file_change" -> CodexBlock(
                    id = blockId,
                    kind = CodexBlockKind.FileChange,
                    text = "",
                    fileChangesJson = e.fileChangesJson,
                    fileChangeStatus = e.fileChangeStatus,
                )
                "image" -> CodexBlock(
                    id = blockId,
                    kind = CodexBlockKind.Image,
                    text = e.text.orEmpty(),
                    media = e.media,
                    subtype = e.subtype,
                )
                "system" -> CodexBlock(
                    id = blockId,
                    kind = CodexBlockKind.System,
                    text = e.text.orEmpty(),
                    subtype = e.subtype,
                    subagent = CodexSubagentActivity.parse(e.codexSubagentJson)
                        ?.takeIf { it.parentThreadId == sessionId },
                )
                else -> e.text?.takeIf { it.isNotBlank() }?.let {
                    CodexBlock(id = blockId, kind = CodexBlockKind.System, text = it)
                }
            }
        }

        /** 按固定顺序取 inputJson 里第一个存在的字段，作为一行参数摘要。 */
        private fun toolArgSummary(e: CCEntry): String {
            // The keys are checked in the listed order and the first present one wins. For
            // example, {"path":"a","pattern":"b"} yields "a". Missing or invalid JSON gives "".
            val json = e.inputJson ?: return ""
            return try {
                val obj = JSONObject(json)
                listOf("command", "file_path", "path", "pattern", "url", "description", "prompt", "query")
                    .firstNotNullOfOrNull { key ->
                        when {
                            obj.has(key) -> obj.optString(key, "")
                            else -> null
                        }
                    }.orEmpty()
            } catch (_: Exception) { "" }
        }
    }

}
