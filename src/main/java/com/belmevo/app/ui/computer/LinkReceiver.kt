package com.belmevo.app.ui.computer

enum class LinkReceiver(
    val wire: String,
    val displayName: String,
) {
    QUANEMEX("quanemex", "Quanemex Agent"),
    CLAUDE("claude", "Claude Code"),
    CODEX("codex", "Codex"),
    CURSOR("cursor", "Cursor"),
    GROK("grok", "Grok Build"),
    OPENCODE("opencode", "OpenCode");

    companion object {
        /**
         * A null or unrecognised wire name falls back to QUANEMEX instead of failing.
         */
        fun of(wire: String?): LinkReceiver =
            entries.firstOrNull { it.wire == wire } ?: QUANEMEX
    }
}
