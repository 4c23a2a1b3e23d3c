/*
 * Adapts StreamingVoiceManager to RemoteDictationCapture: state is read straight from the manager,
 * and start always begins with an empty base draft and the DICTATION purpose. stop and cancel pass
 * the owner through, and start returns the manager's result unchanged.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.voice.StreamingCapturePurpose
import com.belmevo.app.voice.StreamingVoiceManager
import com.belmevo.app.voice.StreamingVoiceOwner
import com.belmevo.app.voice.StreamingVoiceUiState
import kotlinx.coroutines.flow.StateFlow

class StreamingRemoteDictationCapture(
    private val manager: StreamingVoiceManager,
) : RemoteDictationCapture {
    override val state: StateFlow<StreamingVoiceUiState>
        get() = manager.state

    override fun start(owner: StreamingVoiceOwner): Boolean = manager.start(
        owner = owner,
        baseDraft = "",
        purpose = StreamingCapturePurpose.DICTATION,
    )

    override fun stop(owner: StreamingVoiceOwner) = manager.stop(owner)

    override fun cancel(owner: StreamingVoiceOwner) = manager.cancel(owner)
}
