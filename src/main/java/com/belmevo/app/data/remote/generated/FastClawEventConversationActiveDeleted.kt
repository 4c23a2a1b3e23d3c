/*
 * Payload for "conversation.active_deleted": a deletion projection, plus the kind string.
 */
package com.belmevo.app.data.remote.generated

data class FastClawEventConversationActiveDeleted(
    val deletion: ConversationDeletionProjection,
    val kind: String
)
