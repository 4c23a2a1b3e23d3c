/*
 * Models a committed mutation receipt as one of six variants, each wrapping a single payload
 * object. The adapter picks the variant when reading JSON and unwraps it when writing, so callers
 * can branch over the variants with an exhaustive when.
 */
package com.belmevo.app.data.remote.generated

sealed interface MutationStatusResponseCommittedReceipt {
    data class Mutationack(val value: MutationAck) : MutationStatusResponseCommittedReceipt

    data class Cancelturnack(val value: CancelTurnAck) : MutationStatusResponseCommittedReceipt

    data class Createconversationreceipt(val value: CreateConversationReceipt) : MutationStatusResponseCommittedReceipt

    data class Conversationdeletedreceipt(val value: ConversationDeletedReceipt) : MutationStatusResponseCommittedReceipt

    data class Conversationmutationreceipt(val value: ConversationMutationReceipt) : MutationStatusResponseCommittedReceipt

    data class Signedtoolapprovaldecision(val value: SignedToolApprovalDecision) : MutationStatusResponseCommittedReceipt

}
