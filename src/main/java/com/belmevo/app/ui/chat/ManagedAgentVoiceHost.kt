package com.belmevo.app.ui.chat

// Descriptor and callbacks only.
class ManagedAgentVoiceHost(
  val engine: String,
  val identity: String,
  val accountId: String,
  val sessionKey: String,
  val canDictate: Boolean,
  val draft: String,
  val currentIdentity: () -> String,
  val currentDraft: () -> String,
  val mutationPending: () -> Boolean,
  val applyDraft: (String, String, String?) -> Boolean,
  val canSendTake: () -> Boolean = { false },
  val sendTake: suspend (String) -> ManagedAgentVoiceSend.Result = {
    ManagedAgentVoiceSend.Result.KEEP_IN_DRAFT
  },
)
