package com.belmevo.app.voice

/**
 * The composer voice contracts as one pure decision: gesture, completion
 * action (tap, hold-to-send, filler guard, transcription failure) and outcome.
 */
internal object LiveVoiceComposerPolicy {
    /**
     * What to do with a completed live-voice capture.
     *
     * - [DRAFT]   tap capture: the transcript is already appended to the
     *   composer; leave it there for the user to review and send.
     * - [SEND]    hold-and-release: send the transcript as one user message.
     * - [DISCARD] hold-and-release with nothing usable (empty or filler-only):
     *   no message, and nothing to recover.
     * - [RECOVER] a failure: restore the draft and offer the recovered
     *   transcript for insertion, never for silent auto-send.
     */
    enum class Action { DRAFT, SEND, DISCARD, RECOVER }

    /**
     * The gesture to act on. A capture meant to send on release that was
     * classified as a TAP is treated as a HOLD, so it never degrades to a
     * tap-draft.
     */
    fun gesture(
        classified: StreamingVoiceGesture,
        sendOnRelease: Boolean,
    ): StreamingVoiceGesture =
        if (sendOnRelease && classified == StreamingVoiceGesture.TAP) {
            StreamingVoiceGesture.HOLD
        } else {
            classified
        }

    /**
     * Order matters. Without send-on-release the result is DRAFT even after a failure. A blank
     * transcript is discarded before the failure check, so there is nothing to recover. A failure
     * is checked before the filler guard, so filler-only text from a failed capture is still
     * recovered rather than discarded.
     */
    fun action(completion: StreamingVoiceCompletion): Action = when {
        !completion.sendOnRelease -> Action.DRAFT
        completion.transcript.isBlank() -> Action.DISCARD
        completion.failure != null -> Action.RECOVER
        VoiceCaptureManager.isFillerNoise(completion.transcript) -> Action.DISCARD
        else -> Action.SEND
    }

    /**
     * Apply [action] against [send]. Returns the resolution the UI shows; the
     * [send] callback is invoked at most once, only for [Action.SEND], and only
     * the TRIMMED transcript ever reaches it.
     */
    fun resolve(
        completion: StreamingVoiceCompletion,
        send: (String) -> Boolean,
    ): Outcome = when (action(completion)) {
        Action.DRAFT -> Outcome.Drafted
        Action.DISCARD -> Outcome.Discarded
        // The draft is restored as it was before the capture; the transcript itself is not sent.
        Action.RECOVER -> Outcome.Recover(completion.recoveredDraft)
        Action.SEND -> {
            // A rejected send recovers the draft instead of dropping it.
            if (send(completion.transcript.trim())) Outcome.Sent else Outcome.Recover(completion.recoveredDraft)
        }
    }

    sealed class Outcome {
        object Drafted : Outcome()
        object Discarded : Outcome()

        /** Insert offer remains visible; the restored draft stays editable. */
        data class Recover(
            val draft: String,
        ) : Outcome()

        object Sent : Outcome()
    }
}
