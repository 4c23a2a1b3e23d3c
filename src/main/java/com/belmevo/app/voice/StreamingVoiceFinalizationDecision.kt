package com.belmevo.app.voice

/**
 * Result of StreamingVoiceFinalizationPolicy.resolve; exactly one outcome per capture.
 */
internal sealed interface StreamingVoiceFinalizationDecision {
    /** Use the trimmed streaming hypothesis. */
    data class Emit(val text: String) : StreamingVoiceFinalizationDecision

    /** Recognize the recorded audio file instead. */
    data object FallbackToFile : StreamingVoiceFinalizationDecision

    /** Nothing was recognized and no audio file is available. */
    data object NoSpeech : StreamingVoiceFinalizationDecision
}
