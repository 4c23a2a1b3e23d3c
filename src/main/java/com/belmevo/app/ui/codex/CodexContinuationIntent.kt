/*
 * Immutable record pairing a request id and turn id with a creation time and state string.
 */
package com.belmevo.app.ui.codex

data class CodexContinuationIntent(
    val requestId: String,
    val turnId: String,
    val createdAt: Long,
    val state: String
)
