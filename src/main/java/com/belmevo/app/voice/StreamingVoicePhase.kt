/*
 * Three streaming voice capture phases; IDLE is the UI state's default.
 */
package com.belmevo.app.voice

enum class StreamingVoicePhase {
    IDLE,
    LISTENING,
    RECOGNIZING,
}
