/*
 * Models each stage of a remote dictation round as a sealed set of phases, and for each phase says
 * whether a new press is accepted and how long its display lasts before clearing itself.
 */
package com.belmevo.app.ui.remote

sealed interface RemoteDictationPhase {
    data object Idle : RemoteDictationPhase
    data object Listening : RemoteDictationPhase
    data object Recognizing : RemoteDictationPhase
    data object Polishing : RemoteDictationPhase
    data class Inserted(val restorable: Boolean) : RemoteDictationPhase
    data class Quota(val prompt: RemoteDictationQuotaPrompt) : RemoteDictationPhase
    data object Restoring : RemoteDictationPhase
    data object Restored : RemoteDictationPhase
    data class Failed(val failure: RemoteDictationFailure) : RemoteDictationPhase

    /**
     * Busy phases (listening, recognizing, polishing, restoring) ignore presses, while resting,
     * result and error phases accept one.
     */
    val acceptsPress: Boolean
        get() = when (this) {
            is Quota, Idle, is Inserted, Restored, is Failed -> true
            Listening, Recognizing, Polishing, Restoring -> false
        }

    val autoDismissMillis: Long?
        get() = when (this) {
            is Inserted -> if (restorable) 4_000L else 1_500L
            Restored -> 1_500L
            is Failed -> when (failure) {
                // Null means the phase does not clear itself, as with NotDelivered and every busy
                // phase.
                RemoteDictationFailure.NotDelivered -> null
                RemoteDictationFailure.MicrophoneDenied -> 6_000L
                RemoteDictationFailure.NoSpeech,
                RemoteDictationFailure.MicrophoneUnavailable -> 3_000L
                RemoteDictationFailure.Network,
                RemoteDictationFailure.Auth,
                RemoteDictationFailure.Service,
                RemoteDictationFailure.RestoreFailed -> 4_000L
            }
            is Quota -> prompt.autoDismissMillis
            Idle, Listening, Recognizing, Polishing, Restoring -> null
        }
}
