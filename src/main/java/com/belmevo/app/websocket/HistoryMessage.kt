/*
 * Turns one history entry from server JSON into a HistoryMessage: parse fills defaults for missing
 * fields, reads turnStatus only for assistant messages, and passes role, status, error fields and
 * content to FastClawTurnFramePolicy.historyFailureNotice to get turnNotice.
 */
package com.belmevo.app.websocket

import com.belmevo.app.ui.chat.FastClawTurnFramePolicy
import org.json.JSONObject
import java.util.UUID

/**
 * A single message in a session's history.
 */
data class HistoryMessage(
    val id: String,
    val role: String,
    val content: String,
    val createdAt: String,
    val attachments: List<MessageAttachment> = emptyList(),
    /** Turn status of an assistant message, if the server sent one. */
    val turnStatus: String? = null,
    val turnNotice: String? = null,
) {
    companion object {
        /** Reads [turnStatus] from the top-level field, only for assistant messages. */
        fun parse(m: JSONObject, attachments: List<MessageAttachment> = emptyList()): HistoryMessage {
            // A missing role counts as assistant, so turnStatus is still read.
            val role = m.optString("role", "assistant")
            val content = m.optString("content", "")
            val turnStatus = if (role == "assistant") {
                parseField(m, "turnStatus")
            } else {
                null
            }
            // A missing id gets a new random UUID on every call, and a missing created_at becomes
            // an empty string.
            return HistoryMessage(
                id = m.optString("id", UUID.randomUUID().toString()),
                role = role,
                content = content,
                createdAt = m.optString("created_at", ""),
                attachments = attachments,
                turnStatus = turnStatus,
                turnNotice = FastClawTurnFramePolicy.historyFailureNotice(
                    role = role,
                    turnStatus = turnStatus,
                    error = parseField(m, "error"),
                    errorCode = parseField(m, "errorCode"),
                    content = content,
                ),
            )
        }

        private fun parseField(obj: JSONObject, key: String): String? {
            if (obj.isNull(key)) return null
            // Only non-empty strings are kept: a number such as 42 or an empty string gives null,
            // as does an absent or JSON-null key above.
            return (obj.opt(key) as? String)?.takeIf { it.isNotEmpty() }
        }
    }
}
