/*
 * Click handler that asks the view model to delete a recording, passing only its id.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.data.model.VoiceRecording

internal class VoiceRecordingDeleteClick(
    private val viewModel: HomeViewModel,
    private val recording: VoiceRecording,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteRecording(recording.id)
    }
}
