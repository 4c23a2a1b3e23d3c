/*
 * Holds one received message with its content parts, role, state and ordering numbers, and decode
 * builds it from a JSON string through FastClawNamedCodec.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class MessageProjection(
    val clientMessageId: String?,
    val content: List<MessageContent>,
    val conversationId: String,
    val createdAt: String,
    val id: String,
    val messageSequence: BigInteger,
    val replyToMessageId: String?,
    val revision: BigInteger,
    val role: MessageProjectionRole,
    val state: MessageProjectionState,
    val turnId: String?
) {
    companion object {
        fun decode(json: String): MessageProjection = FastClawNamedCodec.decodeNamed("MessageProjection", json, MessageProjection::class.java)
    }
}
