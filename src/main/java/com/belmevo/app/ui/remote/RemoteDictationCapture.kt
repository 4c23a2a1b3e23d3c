package com.belmevo.app.ui.remote

import com.belmevo.app.voice.StreamingVoiceOwner
import com.belmevo.app.voice.StreamingVoiceUiState
import kotlinx.coroutines.flow.StateFlow

/** Voice capture surface used by the remote keyboard. */
interface RemoteDictationCapture {
    /** Current capture state. */
    val state: StateFlow<StreamingVoiceUiState>

    /**
     * Only start returns a result, so a refused start can be seen by the caller.
     */
    fun start(owner: StreamingVoiceOwner): Boolean
    fun stop(owner: StreamingVoiceOwner)
    fun cancel(owner: StreamingVoiceOwner)
}
