/*
 * Payload for a delete mutation; kind is its only field.
 */
package com.belmevo.app.data.remote.generated

data class ConversationMutationRequestMutationDelete(
    val kind: String,
)
