/*
 * Click handler that asks the view model to transcribe a recording again, identified by its id.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.data.model.VoiceRecording

internal class VoiceRecordingRetranscribeClick(
    private val viewModel: HomeViewModel,
    private val recording: VoiceRecording,
) : () -> Unit {
    override fun invoke() {
        viewModel.reTranscribeRecording(recording.id)
    }
}
