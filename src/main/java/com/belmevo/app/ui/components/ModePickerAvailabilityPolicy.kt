/*
 * Maps a picker mode id to availability, using either a per-engine online flag or a backend name
 * in the server's available set.
 */
package com.belmevo.app.ui.components

object ModePickerAvailabilityPolicy {
    /**
     * Unknown ids yield false; for example "cloud" needs "fastclaw" in the set.
     */
    fun isAvailable(
        modeId: String,
        serverAvailable: Set<String>,
        claudeCodeOnline: Boolean,
        codexOnline: Boolean,
        grokOnline: Boolean,
        cursorOnline: Boolean,
    ): Boolean = when (modeId) {
        "grokbuild" -> grokOnline
        "cursor" -> cursorOnline
        "myhermes" -> serverAvailable.contains("hermes")
        "myopenclaw" -> serverAvailable.contains("relay")
        "cloud" -> serverAvailable.contains("fastclaw")
        "codex" -> codexOnline
        "claudecode" -> claudeCodeOnline
        else -> false
    }
}
