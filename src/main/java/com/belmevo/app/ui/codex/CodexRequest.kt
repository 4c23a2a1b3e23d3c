/*
 * Request id, namespace and blocking are required, and every other field defaults to null.
 */
package com.belmevo.app.ui.codex

data class CodexRequest(
    val requestId: String,
    val namespace: String,
    val ownerEntityId: String? = null,
    val blocking: Boolean,
    val questions: List<Any>? = null,
    val availableDecisions: List<Any>? = null,
    val resolved: CodexRequestResolved? = null,
    val sourceItemId: String? = null,
    val questionIndex: Int? = null,
)
