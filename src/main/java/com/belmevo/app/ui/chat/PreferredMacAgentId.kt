package com.belmevo.app.ui.chat

/**
 * Typed wrapper over a raw Mac agent id string.
 *
 * Unknown ids display as their raw string.
 */
data class PreferredMacAgentId(val raw: String) {
    /**
     * Branches match by data-class equality on raw, so any instance built from "codex" shows as
     * Codex. Matching is case-sensitive, so "Codex" shows raw.
     */
    val displayName: String
        get() = when (this) {
            CC -> "Claude Code"
            CODEX -> "Codex"
            OPENCODE -> "OpenCode"
            GROK -> "Grok"
            CURSOR -> "Cursor"
            else -> raw
        }

    /** Id used by the agent display preferences, where Claude Code is "claude". */
    val displayPreferenceId: String
        get() = if (this == CC) "claude" else raw

    companion object {
        val CC = PreferredMacAgentId("cc")
        val CODEX = PreferredMacAgentId("codex")
        val OPENCODE = PreferredMacAgentId("opencode")
        val GROK = PreferredMacAgentId("grok")
        val CURSOR = PreferredMacAgentId("cursor")

        /** Display order of the known agents. */
        val DISPLAY_ORDER: List<PreferredMacAgentId> = listOf(CC, CODEX, CURSOR, GROK, OPENCODE)
    }
}
