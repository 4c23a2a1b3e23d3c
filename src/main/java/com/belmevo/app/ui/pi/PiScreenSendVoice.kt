/*
 * Forwards the draft and control scope to store.sendVoiceTake and returns its result.
 */
package com.belmevo.app.ui.pi

import com.belmevo.app.ui.chat.ManagedAgentVoiceSend

internal suspend fun sendVoice(
    store: PiStore,
    controlScope: String,
    draft: String
): ManagedAgentVoiceSend.Result = store.sendVoiceTake(draft, controlScope)
