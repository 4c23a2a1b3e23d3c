/*
 * Turns raw transcript text and block lists into what the chat UI shows. Raw text is cleaned by
 * removing injected context blocks, timestamps, redaction markers and extra whitespace, and the
 * result is cached per raw string; visibleText, displayTitle and the isDisplayable checks all
 * build on that cleaned body. rows walks the block list once. It gathers non-user and tool blocks
 * into a turn, which rowsForTurn turns into a "worked" header, thought or assistant rows, and tool
 * summary rows. User blocks become bubbles that may merge into the bubble just before them.
 */
package com.belmevo.app.ui.cursor

import com.belmevo.app.ui.chat.visibleCaptionWithoutImages
import java.util.WeakHashMap

object CursorTranscriptPresentation {
    private val injectionBlocks = listOf(
        "user_info", "project_layout", "rules", "always_applied_workspace_rules",
        "agent_requestable_workspace_rules", "user_rules", "agent_skills",
        "available_skills", "cloud_instructions", "cloud_task_instructions",
        "open_and_recently_viewed_files", "system_reminder", "system-reminder",
        "mcp_instructions", "mcp_file_system", "mcp_file_system_servers",
        "git_status", "agent_transcripts", "cursor_rules_context", "attached_files",
        "system_notification", "task_notification", "agent_notification",
        "mcp_meta_tools", "mcp_meta_tool_servers", "mcp_meta_tool_server",
        "hooks_context", "EXTREMELY_IMPORTANT", "EXTREMELY-IMPORTANT",
        "SUBAGENT-STOP", "image_files", "dynamic_tools", "dynamic_tool_namespaces",
        "manually_attached_skills", "external_links",
    )
    /**
     * Each tag name gives two regexes: a paired element, and a self-closing form. The paired form
     * allows attributes after whitespace and spans newlines through a lazy [\s\S]*?, so "<rules
     * a=1>x\ny</rules>" is matched. The lazy match stops at the first closing tag of the same
     * name.
     */
    private val injectionPatterns = injectionBlocks.map { name ->
        val escaped = Regex.escape(name)
        Regex("<$escaped(?:\\s[^>]*)?>[\\s\\S]*?</$escaped>") to Regex("<$escaped(?:\\s[^>]*)?/>")
    }
    /**
     * These are plain prefixes with no word-boundary check, so "<rulesX>" also counts as a
     * standalone context opening.
     */
    private val injectionOpenings = injectionBlocks.map { "<$it" }
    private val whitespace = Regex("\\s+")
    private val imagePrefix = Regex("^\\[Image]\\s*")
    private val userQuery = Regex("<user_query>\\s*([\\s\\S]*?)\\s*</user_query>", RegexOption.IGNORE_CASE)
    private val timestampBlock = Regex("<timestamp>[\\s\\S]*?</timestamp>", RegexOption.IGNORE_CASE)
    private val redacted = Regex("\\[REDACTED[^\\]]*\\]")
    private val strayTags = Regex("</?(?:user_query|timestamp)>", RegexOption.IGNORE_CASE)
    private val spaceRun = Regex("[ \\t]+")
    // Cleaned bodies cached per raw text.
    private val cleanedBodies = WeakHashMap<String, String>()

    /**
     * Collapses newlines as well as spaces, so a multi-line body becomes a single line.
     */
    fun visibleText(raw: String): String = whitespace.replace(visibleBody(raw), " ").trim()

    private fun withoutImagePrefix(raw: String): String =
        imagePrefix.replace(raw, "").trim()

    fun stripInjections(raw: String): String {
        var text = raw
        // The regex passes are skipped when there is no '<', since no tag can match then. For each
        // tag, the paired form is removed before the self-closing form.
        if ('<' in text) for ((pair, tag) in injectionPatterns) {
            text = pair.replace(text, "")
            text = tag.replace(text, "")
        }
        return withoutImagePrefix(text)
    }

    fun isStandaloneContext(raw: String): Boolean {
        val stripped = withoutImagePrefix(raw)
        // The single-character check rejects most text before the prefix list is scanned.
        return stripped.startsWith('<') && injectionOpenings.any(stripped::startsWith)
    }

