/*
 * Payload of a receipt whose status is committed, holding the resulting conversation.
 */
package com.belmevo.app.data.remote.generated

data class ConversationMutationReceiptResponseCommitted(
    val conversation: ConversationProjection,
    val status: String,
)
