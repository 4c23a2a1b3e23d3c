/*
 * Click handler copying a voice item's transcript to the clipboard; the cast throws at click time
 * if item is not Voice.
 */
package com.belmevo.app.ui.home

import android.content.Context

internal class VoiceCopyTranscript(
    private val context: Context,
    private val item: HomeTimelineItem
) : () -> Unit {
    override fun invoke() {
        context.copyToClipboard(
            (item as HomeTimelineItem.Voice).recording.transcript
        )
    }
}
