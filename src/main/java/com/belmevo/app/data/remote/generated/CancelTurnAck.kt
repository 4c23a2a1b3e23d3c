/*
 * Holds the acknowledgement of a cancel-turn request, decoded from JSON; disposition and state map
 * to enums, and terminalEventId is the only field that may be null.
 */
package com.belmevo.app.data.remote.generated

data class CancelTurnAck(
    val clientMessageId: String,
    val conversationId: String,
    val disposition: CancelTurnAckDisposition,
    val requestId: String,
    val state: CancelTurnAckState,
    val terminalEventId: String?,
    val turnId: String
) {
    companion object {
        fun decode(json: String): CancelTurnAck =
            FastClawNamedCodec.decodeNamed(
                "CancelTurnAck",
                json,
                CancelTurnAck::class.java
            )
    }
}
