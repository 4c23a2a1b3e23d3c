/*
 * Turns a chat's stored messages plus the live turn state into one ordered list of render rows.
 * buildRenderItems walks the messages in order and emits rows for each by role, inserting a time
 * separator above a message's rows when enough time has passed. Unless detached, it then appends
 * live tools, thinking, streaming text and at most one status row. Tool rows come from toolRow,
 * which prefers a task card; in Paper mode they go through addTools, which groups consecutive
 * plain tools and keys them with callKey. When given, sources and separators receive per-row
 * message ids and the separator times seen.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.model.ToolCallInfo

/** Minimum gap between two time separators. */
private const val SEPARATOR_INTERVAL_MS = 5L * 60_000L

/** Whether [text] is the stored "session cleared" notice. */
internal fun isSessionClearedNotice(text: String): Boolean =
    text.trimStart().take(32).lowercase().startsWith("session cleared")

internal fun buildRenderItems(
    messages: List<ChatMessage>,
    activeToolCalls: List<com.belmevo.app.data.model.ToolCallInfo>,
    streamingText: String,
    isWaitingForReply: Boolean,
    streamingThinking: String,
    thinkingActive: Boolean,
    taskCard: ((com.belmevo.app.data.model.ToolCallInfo) -> com.belmevo.app.ui.nextingtasks.QuanemexTaskCard?)? = null,
    turnStatusLine: String? = null,
    turnNotice: String? = null,
    paper: Boolean = false,
    turnObserved: Boolean = false,
    detached: Boolean = false,
    // Search plumbing. When non-null the builder attributes each item to the
    // message it came from — the map key items carry, mapped to that message's id.
    sources: MutableMap<String, String>? = null,
    separators: PaperSeparatorMemory? = null,
): List<RenderItem> {
    // Counts every tool call id across stored and active calls; callKey keys by id only when the
    // count is 1, so an id found both in a stored message and in activeToolCalls (count 2) falls
    // back to slot keys for both.
    val toolUseCounts = messages
        .flatMap { com.belmevo.app.data.model.ToolCallInfo.decodeList(it.toolCallsJson) }
        .plus(activeToolCalls)
        .groupingBy { it.id }
        .eachCount()
    val out = ArrayList<RenderItem>(messages.size + 8)
    // Index of the latest user message; Int.MAX_VALUE when detached.
    val latestUserIndex = if (detached) Int.MAX_VALUE else messages.indexOfLast {
        it.role == "user"
    }
    // Pinned separator times keyed by message id; a pin on a message resets the interval baseline
    // before that message is judged.
    val pins = separators?.pins(messages).orEmpty()
    // Records, per message, the separator time in effect on reaching it, so separators can record
    // it after the loop.
    val liveSeen = if (separators != null) HashMap<String, Long?>(messages.size * 2) else null
    var currentId: String? = null
    var openItems = 0
    var lastPinMillis: Long? = null
    for ((i, m) in messages.withIndex()) {
        // Credits the previous message's rows here rather than at the end of the body, because the
        // `continue` paths skip the end; the call after the loop credits the last message.
        attribute(currentId, sources, openItems, out)
        currentId = m.messageId
        openItems = out.size
        if (pins.containsKey(m.messageId)) lastPinMillis = pins[m.messageId]
        liveSeen?.put(m.messageId, lastPinMillis)
        // Rows of this message start here; a separator is inserted at this index so it sits above
        // them.
        val insertion = out.size
        // Hidden context messages render nothing and get no separator.
        if (m.content.trimStart().startsWith("[SYSTEM CONTEXT]")) continue
        when (m.role) {
            "user" -> {
                // A null result adds no bubble; the message is copied only when the visible text
                // differs from the stored content.
                QuanemexCloudPromptPolicy.visibleUserText(m)?.let { chatText ->
                    out.add(RenderItem.Bubble(if (chatText == m.content) m else m.copy(content = chatText), m.messageId))
                }
            }
            "assistant" -> {
                if (paper) {
                    // A null frame skips the message entirely, so it gets no rows and no
                    // separator.
                    val frame = FastClawTurnFramePolicy.paperTurn(
                        row = m,
                        current = i > latestUserIndex,
                        observed = turnObserved,
                        waiting = isWaitingForReply,
                        liveText = streamingText,
                        liveBlocks =
                            activeToolCalls.isNotEmpty() || streamingThinking.isNotEmpty(),
                    ) ?: continue
                    // A cleared-session notice drops the whole message, tools included.
                    if (frame.text?.let(::isSessionClearedNotice) == true) continue
                    addTools(toolUseCounts, taskCard, out, frame.tools, "message:${m.messageId}")
                    // The bubble carries the stored row; frame.text only decides whether a bubble
                    // appears.
                    frame.text?.let { out.add(RenderItem.Bubble(m, m.messageId)) }
                    if (frame.working) out.add(RenderItem.Thinking("${m.messageId}-working"))
                    // "interrupted" prefers the frame's own notice text; any unlisted kind shows
                    // the empty-turn text.
                    frame.noticeKind?.let { kind ->
                        out.add(
                            RenderItem.TurnNotice(
                                text = when (kind) {
                                    "interrupted" ->
                                        frame.notice ?: com.belmevo.app.util.L10n.chatTurnInterrupted
                                    "stopped" -> com.belmevo.app.util.L10n.chatTurnStopped
                                    "unconfirmed" -> com.belmevo.app.util.L10n.chatTurnUnconfirmed
                                    else -> com.belmevo.app.util.L10n.chatTurnEmpty
                                },
                                key = "${m.messageId}-notice",
                            ),
                        )
                    }
                } else {
                    // A stored call whose status is "running" is shown as "unknown"; keys combine
                    // message id and position.
                    ToolCallInfo.decodeList(m.toolCallsJson).forEachIndexed { tci, tc ->
                        out.add(
                            toolRow(
                                taskCard,
                                if (tc.status == "running") tc.copy(status = "unknown") else tc,
                                "tool-${m.messageId}-$tci",
                            ),
                        )
                    }
                    if (m.content.isNotEmpty()) {
                        // Tool rows already added above stay, but `continue` skips the separator
                        // step for this message.
                        if (isSessionClearedNotice(m.content.trimStart())) continue
                        out.add(RenderItem.Bubble(m, m.messageId))
                    }
                }
            }
            "system" -> {
                // System messages render only the boundary marker; all other system text adds
                // nothing.
                if (m.content.contains("[SESSION_BOUNDARY]")) {
                    out.add(RenderItem.SessionBoundary("boundary-${m.messageId}"))
                }
            }
        }
        // A message that produced rows gets a time separator above them once enough time has passed.
        if (out.size > insertion && (lastPinMillis == null || m.timestamp - lastPinMillis >= SEPARATOR_INTERVAL_MS)) {
            out.add(insertion, RenderItem.TimeSeparator(m.timestamp, "ts-${m.messageId}"))
            lastPinMillis = m.timestamp
        }
    }
    attribute(currentId, sources, openItems, out)
    separators?.record(liveSeen.orEmpty(), pins, messages.firstOrNull()?.messageId)
    // Detached output holds history only, with no live rows.
    if (detached) return out

    if (paper) {
        // Without an observed turn, live tools still marked running are shown as unknown.
        val sealedLive = activeToolCalls.map {
            if (it.status == "running" && !turnObserved) it.copy(status = "unknown") else it
        }
        addTools(toolUseCounts, taskCard, out, sealedLive, "live")
    } else {
        // Keys combine position and id, so duplicate ids still get distinct keys.
        activeToolCalls.forEachIndexed { ci, tc ->
            out.add(toolRow(taskCard, tc, "active-$ci-${tc.id}"))
        }
    }
    if (streamingThinking.isNotEmpty()) {
        out.add(RenderItem.DeepThinking(streamingThinking, active = thinkingActive))
    }
    if (streamingText.isNotEmpty()) out.add(RenderItem.Streaming(streamingText))
    // At most one of these three rows is added, in this priority; the turn notice may appear even
    // while tools are active.
    if (turnStatusLine != null && streamingText.isEmpty() && activeToolCalls.isEmpty()) {
        out.add(RenderItem.TurnNotice(turnStatusLine, "turn-queued"))
    } else if (isWaitingForReply && streamingText.isEmpty() && activeToolCalls.isEmpty()) {
        out.add(RenderItem.Thinking())
    } else if (turnNotice != null && streamingText.isEmpty()) {
        out.add(RenderItem.TurnNotice(turnNotice, "turn-notice"))
    }
    return out
}

