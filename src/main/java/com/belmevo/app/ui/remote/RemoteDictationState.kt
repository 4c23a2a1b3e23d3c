/*
 * Holds a dictation phase and its text, starting Idle and empty.
 */
package com.belmevo.app.ui.remote

data class RemoteDictationState(
    val phase: RemoteDictationPhase = RemoteDictationPhase.Idle,
    val text: String = "",
)
