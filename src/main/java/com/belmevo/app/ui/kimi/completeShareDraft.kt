/*
 * Creates a session when the control scope still matches and, for shares, tells the draft whether
 * that produced a session by comparing the session id before and after.
 */
package com.belmevo.app.ui.kimi

import com.belmevo.app.ui.share.ManagedShareNewDraft

internal suspend fun completeShareDraft(
  store: KimiStore,
  controlScope: String,
  path: String,
  model: String,
  forShare: Boolean,
  shareNew: ManagedShareNewDraft,
) {
  // The id is read before creation, so an unchanged id is not mistaken for a new session.
  val oldSessionId = store.state.value.sessionId
  if (controlScope == store.controlScope) {
                          createKimiSession(store, path, model)
                        }
                        // This check runs even when the scope check skipped creation, and the
                        // unchanged id then leads to abandoned().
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
