/*
 * Closed set of three mutation kinds, each wrapping its own payload class, so a when over it can
 * be exhaustive without an else branch.
 */
package com.belmevo.app.data.remote.generated

sealed interface ConversationMutationRequestMutation {
  data class Rename(val value: ConversationMutationRequestMutationRename) : ConversationMutationRequestMutation

  data class SetState(val value: ConversationMutationRequestMutationSetState) : ConversationMutationRequestMutation

  data class Delete(val value: ConversationMutationRequestMutationDelete) : ConversationMutationRequestMutation
}
