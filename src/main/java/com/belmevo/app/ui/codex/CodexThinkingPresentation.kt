/*
 * Carries thinking summary text, a dot-animation flag and an optional disclosure.
 */
package com.belmevo.app.ui.codex

data class CodexThinkingPresentation(
    val summary: String,
    val animateDot: Boolean,
    val disclosure: CodexThinkingDisclosure?,
)
