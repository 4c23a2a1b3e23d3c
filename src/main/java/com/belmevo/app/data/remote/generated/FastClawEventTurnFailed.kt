/*
 * Describes a failed turn: terminal code, retryable flag and the user-facing message text.
 */
package com.belmevo.app.data.remote.generated

data class FastClawEventTurnFailed(
    val code: TurnTerminalCode,
    val kind: String,
    val retryable: Boolean,
    val userMessage: String,
)
