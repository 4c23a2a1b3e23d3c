/*
 * Payload for a set_state mutation, pairing kind with the target state.
 */
package com.belmevo.app.data.remote.generated

data class ConversationMutationRequestMutationSetState(
    val kind: String,
    val state: ConversationMutationRequestMutationSetStateState,
)
