/*
 * Decides which status strings count as noise, what a banner should say, which transcript entry
 * kinds are displayable, and which title stays on screen. bannerText drops empty input and
 * anything isControlNoise accepts (which includes isBenignStatus), then asks
 * AgentBridgeChainPolicy whether the text is a bridge-offline RPC error.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.ui.components.AgentBridgeChainPolicy
import com.belmevo.app.util.L10n

/** Banner and transcript filtering rules for the Grok session reader. */
object GrokTranscriptPolicy {
    fun isBenignStatus(raw: String): Boolean =
        when (raw.trim().lowercase()) {
            "cancel", "canceled", "cancelled" -> true
            else -> false
        }

    /**
     * Null or blank input is not noise, so bannerText checks emptiness itself. English phrases
     * match case-insensitively, while the non-Latin phrases are compared as given. "-32601" counts
     * only alongside "method not found".
     */
    fun isControlNoise(raw: String?): Boolean {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return false
        if (isBenignStatus(text)) return true
        val lower = text.lowercase()
        return lower.contains("network connection was lost") ||
            lower.contains("nsurlerrornetworkconnectionlost") ||
            text.contains("网络连接已中断") ||
            text.contains("网络连接丢失") ||
            lower.contains("the request timed out") ||
            (lower.contains("-32601") && lower.contains("method not found")) ||
            lower == "cancel_failed" ||
            lower.contains("cancel timeout")
    }

    /** Banner text, or null when the string is empty or control/status noise. */
    fun bannerText(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty() || isControlNoise(trimmed)) return null
        // This check runs only after noise filtering, and it swaps the raw text for the localized
        // message.
        if (AgentBridgeChainPolicy.isBridgeOfflineRpc(null, trimmed)) {
            return L10n.grokBridgeOffline
        }
        return trimmed
    }

    fun isDisplayableKind(kind: String): Boolean =
        kind in setOf("user", "thought", "text", "tool_call", "tool_call_update", "plan", "error", "unavailable")

    /**
     * A non-blank last prompt always wins over the session title; for example ("Chat", "  Build ")
     * gives "Build".
     */
    fun stickySessionTitle(sessionTitle: String, lastPrompt: String): String {
        val p = lastPrompt.trim()
        if (p.isNotEmpty()) return p
        return sessionTitle.trim()
    }
}
