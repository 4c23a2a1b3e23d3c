package com.belmevo.app.ui.codex

/**
 * Stored per key; once present, unresolved copies of that request are ignored.
 */
internal data class CodexRequestResolved(
    val evidence: String,
)
