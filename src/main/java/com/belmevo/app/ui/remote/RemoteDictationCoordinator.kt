package com.belmevo.app.ui.remote

import com.belmevo.app.voice.StreamingCaptureFailure
import com.belmevo.app.voice.StreamingVoiceNotice

/** Maps the cause of an empty capture to a dictation failure; a capture failure takes precedence. */
internal fun emptyFailure(notice: StreamingVoiceNotice?, failure: StreamingCaptureFailure?) = when (failure) {
    StreamingCaptureFailure.AUTH -> RemoteDictationFailure.Auth
    StreamingCaptureFailure.NETWORK -> RemoteDictationFailure.Network
    StreamingCaptureFailure.SERVICE -> RemoteDictationFailure.Service
    // Notices are consulted only when no capture failure is given.
    null -> when (notice) {
        // A missing permission maps to MicrophoneUnavailable, not MicrophoneDenied.
        StreamingVoiceNotice.NO_PERMISSION -> RemoteDictationFailure.MicrophoneUnavailable
        StreamingVoiceNotice.NETWORK_ERROR -> RemoteDictationFailure.Network
        // A timeout counts as a service failure, not as no speech.
        StreamingVoiceNotice.TIMEOUT -> RemoteDictationFailure.Service
        else -> RemoteDictationFailure.NoSpeech
    }
}
