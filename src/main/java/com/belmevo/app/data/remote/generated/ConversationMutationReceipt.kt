/*
 * Carries the outcome of a conversation mutation request: its request id, its disposition, an
 * optional commit event id and a typed response.
 */
package com.belmevo.app.data.remote.generated

public data class ConversationMutationReceipt(
    val commitEventId: String?,
    val disposition: ConversationMutationReceiptDisposition,
    val requestId: String,
    val response: ConversationMutationReceiptResponse,
) {
    public companion object {
        /**
         * Decodes through FastClawNamedCodec under the name ConversationMutationReceipt.
         */
        public fun decode(json: String): ConversationMutationReceipt =
            FastClawNamedCodec.decodeNamed(
                "ConversationMutationReceipt",
                json,
                ConversationMutationReceipt::class.java,
            )
    }
}
