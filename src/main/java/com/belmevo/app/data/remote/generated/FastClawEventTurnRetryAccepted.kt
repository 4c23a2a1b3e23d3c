/*
 * Records an accepted retry, holding the retried turn's id and a user message id.
 */
package com.belmevo.app.data.remote.generated

data class FastClawEventTurnRetryAccepted(
    val kind: String,
    val retryOfTurnId: String,
    val userMessageId: String,
)
