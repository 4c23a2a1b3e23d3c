package com.belmevo.app.ui.codex

// ── File change helpers ───────────────────────────────────────────────────────

private data class FileChangeView(
    val filename: String,
    val verb: String,
    val added: Int,
    val removed: Int,
    val running: Boolean,
    val primaryPath: String,
)
