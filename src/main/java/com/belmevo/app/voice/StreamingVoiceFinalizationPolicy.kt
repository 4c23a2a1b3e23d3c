package com.belmevo.app.voice

/**
 * Deterministic finalization rules. Streaming only wins once the stream has
 * actually delivered to the cloud; otherwise a recorded file is used.
 */
internal object StreamingVoiceFinalizationPolicy {
    const val FINAL_GRACE_MS: Long = 1_500L
    const val FALLBACK_TIMEOUT_MS: Long = 30_500L
    const val SETTLE_TIMEOUT_MS: Long = 8_000L
    const val SETTLE_MAX_REARMS = 3

    fun resolve(
        hypothesis: String,
        hasAudioFile: Boolean,
        cloudDelivered: Boolean = true,
    ): StreamingVoiceFinalizationDecision {
        val trimmedHypothesis = hypothesis.trim()
        return when {
            // An undelivered stream defers to the recorded file even when it holds a non-blank
            // hypothesis.
            hasAudioFile && !cloudDelivered ->
                StreamingVoiceFinalizationDecision.FallbackToFile
            trimmedHypothesis.isNotEmpty() ->
                StreamingVoiceFinalizationDecision.Emit(trimmedHypothesis)
            // A blank hypothesis still falls back when a file exists.
            hasAudioFile -> StreamingVoiceFinalizationDecision.FallbackToFile
            else -> StreamingVoiceFinalizationDecision.NoSpeech
        }
    }

    /**
     * Only an in-flight file fallback with re-arms left re-arms the watchdog;
     * everything else settles.
     */
    fun watchdog(fallbackInFlight: Boolean, rearms: Int): StreamingVoiceWatchdogAction = when {
        // With SETTLE_MAX_REARMS = 3, re-arms at rearms 0, 1 and 2, then settles at 3 even if the
        // fallback is still running.
        fallbackInFlight && rearms < SETTLE_MAX_REARMS -> StreamingVoiceWatchdogAction.Rearm
        else -> StreamingVoiceWatchdogAction.Settle
    }
}
