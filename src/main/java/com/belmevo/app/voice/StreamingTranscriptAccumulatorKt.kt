/*
 * Pure decisions for the streaming voice key. A press is cancel first, then tap if it lasts under
 * 350 ms, else hold. The live indicator shows while listening, or while recognizing once there is
 * text.
 */
@file:JvmName("StreamingTranscriptAccumulatorKt")

package com.belmevo.app.voice

internal const val shouldDismissKeyboardOnMicDown = false

/** Classifies a press of the streaming voice key as cancel, tap or hold. */
internal fun classifyStreamingVoiceGesture(durationMs: Long, cancelled: Boolean): StreamingVoiceGesture =
    when {
        cancelled -> StreamingVoiceGesture.CANCEL
        // A press of exactly 350 ms already counts as a hold.
        durationMs < 350L -> StreamingVoiceGesture.TAP
        else -> StreamingVoiceGesture.HOLD
    }

internal fun shouldShowLiveVoiceIndicator(
    phase: StreamingVoicePhase,
    hasTranscript: Boolean,
): Boolean = phase == StreamingVoicePhase.LISTENING ||
    (phase == StreamingVoicePhase.RECOGNIZING && hasTranscript)

internal fun shouldShowFinishingIndicator(recognizedText: String): Boolean =
    recognizedText.isNotBlank()
