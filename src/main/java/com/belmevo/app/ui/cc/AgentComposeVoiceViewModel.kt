/*
 * Forwards the compose bar's voice requests to StreamingVoiceManager and re-exposes its state and
 * event flows, plus the polisher's progress and results, without holding any state of its own.
 * Start, stop and cancel each pass the caller's owner through unchanged.
 */
package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel

import com.belmevo.app.voice.ComposerVoicePolished
import com.belmevo.app.voice.ComposerVoicePolisher
import com.belmevo.app.voice.ComposerVoicePolishing
import com.belmevo.app.voice.StreamingVoiceCompletion
import com.belmevo.app.voice.StreamingVoiceManager
import com.belmevo.app.voice.StreamingVoiceNotice
import com.belmevo.app.voice.StreamingVoiceOwner
import com.belmevo.app.voice.StreamingVoiceUiState

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** Exposes the streaming-voice and polishing services to the compose bar. */
@HiltViewModel
class AgentComposeVoiceViewModel @Inject constructor(
    private val streamingVoice: StreamingVoiceManager,
    polisher: ComposerVoicePolisher,
) : ViewModel() {
    /**
     * These properties hold the services' own flow instances, so collectors see exactly what the
     * services emit.
     */
    val state: StateFlow<StreamingVoiceUiState> = streamingVoice.state
    val notices: SharedFlow<StreamingVoiceNotice> = streamingVoice.notices
    val completions: SharedFlow<StreamingVoiceCompletion> = streamingVoice.completions
    /**
     * The polisher is read only here, during construction, and is not kept as a field.
     */
    val polishing: StateFlow<ComposerVoicePolishing?> = polisher.polishing
    val polishResults: SharedFlow<ComposerVoicePolished> = polisher.results

    /**
     * Returns the manager's start result as is, and sendOnRelease is false unless the caller
     * passes it.
     */
    fun start(owner: StreamingVoiceOwner, baseDraft: String, sendOnRelease: Boolean = false): Boolean =
        streamingVoice.start(owner, baseDraft, sendOnRelease)

    fun stop(owner: StreamingVoiceOwner) {
        streamingVoice.stop(owner)
    }

    fun cancel(owner: StreamingVoiceOwner) {
        streamingVoice.cancel(owner)
    }
}
