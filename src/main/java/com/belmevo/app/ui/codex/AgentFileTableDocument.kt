package com.belmevo.app.ui.codex

/**
 * Carries table headers and data rows, and both parsers make each row exactly as wide as the
 * headers.
 */
internal data class AgentFileTableDocument(
    val headers: List<String>,
    val rows: List<List<String>>,
)
