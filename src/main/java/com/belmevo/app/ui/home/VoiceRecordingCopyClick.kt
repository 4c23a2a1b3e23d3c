/*
 * Click handler that copies a recording's transcript to the clipboard through copyToClipboard on
 * the context.
 */
package com.belmevo.app.ui.home

import android.content.Context
import com.belmevo.app.data.model.VoiceRecording

internal class VoiceRecordingCopyClick(
    private val context: Context,
    private val recording: VoiceRecording,
) : () -> Unit {
    override fun invoke() {
        context.copyToClipboard(recording.transcript)
    }
}
