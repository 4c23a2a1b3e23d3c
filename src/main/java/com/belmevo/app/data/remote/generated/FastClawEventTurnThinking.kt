/*
 * Reports a thinking turn with an optional summary that may be null.
 */
package com.belmevo.app.data.remote.generated

data class FastClawEventTurnThinking(
    val kind: String,
    val summary: String?,
)
