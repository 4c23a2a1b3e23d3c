/*
 * Holds one decoded stream event with its conversation, cursor, sequence and timing fields, and
 * works out whether a reader may move its cursor past that event. Decoding goes through
 * FastClawNamedCodec under a fixed schema name.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class EventEnvelope(
    val compatibility: EventEnvelopeCompatibility,
    val conversationId: String,
    val cursor: String,
    val event: FastClawEvent,
    val eventId: String,
    val occurredAt: String,
    val protocolVersion: BigInteger,
    val sequence: BigInteger,
    val turnId: String?,
) {
    enum class CursorDecision {
        ADVANCE,
        STOP,
    }

    // A required event this client does not understand must not be skipped past.
    val cursorDecision: CursorDecision
        get() = if (event is FastClawEvent.UnknownRequired) {
            CursorDecision.STOP
        } else {
            // Every event that is not UnknownRequired lets the cursor move on, including ignorable
            // ones.
            CursorDecision.ADVANCE
        }

    companion object {
        fun decode(json: String): EventEnvelope = FastClawNamedCodec.decodeNamed(
            schema = "EventEnvelope",
            json = json,
            type = EventEnvelope::class.java,
        )
    }
}
