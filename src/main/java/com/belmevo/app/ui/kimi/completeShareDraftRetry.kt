/*
 * Runs the same flow as completeShareDraft: it creates a session if the scope still matches, then
 * marks the share as created or abandoned.
 */
package com.belmevo.app.ui.kimi

import com.belmevo.app.ui.share.ManagedShareNewDraft

private suspend fun completeShareDraftRetry(
  store: KimiStore,
  controlScope: String,
  path: String,
  model: String,
  forShare: Boolean,
  shareNew: ManagedShareNewDraft,
) {
  val oldSessionId = store.state.value.sessionId
  if (controlScope == store.controlScope) {
            createKimiSession(store, path, model)
          }
          // When creation was skipped or left the session id unchanged or blank, the share is
          // abandoned.
          if (forShare) {
            val createdSessionId = store.state.value.sessionId
            // Only a new, non-blank session counts as the share's creation.
            if (createdSessionId.isNotBlank() && createdSessionId != oldSessionId) {
              shareNew.created(createdSessionId)
            } else {
              shareNew.abandoned()
            }
          }
}
