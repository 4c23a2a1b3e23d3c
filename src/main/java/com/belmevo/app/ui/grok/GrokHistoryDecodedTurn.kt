/*
 * Immutable value holding one turn's text and media, with an optional issue code and retry flag
 * that default to none and false.
 */
package com.belmevo.app.ui.grok

data class GrokHistoryDecodedTurn(
    val id: String,
    val kind: String,
    val text: String,
    val media: List<GrokHistoryDecodedMedia>,
    val issueCode: String? = null,
    val issueRetryable: Boolean = false,
)
