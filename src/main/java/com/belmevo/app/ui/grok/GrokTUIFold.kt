/*
 * Turns a flat list of chat blocks into turns, then each turn into display rows, then into paint
 * items tagged with their turn. `turns` cuts the list at user blocks. `displayRows` buffers runs
 * of tool and execute blocks and flushes them when any other block arrives or the turn ends.
 * `paintItems` chains both steps across all turns. The text helpers `firstLine` and `splitLines`
 * feed the titles, verbs and previews.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.util.L10n

object GrokTUIFold {
    private val groupableVerbs = setOf(
        "read",
        "search",
        "list",
        "grep",
        "glob",
        "read_file",
        "list_dir",
        "list_files"
    )

    /**
     * Each user block opens a new group, and any other block joins the current one. Blocks before
     * the first user block form their own leading group. Example: [a, U1, b, U2] gives [[a], [U1,
     * b], [U2]]. Only the last group gets isLatest.
     */
    fun turns(from: List<GrokTUIBlock>): List<GrokTUITurn> {
        val grouped = mutableListOf<List<GrokTUIBlock>>()
        val current = mutableListOf<GrokTUIBlock>()
        for (block in from) {
            if (block.isUser || block.kind == "user") {
                if (current.isNotEmpty()) {
                    // The snapshot is needed because `current` is cleared and reused; storing it
                    // directly would empty the saved group.
                    grouped.add(current.toList())
                }
                current.clear()
                current.add(block)
            } else if (current.isNotEmpty()) {
                current.add(block)
            } else {
                current.add(block)
            }
        }
        if (current.isNotEmpty()) {
            grouped.add(current.toList())
        }
        return grouped.mapIndexed { index, blocks ->
            val user = blocks.find { it.isUser || it.kind == "user" } ?: blocks.first()
            GrokTUITurn(
                id = blocks.first().id,
                title = title(user),
                blocks = blocks,
                isLatest = index == grouped.lastIndex
            )
        }
    }

    /**
     * Each tool becomes a group of one, so `flushTools` takes its single-block branch for every
     * tool.
     */
    fun groupedTools(tools: List<GrokTUIBlock>): List<List<GrokTUIBlock>> =
        tools.map { listOf(it) }

    /**
     * Two blocks "read a" and "read b" give "read ×2", mixed verbs across three blocks give "3
     * tools", and an empty list gives "".
     */
    fun toolGroupTitle(tools: List<GrokTUIBlock>): String {
        val first = tools.firstOrNull() ?: return ""
        val verb = toolVerb(first.text)
        return when {
            tools.size == 1 -> toolHeader(first.text)
            tools.all { toolVerb(it.text) == verb } -> "$verb ×${tools.size}"
            else -> "${tools.size} tools"
        }
    }

    fun toolHeader(text: String): String =
        firstLine(text)

    fun executePreview(text: String, first: Int = 2, last: Int = 3): GrokTUIPreview {
        val lines = splitLines(text)
        if (lines.size <= first + last) return GrokTUIPreview(text, false)
        val joined = lines.take(first) + "…" + lines.takeLast(last)
        return GrokTUIPreview(joined.joinToString("\n"), true)
    }

    /**
     * A trailing newline counts as an extra empty line here, because `splitLines` keeps the final
     * segment.
     */
    fun promptPreview(text: String, lines: Int = 2): GrokTUIPreview {
        val parts = splitLines(text)
        if (parts.size <= lines) return GrokTUIPreview(text, false)
        return GrokTUIPreview(parts.take(lines).joinToString("\n"), true)
    }

    fun isTool(block: GrokTUIBlock): Boolean =
        block.kind == "tool_call" || block.kind == "tool_call_update"

    /**
     * The kind check is case-insensitive and matches substrings, so any kind containing "shell"
     * counts. Otherwise the first non-blank line decides.
     */
    fun isExecute(block: GrokTUIBlock): Boolean {
        val kind = block.kind.lowercase()
        if ("execute" in kind || "shell" in kind || "command" in kind) return true
        val header = firstLine(block.text).lowercase()
        return header.startsWith("$") || header.startsWith("run ") || "run_terminal_command" in header
    }

    fun isEdit(block: GrokTUIBlock): Boolean =
        GrokTUIEditPolicy.isEdit(block.text)

    fun isGroupableTool(block: GrokTUIBlock): Boolean =
        isTool(block) && !isEdit(block) && toolVerb(block.text).lowercase() in groupableVerbs

    fun displayRows(turn: GrokTUITurn): List<GrokTUIRow> {
        val rows = mutableListOf<GrokTUIRow>()
        val pendingTools = mutableListOf<GrokTUIBlock>()

        // Edit is tested before execute, so a block matching both becomes an Edit row.
        fun flushTools() {
            if (pendingTools.isEmpty()) return
            groupedTools(pendingTools).forEach { group ->
                if (group.size == 1) {
                    val block = group.first()
                    rows.add(
                        when {
                            isEdit(block) -> GrokTUIRow.Edit(block)
                            isExecute(block) -> GrokTUIRow.Execute(block)
                            else -> GrokTUIRow.Tool(block)
                        }
                    )
                } else {
                    rows.add(
                        GrokTUIRow.ToolGroup(
                            tools = group,
                            title = toolGroupTitle(group)
                        )
                    )
                }
            }
            pendingTools.clear()
        }

        for (block in turn.blocks) {
            when {
                // Execute blocks are buffered with tools even when their kind is not a tool kind.
                // This test runs before the user test, so such a block never becomes a User row.
                isTool(block) || isExecute(block) -> {
                    pendingTools.add(block)
                }
                block.isUser || block.kind == "user" -> {
                    flushTools()
                    rows.add(GrokTUIRow.User(block))
                }
                block.kind == "thought" -> {
                    flushTools()
                    rows.add(GrokTUIRow.Thinking(block))
                }
                block.kind == "unavailable" -> {
                    flushTools()
                    rows.add(GrokTUIRow.Unavailable(block))
                }
                else -> {
                    flushTools()
                    rows.add(GrokTUIRow.Assistant(block))
                }
            }
        }
        // Without this final flush, tools at the end of a turn would be dropped.
        flushTools()
        return rows
    }

    fun paintItems(turns: List<GrokTUITurn>): List<GrokPaintItem> =
        turns.flatMap { turn ->
            displayRows(turn).map { row ->
                GrokPaintItem(id = row.id, turnId = turn.id, turn = turn, row = row)
            }
        }

    /**
     * "read_file(path)" gives "read_file". A header starting with "(" leaves an empty head, so the
     * whole header is used instead.
     */
    private fun toolVerb(text: String): String {
        val header = firstLine(text)
        val end = header.indexOfFirst { it.isWhitespace() || it == '(' || it == ':' }
        val head = if (end < 0) header else header.substring(0, end)
        return head.ifEmpty { header }
    }

    /**
     * Runs of whitespace collapse to single spaces, and the filter drops leading and trailing
     * empties.
     */
    fun stickyPreview(text: String): String =
        text.split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    /**
     * If the caption is empty but the block has media or non-blank text, the localized attachment
     * label is used; a fully empty block gets "".
     */
    private fun title(block: GrokTUIBlock): String {
        val caption = firstLine(GrokOutboxPolicy.visibleCaption(block.text))
        return if (caption.isNotEmpty()) {
            caption
        } else if (!block.media.isNullOrEmpty() || block.text.isNotBlank()) {
            L10n.chatStickyAttachment
        } else {
            caption
        }
    }

    /**
     * Returns the first line holding any non-whitespace, without trimming. "\n  \n  run x\n" gives
     * "  run x". The `<=` bound lets the empty segment after a final newline be checked before the
     * loop breaks, and an all-blank text trims to "".
     */
    internal fun firstLine(text: String): String {
        var start = 0
        while (start <= text.length) {
            val newline = text.indexOf('\n', start).let { index ->
                if (index < 0) text.length else index
            }
            if (!isBlankRange(text, start, newline)) {
                return text.substring(start, newline)
            }
            if (newline == text.length) break
            start = newline + 1
        }
        return text.trim()
    }

    private fun isBlankRange(text: String, start: Int, end: Int): Boolean {
        for (index in start until end) {
            if (!text[index].isWhitespace()) return false
        }
        return true
    }

    /**
     * Splits only on '\n', so any '\r' stays in the lines. The result always has at least one
     * element: "" gives [""] and "a\n" gives ["a", ""].
     */
    internal fun splitLines(text: String): List<String> {
        val result = mutableListOf<String>()
        var start = 0
        for (index in text.indices) {
            if (text[index] == '\n') {
                result.add(text.substring(start, index))
                start = index + 1
            }
        }
        result.add(text.substring(start))
        return result
    }
}
