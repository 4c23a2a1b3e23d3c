package com.belmevo.app.voice

import com.belmevo.app.audio.WavEncoder

/**
 * Turns captured PCM into text and leaves it as a draft: a dsh session draft or the chat input,
 * never a sent message.
 */
internal suspend fun VoiceCaptureManager.transcribeAndDispatch(pcm: ByteArray, target: ExternalAudioTarget) {
    val wav = WavEncoder.pcm16ToWav(pcm, 16_000, 1)
    pcm.fill(0)
    // Audio buffers are wiped as soon as they are no longer needed, even if transcription throws.
    val transcript = try {
        transcribeOrNull(wav, "app")
    } finally {
        wav.fill(0)
    }
    if (transcript == null) {
        // No transcript came back in time.
        _notices.emit(VoiceCaptureManager.Notice.TRANSCRIBE_TIMEOUT)
        return
    }
    if (transcript.isBlank() || VoiceCaptureManager.isFillerNoise(transcript)) {
        // Empty, or nothing but filler noise — not real speech.
        _notices.emit(VoiceCaptureManager.Notice.NO_SPEECH)
        return
    }
    // The account work must still be current before a draft is written anywhere.
    work.requireCurrent()
    // Every mode other than "dsh" goes to the chat input.
    if (target.mode == "dsh") {
        // Append a draft to the session selected when the capture started.
        dshStore.appendVoiceDraft(transcript, target.sessionKey.orEmpty())
    } else {
        // Fill the chat input instead of sending, only if the account is still the target's account.
        synchronized(accounts) {
            // The comparison and the draft write sit under one lock on accounts.
            if (accounts.state.value.account == target.account) {
                _pendingChatDraft.value = transcript
            }
        }
    }
}
