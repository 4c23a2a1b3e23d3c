package com.belmevo.app.ui.codex

import com.belmevo.app.util.L10n
import org.json.JSONObject

/**
 * One report about a subagent thread that a Codex turn started: the payload of a
 * codex_subagent_activity frame, or the codexSubagent object of a transcript entry.
 */
data class CodexSubagentActivity(
    val id: String,
    val parentThreadId: String,
    val parentTurnId: String?,
    val agentThreadId: String,
    val title: String,
    val status: String?,
    val itemIndex: Int?,
    val afterMessageId: String?,
    val beforeMessageId: String?,
) {
    val label: String
        get() = when (status) {
            "running" -> L10n.codexWorking
            "idle" -> L10n.codexSubagentIdle
            "completed" -> L10n.codexFinished
            "failed" -> L10n.codexSubagentFailed
            else -> status.orEmpty()
        }

    companion object {
        /** Null for a missing or malformed payload, or one without parent and agent threads. */
        fun parse(json: String?): CodexSubagentActivity? {
            val o = json?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
            fun str(key: String) = o.optString(key).takeUnless { it.isBlank() || it == "null" }
            val parent = str("parentThreadId") ?: return null
            val agent = str("agentThreadId") ?: return null
            return CodexSubagentActivity(
                id = str("id") ?: agent,
                parentThreadId = parent,
                parentTurnId = str("parentTurnId"),
                agentThreadId = agent,
                title = str("title") ?: agent,
                status = str("status"),
                itemIndex = if (o.has("itemIndex") && !o.isNull("itemIndex")) o.optInt("itemIndex") else null,
                afterMessageId = str("afterMessageId"),
                beforeMessageId = str("beforeMessageId"),
            )
        }
    }
}
