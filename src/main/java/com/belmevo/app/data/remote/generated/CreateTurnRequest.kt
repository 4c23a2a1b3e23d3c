/*
 * Carries the ids and user input content needed to add a turn to a conversation, and builds that
 * request from JSON text.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class CreateTurnRequest(
    val clientMessageId: String,
    val content: List<UserInputContent>,
    val conversationId: String,
    val protocolVersion: BigInteger,
    val requestId: String,
    val turnId: String
) {
    companion object {
        /**
         * The same schema name string and class pattern is used by each decode in these requests.
         */
        fun decode(json: String): CreateTurnRequest = FastClawNamedCodec.decodeNamed("CreateTurnRequest", json, CreateTurnRequest::class.java)
    }
}
