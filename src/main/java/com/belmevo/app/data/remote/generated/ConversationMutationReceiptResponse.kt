/*
 * Models the mutation response as exactly one of three variants, each wrapping its own payload
 * type, so a when over it is exhaustive without an else branch.
 */
package com.belmevo.app.data.remote.generated

public sealed interface ConversationMutationReceiptResponse {
    public data class Committed(public val value: ConversationMutationReceiptResponseCommitted) : ConversationMutationReceiptResponse

    public data class DeletionStarted(public val value: ConversationMutationReceiptResponseDeletionStarted) : ConversationMutationReceiptResponse

    public data class Conflict(public val value: ConversationMutationReceiptResponseConflict) : ConversationMutationReceiptResponse
}
