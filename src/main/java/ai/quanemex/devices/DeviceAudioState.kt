/*
 * Audio session states, each paired with its wire string.
 */
package ai.quanemex.devices

enum class DeviceAudioState(val wireValue: String) {
    READY("ready"),
    RECEIVING("receiving"),
    TRANSCRIBING("transcribing"),
    SUBMITTED("submitted"),
    ERROR("error"),
}
