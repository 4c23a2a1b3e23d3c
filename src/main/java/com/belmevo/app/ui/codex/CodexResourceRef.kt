/*
 * Refers to a resource by id, scope, kind, version, status and capabilities, optionally with a
 * MIME type and a related item or turn.
 */
package com.belmevo.app.ui.codex

data class CodexResourceRef(
    val resourceId: String,
    val sourceScope: CodexScope,
    val kind: String,
    val mime: String? = null,
    val version: String,
    val status: String,
    val capabilities: CodexCapabilityFlags,
    val relatedItemId: String? = null,
    val relatedTurnId: String? = null,
)
