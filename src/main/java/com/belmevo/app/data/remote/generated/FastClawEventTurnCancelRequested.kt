/*
 * Carries a cancel-request event, pairing the kind tag with the request's identifier.
 */
package com.belmevo.app.data.remote.generated

data class FastClawEventTurnCancelRequested(
    val cancelRequestId: String,
    val kind: String,
)
