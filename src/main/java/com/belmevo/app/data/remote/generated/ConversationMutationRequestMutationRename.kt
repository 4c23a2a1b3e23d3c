/*
 * Payload for a rename mutation, carrying kind and title, both of which the adapter checks for.
 */
package com.belmevo.app.data.remote.generated

data class ConversationMutationRequestMutationRename(
    val kind: String,
    val title: String,
)
