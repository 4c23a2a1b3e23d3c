/*
 * Carries a turn-accepted event: its kind tag plus the user's message projection.
 */
package com.belmevo.app.data.remote.generated

data class FastClawEventTurnAccepted(
    val kind: String,
    val userMessage: MessageProjection,
)
