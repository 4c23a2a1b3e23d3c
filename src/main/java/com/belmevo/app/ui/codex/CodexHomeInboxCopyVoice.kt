/*
 * Pairs a callback with one VoiceRecording; invoking it passes that recording to the callback.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.VoiceRecording

internal class CodexHomeInboxCopyVoice(
    private val onCopyVoice: (VoiceRecording) -> Unit,
    private val voice: VoiceRecording,
) : () -> Unit {
    override fun invoke() {
        onCopyVoice(voice)
    }
}
