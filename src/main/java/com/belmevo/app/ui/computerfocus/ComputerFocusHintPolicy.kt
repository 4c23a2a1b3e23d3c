package com.belmevo.app.ui.computerfocus

import com.belmevo.app.service.PushSessionPolicy
import org.json.JSONObject

object ComputerFocusHintPolicy {
    data class Focus(
        val engine: String,
        val sessionId: String,
        val sourceDeviceId: String,
        val idleSeconds: Double?,
        val observedAt: Long,
    )

    const val MIN_INTERVAL_MS = 60_000L
    /** Sessions idle longer than this are ignored. */
    const val MAX_IDLE_SECONDS = 15 * 60.0
    /** Idle below this counts as live. */
    const val LIVE_IDLE_SECONDS = 60.0

    /**
     * Only these four engines are accepted by parse and accepts. Claude maps to "cc".
     */
    fun source(engine: String): String? = when (engine) {
        "grok" -> "grok"
        "cursor" -> "cursor"
        "codex" -> "codex"
        "claude" -> "cc"
        else -> null
    }

    fun parse(json: JSONObject?): Focus? {
        json ?: return null
        val engine = json.optString("engine")
        source(engine) ?: return null
        val sessionId = json.optString("sessionId")
        if (sessionId.isBlank()) return null
        val sourceDeviceId = json.optString("sourceDeviceId")
        if (sourceDeviceId.isBlank()) return null
        // A missing key, a JSON null, a non-numeric value (NaN) or a negative value all mean
        // unknown idle.
        val idle = if (json.isNull("idleSeconds")) null
            else json.optDouble("idleSeconds").takeIf { !it.isNaN() && it >= 0 }
        // observedAt is 0 when absent.
        return Focus(engine, sessionId, sourceDeviceId, idle, json.optLong("observedAt"))
    }

    /**
     * The first ask is always allowed. After an ask at 0 ms, the next is allowed at 60_000.
     */
    fun shouldAsk(lastAskedAt: Long?, now: Long): Boolean =
        lastAskedAt == null || now - lastAskedAt >= MIN_INTERVAL_MS

    // Stable identity for session + per-session dismissal.
    fun key(focus: Focus): String =
        "${focus.sourceDeviceId}|${focus.engine}|${focus.sessionId}"

    fun accepts(
        focus: Focus,
        askedDeviceId: String,
        current: PushSessionPolicy.Target?,
        dismissed: Set<String>,
    ): Boolean {
        // Unknown engines are rejected. Unknown idle counts as 0, so it passes the idle limit.
        val s = source(focus.engine) ?: return false
        // Only a session from the device that asked.
        if (focus.sourceDeviceId != askedDeviceId) return false
        // Dismissed for this exact session.
        if (key(focus) in dismissed) return false
        // Idle too long to be offered.
        if ((focus.idleSeconds ?: 0.0) > MAX_IDLE_SECONDS) return false
        // Accepted unless it already matches the current target's source, session and device.
        return current == null || current.source != s ||
            current.sessionId != focus.sessionId ||
            current.sourceDeviceId != focus.sourceDeviceId
    }

    /** Idle under a minute counts as live. */
    fun isLive(idleSeconds: Double?): Boolean =
        idleSeconds != null && idleSeconds < LIVE_IDLE_SECONDS

    /** Whole minutes idle, floored at 1. */
    fun minutesAgo(idleSeconds: Double?): Int? =
        idleSeconds?.let { maxOf(1, (it / 60.0).toInt()) }

    /** Codex only: an approval or reply wait from the active flags, or a pending status. */
    fun attention(source: String, status: String?, activeFlags: List<String>?): ComputerFocusAttention? {
        if (source != "codex") return null
        val flags = activeFlags ?: emptyList()
        return when {
            "waitingOnApproval" in flags -> ComputerFocusAttention.APPROVAL
            "waitingOnUserInput" in flags -> ComputerFocusAttention.REPLY
            // The flags are checked before status, and approval before reply, when both flags are
            // set.
            status == "pending" -> ComputerFocusAttention.APPROVAL
            else -> null
        }
    }

    /**
     * Any other source falls back to Grok.
     */
    fun engineTitle(source: String): String = when (source) {
        "codex" -> "Codex"
        "cc" -> "Claude Code"
        "cursor" -> "Cursor"
        else -> "Grok"
    }
}
