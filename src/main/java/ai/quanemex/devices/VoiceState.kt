/*
 * Voice pipeline states, each paired with a lower-case wireValue string.
 */
package ai.quanemex.devices

enum class VoiceState(val wireValue: String) {
    IDLE("idle"),
    LISTENING("listening"),
    TRANSCRIBING("transcribing"),
    SUBMITTED("submitted"),
    ERROR("error"),
}
