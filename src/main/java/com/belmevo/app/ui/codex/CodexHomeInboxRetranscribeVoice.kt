/*
 * Captures onRetranscribeVoice and a VoiceRecording as a parameterless action forwarding that
 * recording on every call.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.VoiceRecording

internal class CodexHomeInboxRetranscribeVoice(
    private val onRetranscribeVoice: (VoiceRecording) -> Unit,
    private val voice: VoiceRecording,
) : () -> Unit {
    override fun invoke() {
        onRetranscribeVoice(voice)
    }
}