/** Keys a tool row by its call id when that id is non-blank and unique, else by its slot. */
private fun callKey(counts: Map<String, Int>, tc: com.belmevo.app.data.model.ToolCallInfo, fallback: String): String =
    if (tc.id.isNotBlank() && counts[tc.id] == 1) "cloud-call:${tc.id}" else "cloud-slot:$fallback"

private fun toolRow(
    taskCard: ((com.belmevo.app.data.model.ToolCallInfo) -> com.belmevo.app.ui.nextingtasks.QuanemexTaskCard?)?,
    tc: com.belmevo.app.data.model.ToolCallInfo,
    key: String,
): RenderItem {
    val card = taskCard?.invoke(tc)
    return if (card != null) RenderItem.TaskCard(card, key) else RenderItem.Tool(tc, key)
}

/** Contiguous plain tool rows become a single Paper activity summary; task cards break the run. */
private fun addTools(
    counts: Map<String, Int>,
    taskCard: ((com.belmevo.app.data.model.ToolCallInfo) -> com.belmevo.app.ui.nextingtasks.QuanemexTaskCard?)?,
    out: MutableList<RenderItem>,
    calls: List<com.belmevo.app.data.model.ToolCallInfo>,
    prefix: String,
) {
    val run = mutableListOf<RenderItem.Tool>()
    fun flush() {
        if (run.isEmpty()) return
        // The activity key follows the first tool in the run.
        out.add(RenderItem.ToolActivity(run.toList(), "activity:${run.first().key}"))
        run.clear()
    }
    calls.forEachIndexed { index, tc ->
        val item = toolRow(taskCard, tc, callKey(counts, tc, "$prefix:$index"))
        // A task card flushes the pending run first, so rows keep the order of calls.
        if (item is RenderItem.Tool) run += item else {
            flush()
            out.add(item)
        }
    }
    flush()
}

/** Credit every item added since `from` to `messageId` (used to attribute a message's own output). */
private fun attribute(
    messageId: String?,
    sources: MutableMap<String, String>?,
    from: Int,
    out: ArrayList<RenderItem>,
) {
    if (messageId == null || sources == null) return
    // A key written again later overwrites the earlier message id.
    for (i in from until out.size) sources[out[i].key] = messageId
}
