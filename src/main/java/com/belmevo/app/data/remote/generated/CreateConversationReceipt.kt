/*
 * Result of creating a conversation: the resulting projection, its disposition, and the request
 * and commit event ids, decoded by name through FastClawNamedCodec.
 */
package com.belmevo.app.data.remote.generated

data class CreateConversationReceipt(
    val commitEventId: String,
    val conversation: ConversationProjection,
    val disposition: CreateConversationReceiptDisposition,
    val requestId: String,
) {
    companion object {
        fun decode(json: String): CreateConversationReceipt = FastClawNamedCodec.decodeNamed("CreateConversationReceipt", json, CreateConversationReceipt::class.java)
    }
}
