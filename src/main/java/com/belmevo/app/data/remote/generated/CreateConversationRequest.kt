/*
 * Carries the agent id, protocol version and request id for a new conversation, and builds one
 * from JSON text through the named codec.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class CreateConversationRequest(
    val agentId: String,
    val protocolVersion: BigInteger,
    val requestId: String
) {
    companion object {
        fun decode(json: String): CreateConversationRequest = FastClawNamedCodec.decodeNamed("CreateConversationRequest", json, CreateConversationRequest::class.java)
    }
}
