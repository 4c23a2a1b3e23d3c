/*
 * Click handler asking the view model to resend a voice item's recording by id; non-Voice items
 * fail the cast.
 */
package com.belmevo.app.ui.home

internal class VoiceRetrySend(
    private val viewModel: HomeViewModel,
    private val item: HomeTimelineItem
) : () -> Unit {
    override fun invoke() {
        viewModel.retrySendRecording(
            (item as HomeTimelineItem.Voice).recording.id
        )
    }
}
