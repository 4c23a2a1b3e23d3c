package com.belmevo.app.ui.codex

import com.belmevo.app.ui.cc.AgentDisplayMode

private suspend fun CodexSessionViewModel.adoptSettledCreate(
  expected: String?,
  threadId: String,
  context: AgentDisplayMode.CodexDraftDeliveryContext,
) {
  // Only a context whose token still matches the expected one becomes the
  // pending-delivery context.
  if (expected != null && context.token == expected) pendingDraftDeliveryContext = context
  // Adoption runs even when expected is null or the token differs, and the composer text is kept.
  adoptCreatedSessionInPlace(threadId, delivered = true)
}
