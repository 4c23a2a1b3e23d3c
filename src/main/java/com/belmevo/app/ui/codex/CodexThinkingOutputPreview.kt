package com.belmevo.app.ui.codex

/**
 * Preview of thinking output lines; [isTruncated] defaults to whether any lines were omitted.
 */
internal data class CodexThinkingOutputPreview(
    val lines: List<String>,
    val omittedLines: Int?,
    val isTruncated: Boolean = omittedLines != null,
)
