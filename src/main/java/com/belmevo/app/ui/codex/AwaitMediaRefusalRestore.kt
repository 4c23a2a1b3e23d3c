package com.belmevo.app.ui.codex

import com.belmevo.app.ui.cc.AgentDraftRestore

/**
 * Returns whatever Boolean the request is completed with.
 */
private suspend fun awaitMediaRefusalRestore(request: AgentDraftRestore): Boolean {
  // Waits without a timeout until the restore request is completed.
  return request.result.await()
}
