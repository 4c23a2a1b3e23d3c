/*
 * Turns server chat events into per-session sets (queued, account-capped, observed) and maps those
 * sets, with the connection state, to a queue label. It also decides how stored assistant rows
 * appear: it builds failure rows, applies turn status and notices from history, picks whether a
 * local row beats an incoming copy, and builds a PaperTurn that merges stored tool calls with live
 * output. The reducers are pure, so callers keep the returned set for the next event.
 * reduceAccountCapQueued needs the queued set already reduced for the same event, because it
 * intersects with it.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.model.ToolCallInfo

object FastClawTurnFramePolicy {
    const val QUEUED = "queued"
    const val UNCONFIRMED = "unconfirmed"
    const val QUEUED_ACCOUNT_CAP = "queued_account_cap"
    /**
     * A null or empty key leaves the set unchanged. pipeline_status adds the key when queued and
     * removes it for any other status. Thinking and delta events remove it only when they carry
     * text. Example: pipeline_status "running" for s1 turns {s1, s2} into {s2}.
     */
    fun reduceQueued(queued: Set<String>, type: String, status: String?, sessionKey: String?, text: String? = null): Set<String> {
        val key = sessionKey?.takeIf { it.isNotEmpty() } ?: return queued
        return when (type) {
            "status_update" -> if (status == "queued") queued + key else queued
            "pipeline_status" -> if (status == "queued") queued + key else queued - key
            "agent_thinking", "agent_delta" -> if (text.isNullOrEmpty()) queued else queued - key
            in CLEARING_TYPES -> queued - key
            else -> queued
        }
    }
    /**
     * Ignores the session key and returns true for exactly the event shapes that add or remove a
     * key in reduceQueued.
     */
    fun isTurnActivity(type: String, status: String?, text: String?): Boolean = when (type) {
        "status_update" -> status == "queued"
        "pipeline_status" -> true
        "agent_thinking", "agent_delta" -> !text.isNullOrEmpty()
        in CLEARING_TYPES -> true
        else -> false
    }
    // A session stays account-capped only while it is still in the queued set.
    fun reduceAccountCapQueued(capped: Set<String>, queuedAfter: Set<String>, type: String, status: String?, sessionKey: String?, reason: String?): Set<String> {
        val key = sessionKey?.takeIf { it.isNotEmpty() }
        // Only a queued status_update can change the cap flag: reason account_cap adds the key,
        // and any other reason removes it.
        val next = if (key != null && type == "status_update" && status == "queued") {
            if (reason == "account_cap") capped + key else capped - key
        } else capped
        // Drops capped keys that have left the queue, so capped {a, b} with queuedAfter {a} gives
        // {a}.
        return next intersect queuedAfter
    }
    /**
     * A connected, queued session wins over membership in unconfirmed. While disconnected, a
     * queued session reads as unconfirmed.
     */
    fun queuedStatus(session: String, queued: Set<String>, unconfirmed: Set<String>, connected: Boolean, accountCap: Set<String> = emptySet()): String? {
        if (connected && queued.contains(session)) return if (accountCap.contains(session)) QUEUED_ACCOUNT_CAP else QUEUED
        if (unconfirmed.contains(session) || (!connected && queued.contains(session))) return UNCONFIRMED
        return null
    }
    fun isAccountLimitFailure(code: String?): Boolean =
        code == "WINDOW_EXCEEDED" || code == "USAGE_LIMIT_REACHED" || code == "SUBSCRIPTION_REQUIRED"
    // An error belongs to a Paper turn only when it carries a session key and
    // either a messageId or an explicit queue code.
    fun isPaperOwnedError(sessionKey: Any?, messageId: Any?, code: Any?): Boolean =
        sessionKey is String && (messageId is String || (code as? String)?.startsWith("FASTCLAW_TURN_QUEUE") == true)
    /**
     * End types are checked first, so thinking and delta events with text, pipeline_status and
     * tool_event add the key. Only the end types remove it.
     */
    fun reduceObserved(observed: Set<String>, type: String, status: String?, sessionKey: String?, text: String? = null): Set<String> {
        val key = sessionKey?.takeIf { it.isNotEmpty() } ?: return observed
        return when {
            type in OBSERVATION_END_TYPES -> observed - key
            type == "status_update" -> if (status == "queued") observed + key else observed
            type == "agent_delta" || type == "agent_thinking" ->
                if (text.isNullOrEmpty()) observed else observed + key
            type == "pipeline_status" || type == "tool_event" -> observed + key
            else -> observed
        }
    }
    /**
     * Creates a failed assistant row that keeps the notice apart from the partial content, which
     * defaults to empty.
     */
    fun failureRow(messageId: String, notice: String, sessionKey: String, connectionMode: String, toolCallsJson: String? = null, partial: String = "", timestamp: Long = System.currentTimeMillis()) = ChatMessage(messageId, "assistant", partial, timestamp, sessionKey, connectionMode, toolCallsJson = toolCallsJson, turnStatus = "failed", turnNotice = notice)
    /**
     * Uses the error text if it is non-empty. Otherwise it uses the content, but only when an
     * error code is present and the content is non-empty.
     */
    fun historyFailureNotice(role: String, turnStatus: String?, error: String?, errorCode: String?, content: String): String? =
        if (role != "assistant" || turnStatus != "failed") null
        else error?.takeIf { it.isNotEmpty() } ?: content.takeIf { !errorCode.isNullOrEmpty() && it.isNotEmpty() }
    /**
     * Compares trimmed text; a null or blank notice never counts as a duplicate.
     */
    fun isFailureNoticeDuplicate(text: String, notice: String?): Boolean = notice?.trim()?.takeIf(String::isNotEmpty)?.let { text.trim() == it } ?: false
    /**
     * For other statuses the notice is recomputed, which clears it unless the status is failed.
     */
    fun applyHistoryTurn(row: ChatMessage, turnStatus: String?, error: String?, errorCode: String?): ChatMessage {
        if (row.role != "assistant") return row
        val status = turnStatus?.takeIf(String::isNotEmpty) ?: return row
        return row.copy(turnStatus = status, turnNotice = historyFailureNotice(row.role, status, error, errorCode, row.content))
    }
    // Anything without an explicit server status counts as completed,
    // unless its send status marks it as turn_failed.
    fun turnStatus(row: ChatMessage) = row.turnStatus ?: if (row.sendStatus == TURN_FAILED) "failed" else "completed"
    /**
     * A turn_failed row without its own notice uses its content as the notice.
     */
    private fun turnNotice(row: ChatMessage) = row.turnNotice ?: if (row.sendStatus == TURN_FAILED) row.content else null
    /**
     * Keeps the local copy when it was delivered but the incoming user row was not, or when a
     * local assistant row that has finished is reported as running again.
     */
    fun keepsLocal(local: ChatMessage?, incoming: ChatMessage) =
        local != null && ((local.targetDelivered && incoming.role == "user" && !incoming.targetDelivered) || local.role == "assistant" && incoming.turnStatus == "running" && turnStatus(local) != "running")
    fun turnChanged(local: ChatMessage, incoming: ChatMessage) = local.turnStatus != incoming.turnStatus || local.turnNotice != incoming.turnNotice
    data class PaperTurn(val tools: List<ToolCallInfo>, val text: String?, val noticeKind: String?, val notice: String?, val working: Boolean)
    // Returns null when live output already covers a running row; otherwise
    // describes how the persisted turn should be shown.
    fun paperTurn(row: ChatMessage, current: Boolean, observed: Boolean, waiting: Boolean, liveText: String, liveBlocks: Boolean): PaperTurn? {
        val status = turnStatus(row)
        val noticeText = turnNotice(row)
        val persisted = ToolCallInfo.decodeList(row.toolCallsJson)
        val hasServerRunning = status == "running"
        /**
         * The early return below needs all of these: a running current row with live text or
         * blocks, and stored content that is blank or a prefix of the live text. Stored tools must
         * also be empty, unless live blocks exist.
         */
        val hasPartial = liveText.isNotEmpty() || liveBlocks
        if (hasServerRunning && current && hasPartial &&
            (row.content.isBlank() || liveText.startsWith(row.content.trimEnd())) &&
            (persisted.isEmpty() || liveBlocks)
        ) return null

        /**
         * Unless the row is live, running tool calls become unknown, because nothing will finish
         * them.
         */
        val isRunning = hasServerRunning && current && (observed || waiting || hasPartial)
        val tools = if (isRunning) persisted
            else persisted.map { tool -> if (tool.status == "running") tool.copy(status = "unknown") else tool }
        /**
         * Blank content becomes null, and a failed row drops content that only repeats its notice.
         */
        val text = row.content.takeIf { it.isNotBlank() }
            ?.takeUnless { status == "failed" && isFailureNoticeDuplicate(it, noticeText) }
        val noticeKind = when (status) {
            "running" -> if (isRunning) null else UNCONFIRMED
            "stopped" -> NOTICE_STOPPED
            "failed", "interrupted" -> NOTICE_INTERRUPTED
            "unknown" -> UNCONFIRMED
            else -> if (text == null && tools.isEmpty() && !hasAttachments(row)) NOTICE_EMPTY else null
        }
        /**
         * A running row that is not live gets unconfirmed, and a completed row with no text, tools
         * or attachments gets empty. Notice text passes only for failed rows. Example: a current
         * running row that is observed and not waiting, with no text or tools, gives working true
         * and noticeKind null.
         */
        return PaperTurn(
            tools,
            text,
            noticeKind,
            noticeText?.takeIf { status == "failed" && it.isNotBlank() },
            isRunning && !waiting && text == null && tools.isEmpty()
        )
    }
    const val NOTICE_EMPTY = "empty"
    const val NOTICE_UNCONFIRMED = "unconfirmed"
    const val NOTICE_INTERRUPTED = "interrupted"
    const val NOTICE_STOPPED = "stopped"
    /**
     * Null, blank or a literal empty JSON array counts as no attachments.
     */
    private fun hasAttachments(row: ChatMessage) = row.attachmentsJson?.trim()?.let { it.isNotEmpty() && it != "[]" } ?: false
    const val TURN_FAILED = "turn_failed"
    /**
     * Each of these ends a session's queued state in reduceQueued and counts as turn activity.
     */
    private val CLEARING_TYPES = setOf("agent_thinking", "agent_delta", "tool_event", "agent_message", "pipeline_complete", "agent_done", "agent_error", "error")

    /**
     * Leaves out thinking, delta and tool events, since reduceObserved uses them to add the
     * session.
     */
    private val OBSERVATION_END_TYPES = setOf("agent_message", "pipeline_complete", "agent_done", "agent_error", "error")
}
