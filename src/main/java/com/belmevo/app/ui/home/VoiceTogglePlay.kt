/*
 * Click handler passing a voice item's whole recording, not its id, to togglePlayRecording;
 * non-Voice items fail the cast.
 */
package com.belmevo.app.ui.home

internal class VoiceTogglePlay(
    private val viewModel: HomeViewModel,
    private val item: HomeTimelineItem
) : () -> Unit {
    override fun invoke() {
        viewModel.togglePlayRecording(
            (item as HomeTimelineItem.Voice).recording
        )
    }
}
