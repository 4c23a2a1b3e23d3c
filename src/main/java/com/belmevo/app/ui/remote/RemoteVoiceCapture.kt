/*
 * Declares an owner-scoped voice capture exposing its UI state as a flow, where start reports with
 * a boolean.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.voice.StreamingVoiceOwner
import com.belmevo.app.voice.StreamingVoiceUiState
import kotlinx.coroutines.flow.StateFlow

interface RemoteVoiceCapture {
    val state: StateFlow<StreamingVoiceUiState>
    fun start(owner: StreamingVoiceOwner): Boolean
    fun stop(owner: StreamingVoiceOwner)
    fun cancel(owner: StreamingVoiceOwner)
}
