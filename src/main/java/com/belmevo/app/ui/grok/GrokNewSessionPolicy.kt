package com.belmevo.app.ui.grok

import com.belmevo.app.data.remote.QuanemexCloudAPI

/**
 * Pure new-session rules for Grok chats.
 */
object GrokNewSessionPolicy {
    const val DRAFT_SESSION_ID = "new"

    /** Permission modes. */
    const val MODE_ALWAYS_APPROVE = "always-approve"
    const val MODE_AUTO = "auto"
    const val MODE_ASK = "ask"
    val modes = listOf(MODE_ALWAYS_APPROVE, MODE_AUTO, MODE_ASK)

    /** Effort levels. */
    val effortLevels = listOf("low", "medium", "high", "xhigh")
    const val seedEffort = "medium"

    /** Default permission mode. */
    const val seedMode = MODE_ALWAYS_APPROVE

    /**
     * Only the exact DRAFT_SESSION_ID matches; a null id is not a draft.
     */
    fun isDraft(sessionId: String?): Boolean = sessionId == DRAFT_SESSION_ID

    /**
     * Working directories from existing sessions. Most recent first, deduped, blank ones skipped.
     */
    fun knownCwds(sessions: List<QuanemexCloudAPI.GrokSession>): List<String> {
        // LinkedHashSet keeps the first insertion, so each cwd stays at the position of its newest
        // session.
        val seen = LinkedHashSet<String>()
        // updatedAt is compared as text, so the order is newest-first only if the timestamps sort
        // lexically; a null timestamp sorts last.
        for (s in sessions.sortedByDescending { it.updatedAt ?: "" }) {
            val cwd = s.cwd
            if (cwd.isNotBlank()) {
                seen.add(cwd)
            }
        }
        return seen.toList()
    }

    /**
     * Create response → navigable id. Null when `ok` is false, `delivered` is explicitly false,
     * or the id is missing or blank.
     */
    fun createdSessionId(
        ok: Boolean,
        delivered: Boolean?,
        sessionId: String?,
    ): String? {
        if (!ok) return null
        if (delivered == false) return null
        if (sessionId.isNullOrBlank()) return null
        return sessionId
    }

    /**
     * Display label for an effort level. Unknown levels are shown as their raw id.
     */
    fun effortLevelName(
        level: String,
        zh: Boolean,
    ): String =
        when (level) {
            "low" -> if (zh) "低" else "Low"
            "medium" -> if (zh) "中" else "Medium"
            "high" -> if (zh) "高" else "High"
            "xhigh" -> if (zh) "极高" else "Extra high"
            else -> level
        }
}
