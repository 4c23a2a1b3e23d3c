package com.belmevo.app.ui.settings

/** Display name of the initiator shown on activity rows. */
internal object ComputerLinkInitiator {
    /**
     * Null or unrecognised kinds fall back to Unknown; zh only changes the localised labels.
     */
    fun name(kind: String?, zh: Boolean): String = when (kind) {
        "cursor" -> "Cursor"
        "codex" -> "Codex"
        "claude" -> "Claude Code"
        "grok" -> "Grok"
        "quanemex" -> "Quanemex Agent"
        "cli" -> if (zh) "终端" else "Terminal"
        "human" -> if (zh) "你本人" else "You"
        else -> if (zh) "未知" else "Unknown"
    }
}
