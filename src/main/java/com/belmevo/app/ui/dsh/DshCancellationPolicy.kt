/*
 * Builds the cancel payload for a queued operation, or null unless acting is allowed, identities
 * match, and the id is non-blank, queued and not yet pending.
 */
package com.belmevo.app.ui.dsh

import org.json.JSONObject

object DshCancellationPolicy {
  fun queuedPayload(
    operationId: String,
    expected: DshCommandIdentity,
    current: DshCommandIdentity,
    canAct: Boolean,
    queuedIds: Set<String>,
    pendingIds: Set<String> = emptySet(),
  ): JSONObject? =
    if (!canAct || !expected.matches(current) || operationId.isBlank() ||
      operationId !in queuedIds || operationId in pendingIds) {
      null
    } else {
      JSONObject().put("expectedOperationId", operationId)
    }
}
