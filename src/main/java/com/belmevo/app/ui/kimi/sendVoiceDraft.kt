/*
 * Sends a voice draft through the store's sendVoiceTake, passing the draft first and the control
 * scope second.
 */
package com.belmevo.app.ui.kimi

import com.belmevo.app.ui.chat.ManagedAgentVoiceSend

internal suspend fun sendVoiceDraft(
  store: KimiStore,
  controlScope: String,
  draft: String,
): ManagedAgentVoiceSend.Result =
                          store.sendVoiceTake(draft, controlScope)
