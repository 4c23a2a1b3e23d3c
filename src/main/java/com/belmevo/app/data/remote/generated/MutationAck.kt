/*
 * Holds a mutation acknowledgement: request, turn, conversation and message ids, a BigInteger
 * sequence number, and a disposition.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class MutationAck(
    val clientMessageId: String,
    val conversationId: String,
    val disposition: MutationAckDisposition,
    val messageSequence: BigInteger,
    val requestId: String,
    val turnId: String,
    val userCommitEventId: String,
    val userMessageId: String,
) {
    companion object {
        /**
         * Passes the type name and target class to FastClawNamedCodec for parsing.
         */
        fun decode(json: String): MutationAck =
            FastClawNamedCodec.decodeNamed("MutationAck", json, MutationAck::class.java)
    }
}
