/*
 * Click handler that asks the view model to retry sending a recording, identified by its id.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.data.model.VoiceRecording

internal class VoiceRecordingRetrySendClick(
    private val viewModel: HomeViewModel,
    private val recording: VoiceRecording,
) : () -> Unit {
    override fun invoke() {
        viewModel.retrySendRecording(recording.id)
    }
}
