/*
 * Links a tool call id to its kind and its completion outcome.
 */
package com.belmevo.app.data.remote.generated

data class FastClawEventToolCompleted(
    val callId: String,
    val kind: String,
    val outcome: FastClawEventToolCompletedOutcome
)
