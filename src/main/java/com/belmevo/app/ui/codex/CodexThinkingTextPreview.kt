/*
 * Holds preview text plus a flag marking it as truncated.
 */
package com.belmevo.app.ui.codex

internal data class CodexThinkingTextPreview(
    val text: String,
    val isTruncated: Boolean,
)
