/*
 * Describes a finished turn; code may be null, and state is either succeeded or cancelled.
 */
package com.belmevo.app.data.remote.generated

data class FastClawEventTurnFinished(
    val code: TurnTerminalCode?,
    val kind: String,
    val state: FastClawEventTurnFinishedState,
)
