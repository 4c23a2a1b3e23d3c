package com.belmevo.app.ui.codex

/**
 * Text with links and send markers removed, plus attachments in link order.
 */
internal data class CodexPendingDisplay(
    val text: String,
    val attachments: List<CodexPendingAttachment>,
)
