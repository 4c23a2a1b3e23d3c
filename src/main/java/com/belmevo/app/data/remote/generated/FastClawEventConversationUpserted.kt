/*
 * Pairs an upserted conversation projection with its event kind string.
 */
package com.belmevo.app.data.remote.generated

data class FastClawEventConversationUpserted(
    val conversation: ConversationProjection,
    val kind: String
)
