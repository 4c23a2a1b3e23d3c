/*
 * Classifies and orders cloud Grok sessions for a picker screen. taskStatus derives one
 * GrokSessionTaskStatus per session from flags, the pending prompt, activity, unread turns and
 * presence, and isAlive and rank build on it. landingSessions returns a capped list with the
 * current session first. makeFolderGroups leaves out the current session and splits the rest by
 * working directory into alive and dead lists. Recency is a timestamp string compared as text.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.time.Duration
import java.time.Instant

object GrokSessionPickerPolicy {
    /**
     * A blank or whitespace-only presence counts as "idle", so the "live" and "occupied" checks
     * never see padding.
     */
    fun presence(session: QuanemexCloudAPI.GrokSession): String =
        session.presence.trim().ifBlank { "idle" }

    fun isWorking(session: QuanemexCloudAPI.GrokSession): Boolean =
        session.activity == "working"

    fun showsLiveOnMac(session: QuanemexCloudAPI.GrokSession): Boolean =
        presence(session) == "live" || presence(session) == "occupied"

    /**
     * Unknown phases and null both return null, so the caller can show no label.
     */
    fun tuiStatusLabel(workPhase: String?): String? = when (workPhase) {
        "preparing" -> "Preparing"
        "responding" -> "Waiting for response"
        "thinking" -> "Thinking"
        "working" -> "Working"
        else -> null
    }

    /** Parses an ISO-8601 instant into epoch millis; null when blank or unparsable. */
    fun phaseStartMillis(raw: String?): Long? {
        // A null raw value becomes an empty string, so null and blank input both return null here.
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        return runCatching { Instant.parse(trimmed).toEpochMilli() }.getOrNull()
    }

    /**
     * These four statuses are always alive. COMPLETED and IDLE count only when presence is exactly
     * "live", so "occupied" alone does not.
     */
    fun isAlive(session: QuanemexCloudAPI.GrokSession): Boolean = when (taskStatus(session)) {
        GrokSessionTaskStatus.AWAITING_APPROVAL,
        GrokSessionTaskStatus.NEEDS_INPUT,
        GrokSessionTaskStatus.WORKING,
        GrokSessionTaskStatus.LIVE -> true
        GrokSessionTaskStatus.COMPLETED,
        GrokSessionTaskStatus.IDLE -> presence(session) == "live"
    }

    fun taskStatus(session: QuanemexCloudAPI.GrokSession): GrokSessionTaskStatus = when {
        // Checks run in order and the first match wins. A pending prompt id means approval even
        // without the flag, and an unread turn outranks live presence.
        session.activeFlags.toSet().contains("waitingOnApproval") ||
            !session.pendingPromptId.isNullOrBlank() ->
            GrokSessionTaskStatus.AWAITING_APPROVAL
        session.activeFlags.toSet().contains("waitingOnUserInput") ->
            GrokSessionTaskStatus.NEEDS_INPUT
        isWorking(session) -> GrokSessionTaskStatus.WORKING
        session.hasUnreadTurn -> GrokSessionTaskStatus.COMPLETED
        presence(session) == "live" || presence(session) == "occupied" ->
            GrokSessionTaskStatus.LIVE
        else -> GrokSessionTaskStatus.IDLE
    }

    /**
     * Falls back to updatedAt, then to an empty string, when lastActiveAt is missing or blank.
     */
    fun recency(session: QuanemexCloudAPI.GrokSession): String =
        session.lastActiveAt?.trim().orEmpty().ifBlank {
            session.updatedAt.orEmpty()
        }

    /**
     * Approval and input share the top rank, so recency orders sessions within it.
     */
    private fun rank(session: QuanemexCloudAPI.GrokSession): Int = when (taskStatus(session)) {
        GrokSessionTaskStatus.AWAITING_APPROVAL,
        GrokSessionTaskStatus.NEEDS_INPUT -> 5
        GrokSessionTaskStatus.WORKING -> 4
        GrokSessionTaskStatus.COMPLETED -> 3
        GrokSessionTaskStatus.LIVE -> 2
        GrokSessionTaskStatus.IDLE -> 1
    }

    /** Landing list: current first, then by task status rank, then recency. */
    fun landingSessions(
        sessions: List<QuanemexCloudAPI.GrokSession>,
        currentKey: String,
        limit: Int = 8,
    ): List<QuanemexCloudAPI.GrokSession> =
        sessions
            .sortedWith(
                compareByDescending<QuanemexCloudAPI.GrokSession> { it.key == currentKey }
                    .thenByDescending { rank(it) }
                    .thenByDescending { recency(it) },
            )
            .take(limit.coerceAtLeast(0))

    fun makeFolderGroups(
        sessions: List<QuanemexCloudAPI.GrokSession>,
        currentKey: String,
        offline: Boolean,
    ): List<GrokSessionFolderGroup> {
        // The current session is dropped here, while landingSessions pins it first.
        val rest = sessions.filter { it.key != currentKey }
        return rest
            .groupBy { it.cwd }
            .map { (cwd, group) ->
                val sorted = group.sortedByDescending { recency(it) }
                // Offline, every session goes in alive, so the folder groups end up ordered by
                // recency alone.
                if (offline) {
                    GrokSessionFolderGroup(project = cwd, alive = sorted, dead = emptyList())
                } else {
                    GrokSessionFolderGroup(
                        project = cwd,
                        alive = sorted.filter { isAlive(it) },
                        dead = sorted.filter { !isAlive(it) },
                    )
                }
            }
            .sortedWith(
                compareByDescending<GrokSessionFolderGroup> { it.alive.isNotEmpty() }
                    .thenByDescending { group -> (group.alive + group.dead).maxOfOrNull { recency(it) }.orEmpty() },
            )
    }

    fun subtitle(cwd: String, updatedAt: String?, isZh: Boolean, now: Instant = Instant.now()): String {
        // For "/a/proj/" the trailing slash is trimmed and the last segment gives "/proj". A
        // root-only path gives no name.
        val name = cwd.trimEnd('/').substringAfterLast('/').takeIf { it.isNotEmpty() }?.let {
            "/$it"
        }
        val updatedAgo = updatedAt?.let { raw ->
            runCatching { Instant.parse(raw) }.getOrNull()?.let { updated ->
                val secs = Duration.between(updated, now).seconds.coerceAtLeast(0)
                // Example: an update 5400 seconds ago gives 5400/3600 = 1, so "1h ago". Future
                // times clamp to zero and read "just now", and an unparsable timestamp gives no
                // age.
                when {
                    secs < 60 -> if (isZh) "刚刚" else "just now"
                    secs < 3600 -> if (isZh) "${secs / 60} 分钟前" else "${secs / 60}m ago"
                    secs < 86400 -> if (isZh) "${secs / 3600} 小时前" else "${secs / 3600}h ago"
                    else -> if (isZh) "${secs / 86400} 天前" else "${secs / 86400}d ago"
                }
            }
        }
        // Missing parts are skipped, so "/proj · 1h ago" shrinks to one part or to an empty
        // string.
        return listOfNotNull(name, updatedAgo).joinToString(" · ")
    }
}
