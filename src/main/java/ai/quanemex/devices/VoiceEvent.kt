/*
 * Voice commands, each paired with a lower-case wireValue string.
 */
package ai.quanemex.devices

enum class VoiceEvent(val wireValue: String) {
    START("start"),
    STOP("stop"),
    CANCEL("cancel"),
}
