/*
 * Holds a conversation deletion projection together with its kind string.
 */
package com.belmevo.app.data.remote.generated

data class FastClawEventConversationDeletionStarted(
    val deletion: ConversationDeletionProjection,
    val kind: String
)
