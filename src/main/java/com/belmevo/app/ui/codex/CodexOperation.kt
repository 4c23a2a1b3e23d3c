/*
 * Describes one operation by its id, scope, action name and payload digest, with optional turn,
 * owner, request, resource and precondition references.
 */
package com.belmevo.app.ui.codex

data class CodexOperation(
    val operationId: String,
    val scope: CodexScope,
    val action: String,
    val capturedTurnId: String? = null,
    val capturedOwnerId: String? = null,
    val requestId: String? = null,
    val resourceId: String? = null,
    val preconditionVersion: String? = null,
    val payloadDigest: String,
)
