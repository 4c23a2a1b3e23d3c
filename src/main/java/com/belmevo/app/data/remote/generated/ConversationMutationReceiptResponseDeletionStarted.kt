/*
 * Payload of a receipt whose status is deletion_started, holding the deletion projection.
 */
package com.belmevo.app.data.remote.generated

data class ConversationMutationReceiptResponseDeletionStarted(
    val deletion: ConversationDeletionProjection,
    val status: String,
)
