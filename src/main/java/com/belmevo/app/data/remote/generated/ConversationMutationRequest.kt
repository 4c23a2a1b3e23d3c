/*
 * Request carrying one mutation for a conversation along with ifMatchRevision, protocolVersion and
 * requestId; decode hands the JSON text and this type's name to FastClawNamedCodec.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class ConversationMutationRequest(
    val conversationId: String,
    val ifMatchRevision: BigInteger,
    val mutation: ConversationMutationRequestMutation,
    val protocolVersion: BigInteger,
    val requestId: String,
) {
  companion object {
    fun decode(json: String): ConversationMutationRequest =
        FastClawNamedCodec.decodeNamed("ConversationMutationRequest", json, ConversationMutationRequest::class.java)
  }
}
