/*
 * Carries one streamed text delta for a message, tagged with conversation, turn, message and event
 * ids, a cursor, and BigInteger protocol version and sequence values.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/** Live text delta for a message within a conversation turn. */
data class LiveDeltaFrame(
    val conversationId: String,

    val cursor: String,

    val eventId: String,

    val messageId: String,

    val protocolVersion: BigInteger,

    val sequence: BigInteger,

    val text: String,

    val turnId: String,
) {
    companion object {
        /**
         * Decoded under the schema name LiveDeltaFrame.
         */
        fun decode(json: String): LiveDeltaFrame = FastClawNamedCodec.decodeNamed(schema = "LiveDeltaFrame", json = json, type = LiveDeltaFrame::class.java)
    }
}
