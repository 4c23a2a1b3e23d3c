package com.belmevo.app.ui.remote

/** Reasons a remote dictation attempt can fail. */
enum class RemoteDictationFailure {
    /**
     * emptyFailure never yields MicrophoneDenied, NotDelivered or RestoreFailed.
     */
    MicrophoneDenied,
    MicrophoneUnavailable,
    NoSpeech,
    Network,
    Auth,
    Service,
    NotDelivered,
    RestoreFailed,
}
