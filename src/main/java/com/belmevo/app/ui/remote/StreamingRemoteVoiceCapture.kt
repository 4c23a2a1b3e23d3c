/*
 * Adapts StreamingVoiceManager to RemoteVoiceCapture, forwarding state, stop and cancel directly.
 * Unlike the dictation capture, start passes an empty base draft and sets no purpose, so the
 * manager's default applies.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.voice.StreamingVoiceManager
import com.belmevo.app.voice.StreamingVoiceOwner
import com.belmevo.app.voice.StreamingVoiceUiState
import kotlinx.coroutines.flow.StateFlow

class StreamingRemoteVoiceCapture(
    private val manager: StreamingVoiceManager,
) : RemoteVoiceCapture {
    override val state: StateFlow<StreamingVoiceUiState>
        get() = manager.state

    override fun start(owner: StreamingVoiceOwner): Boolean =
        manager.start(owner = owner, baseDraft = "")

    override fun stop(owner: StreamingVoiceOwner) = manager.stop(owner)

    override fun cancel(owner: StreamingVoiceOwner) = manager.cancel(owner)
}
