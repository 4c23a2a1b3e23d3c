/*
 * Pairs a thinking disclosure's title with the icon shown beside it.
 */
package com.belmevo.app.ui.codex

data class CodexThinkingDisclosure(val title: String, val icon: CodexThinkingDisclosureIcon)
