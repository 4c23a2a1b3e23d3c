/*
 * Immutable snapshot of the voice session published to observers.
 */
package com.belmevo.app.ui.remote

/**
 * level carries the capture's RMS level and is zeroed on release. transcript is kept on most
 * failures.
 */
data class RemoteVoiceState(
    val phase: RemoteVoicePhase = RemoteVoicePhase.Idle,
    val transcript: String = "",
    val failure: RemoteVoiceFailure? = null,
    val level: Float = 0f,
)