    fun isHiddenInjection(text: String): Boolean {
        val t = text.trim()
        // Text that stripping has emptied counts as hidden, so cleanBody returns "" for it.
        if (t.isEmpty()) return true
        if (t.contains("You have access to MCP (Model Context Protocol)") && t.contains("GetMcpTools")) return true
        if (t.contains("You have access to tools through dynamic namespaces") && t.contains("GetDynamicTools")) return true
        return t.startsWith("If the available MCP tools do not fully support") ||
            t.startsWith("If the available dynamic tools do not fully support") ||
            t.startsWith("This is the git status at the start of the conversation") ||
            t.startsWith("The user has manually attached the following skills")
    }

    fun visibleBody(raw: String): String {
        // The lookup and the store take the lock separately. Two threads may therefore both clean
        // the same string; both produce the same result, and the last write wins.
        synchronized(cleanedBodies) { cleanedBodies[raw] }?.let { return it }
        val cleaned = cleanBody(raw)
        synchronized(cleanedBodies) { cleanedBodies[raw] = cleaned }
        return cleaned
    }

    internal fun cleanBody(raw: String): String {
        // If any user_query element is present, only the contents of those elements are kept,
        // joined by a blank line, and all text outside them is dropped. Empty queries are skipped
        // by queryBodyOf.
        val queries = userQuery.findAll(raw).mapNotNull(::queryBodyOf).toList()
        var body = when {
            queries.isNotEmpty() -> queries.joinToString("\n\n")
            // Reached only when there is no user query. Text that opens with a context tag is
            // hidden entirely instead of being stripped.
            isStandaloneContext(raw) -> return ""
            else -> stripInjections(raw).also { if (isHiddenInjection(it)) return "" }
        }
        // Whole timestamp elements are removed first, so strayTags later removes only unmatched
        // opening or closing tags.
        body = timestampBlock.replace(body, "").replace("❯", "")
        body = redacted.replace(body, "")
        body = strayTags.replace(body, "")
        val out = ArrayList<String>()
        // Keeps at most two consecutive blank lines.
        var blankRun = 0
        // Each line has its runs of spaces and tabs collapsed and is trimmed. For example, the
        // lines "a","","","","b" become "a","","","b", and the final trim drops any leading or
        // trailing blank lines.
        for (raw1 in body.split('\n')) {
            val line = spaceRun.replace(raw1, " ").trim()
            if (line.isNotEmpty()) {
                out += line
                blankRun = 0
            } else if (++blankRun <= 2) {
                out += ""
            }
        }
        return out.joinToString("\n").trim()
    }

    private fun queryBodyOf(match: MatchResult): String? =
        match.groupValues.getOrNull(1)?.trim()?.takeIf(String::isNotEmpty)

    /**
     * A 60-character text becomes its first 47 characters plus "…", which is 48 in total. Text
     * that cleans to nothing falls back to the raw string.
     */
    fun displayTitle(raw: String): String = visibleText(raw).let { text ->
        when {
            text.isEmpty() -> raw
            text.length <= 48 -> text
            else -> text.take(47) + "…"
        }
    }

    fun stripImageMarkdown(text: String): String =
        visibleCaptionWithoutImages(text)

    fun isDisplayable(text: String): Boolean {
        val visible = visibleText(stripImageMarkdown(text))
        // A lone ellipsis is treated as nothing to show.
        return visible.isNotEmpty() && visible != "…"
    }

    /**
     * Kinds are matched by substring, so any kind containing "user" but not "tool" qualifies. A
     * user block with media and no text still counts.
     */
    fun isDisplayable(block: CursorTranscriptBlock): Boolean =
        block.kind.contains("user") && !block.kind.contains("tool") &&
            (isDisplayable(block.text) || !block.media.isNullOrEmpty())

    fun displayableUserIds(blocks: List<CursorTranscriptBlock>): List<String> =
        blocks.mapNotNull { if (isDisplayable(it)) it.id else null }

    fun lastDisplayableUser(blocks: List<CursorTranscriptBlock>): CursorTranscriptBlock? =
        blocks.lastOrNull(::isDisplayable)

