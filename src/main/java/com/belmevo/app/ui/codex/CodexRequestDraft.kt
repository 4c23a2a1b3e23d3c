/*
 * Answers map each string key to a list of string values.
 */
package com.belmevo.app.ui.codex

data class CodexRequestDraft(
    val answers: Map<String, List<String>>,
)
