/*
 * Click handler that passes the whole recording, not just its id, to the view model's play toggle.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.data.model.VoiceRecording

internal class VoiceRecordingPlayClick(
    private val viewModel: HomeViewModel,
    private val recording: VoiceRecording,
) : () -> Unit {
    override fun invoke() {
        viewModel.togglePlayRecording(recording)
    }
}
