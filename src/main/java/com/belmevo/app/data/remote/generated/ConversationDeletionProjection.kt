/*
 * Holds one conversation's deletion progress as decoded from JSON. Timestamps stay as strings,
 * state is an enum, and the tombstone revision is a BigInteger, so unlike a Long it has no fixed
 * range.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/** Conversation deletion projection. */
public data class ConversationDeletionProjection(
    val activeDeletedAt: String?,
    val backupExpiredAt: String?,
    val backupExpiresAt: String,
    val backupExpiryDelayedAt: String?,
    val conversationId: String,
    val liveDeletionDeadlineAt: String,
    val retentionBreachId: String?,
    val startedAt: String,
    val state: ConversationDeletionProjectionState,
    val tombstoneRevision: BigInteger,
) {
    public companion object {
        /**
         * Passes the type name, the JSON text and the target class to
         * FastClawNamedCodec.decodeNamed.
         */
        public fun decode(json: String): ConversationDeletionProjection =
            FastClawNamedCodec.decodeNamed(
                "ConversationDeletionProjection",
                json,
                ConversationDeletionProjection::class.java,
            )
    }
}
