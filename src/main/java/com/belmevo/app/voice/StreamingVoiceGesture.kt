/*
 * The three press outcomes returned by classifyStreamingVoiceGesture.
 */
package com.belmevo.app.voice

internal enum class StreamingVoiceGesture {
    TAP,
    HOLD,
    CANCEL,
}
