/*
 * Holds a conversation deletion receipt decoded from JSON.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/**
 * httpStatus and tombstoneRevision are BigInteger, so their size is not bounded by Int or Long.
 */
data class ConversationDeletedReceipt(
    val activeDeletionTimeReceipt: ActiveDeletionTimeReceipt?,
    val backupExpiresAt: String,
    val backupExpiryDelayedAt: String?,
    val conversationId: String,
    val deletionState: ConversationDeletedReceiptDeletionState,
    val disposition: ConversationDeletedReceiptDisposition,
    val httpStatus: BigInteger,
    val requestId: String,
    val retentionBreachId: String?,
    val tombstoneRevision: BigInteger,
) {
    companion object {
        /**
         * Decodes via FastClawNamedCodec, passing the name "ConversationDeletedReceipt" with the
         * target class.
         */
        fun decode(json: String): ConversationDeletedReceipt = FastClawNamedCodec.decodeNamed(
            "ConversationDeletedReceipt",
            json,
            ConversationDeletedReceipt::class.java,
        )
    }
}