    /**
     * Groups transcript blocks into display rows: user bubbles, continuation
     * markers, and per turn a "worked" header, text rows and tool summaries.
     */
    fun rows(
        blocks: List<CursorTranscriptBlock>,
        isZh: Boolean,
    ): List<CursorTranscriptRow> {
        val out = ArrayList<CursorTranscriptRow>()
        var turn = ArrayList<CursorTranscriptBlock>()
        fun flush() {
            out += rowsForTurn(turn, isZh)
            turn = ArrayList()
        }
        for (block in blocks) {
            // The open turn is closed first so that the continuation marker sits between the rows
            // of the turns around it.
            if (block.kind == "continuation") {
                flush()
                out += CursorTranscriptRow(
                    id = block.id,
                    kind = "continuation",
                    text = block.text,
                )
                continue
            }
            // Assistant, thought and tool blocks, including user-tool kinds, gather into the
            // current turn until the next user block or continuation.
            if (!block.kind.contains("user") || block.kind.contains("tool")) {
                turn += block
                continue
            }
            flush()
            val text = stripImageMarkdown(visibleBody(block.text))
            val media = block.media
            // An empty user block still closes the turn but produces no row.
            if (text.isEmpty() && media.isNullOrEmpty()) continue
            val previous = out.lastOrNull()
            // Merging is considered only when the last row emitted is a user bubble, meaning no
            // turn rows came in between.
            if (
                previous?.kind == "user" &&
                CursorUserBubblePolicy.shouldAttach(
                    previous.text,
                    !previous.media.isNullOrEmpty(),
                    text,
                    !media.isNullOrEmpty(),
                )
            ) {
                // The merged row keeps the earlier id and sentAt. New non-empty text replaces the
                // old text, media lists are concatenated (null if both are empty), flags are ORed,
                // and the newer delivery fields win when present.
                out[out.lastIndex] = previous.copy(
                    text = text.ifEmpty { previous.text },
                    media = (previous.media.orEmpty() + media.orEmpty()).ifEmpty { null },
                    failed = previous.failed || block.failed,
                    deliveryState = block.deliveryState ?: previous.deliveryState,
                    deliveryText = block.deliveryText ?: previous.deliveryText,
                    safeToRetry = previous.safeToRetry || block.safeToRetry,
                    sentAt = previous.sentAt ?: block.sentAt,
                    handoffConfirmed = previous.handoffConfirmed || block.handoffConfirmed,
                )
            } else {
                out += CursorTranscriptRow(
                    id = block.id,
                    kind = "user",
                    text = text,
                    media = media,
                    failed = block.failed,
                    deliveryState = block.deliveryState,
                    deliveryText = block.deliveryText,
                    safeToRetry = block.safeToRetry,
                    sentAt = block.sentAt,
                    handoffConfirmed = block.handoffConfirmed,
                )
            }
        }
        flush()
        return out
    }

    private fun rowsForTurn(
        blocks: List<CursorTranscriptBlock>,
        isZh: Boolean,
    ): List<CursorTranscriptRow> {
        // Tool blocks whose activity kind is IGNORE do not count toward the "worked" header.
        val hasTools = blocks.any {
            it.kind.contains("tool") &&
                CursorActivityPolicy.kind(it.toolName) != CursorActivityPolicy.Kind.IGNORE
        }
        val hasThoughts = blocks.any {
            it.kind.contains("thought") && visibleBody(it.text).isNotEmpty()
        }
        val hasActivity = hasTools || hasThoughts
        val result = ArrayList<CursorTranscriptRow>()
        if (hasActivity) {
            // The header id comes from the first block of the turn, or "turn" if the turn is
            // empty.
            result += CursorTranscriptRow(
                id = "worked:${blocks.firstOrNull()?.id ?: "turn"}",
                kind = "worked",
                text = if (isZh) "已工作" else "Worked",
            )
        }
        // Consecutive tool blocks are batched and flushed as one summary row before each text row
        // and at the end.
        var pending = ArrayList<CursorTranscriptBlock>()
        var hasAnswer = false
        fun flushTools() {
            CursorActivityPolicy.row(pending, isZh)?.let(result::add)
            pending.clear()
        }
        for (block in blocks) {
            if (block.kind.contains("tool")) {
                pending += block
                continue
            }
            val text = visibleBody(block.text)
            if (text.isEmpty()) continue
            flushTools()
            // In a turn with activity, the first text row is labelled a thought even when the
            // block is not one. For example, [tool, assistant "A", assistant "B"] gives worked,
            // the tool summary, thought "A", then assistant "B".
            val reasoning = block.kind.contains("thought") || (!hasAnswer && hasActivity)
            result += CursorTranscriptRow(
                id = block.id,
                kind = if (reasoning) "thought" else "assistant",
                text = text,
            )
            // This is set after any text row, including a thought block, so only the first text
            // row can be relabelled.
            hasAnswer = true
        }
        flushTools()
        return result
    }

}
