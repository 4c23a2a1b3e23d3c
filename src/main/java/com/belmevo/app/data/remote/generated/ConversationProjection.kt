/*
 * Conversation record decoded from JSON, with ids, title and timestamps kept as strings, enum
 * states, and revisions held as BigInteger so they are not limited to Long range.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class ConversationProjection(
    val agentId: String,
    val contextFenceRevision: BigInteger,
    val contextState: ConversationProjectionContextState,
    val createdAt: String,
    val id: String,
    val revision: BigInteger,
    val state: ConversationProjectionState,
    val title: String,
    val updatedAt: String,
) {
    companion object {
        /**
         * Parsing goes through FastClawNamedCodec under the name "ConversationProjection".
         */
        fun decode(json: String): ConversationProjection = FastClawNamedCodec.decodeNamed("ConversationProjection", json, ConversationProjection::class.java)
    }
}
