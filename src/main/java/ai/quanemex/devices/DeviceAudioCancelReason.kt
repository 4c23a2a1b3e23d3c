/*
 * Reasons audio capture was cancelled, each mapped to the lowercase string sent on the wire.
 */
package ai.quanemex.devices

public enum class DeviceAudioCancelReason(public val wireValue: String) {
    LOCAL("local"),
    HOST("host"),
    DISCONNECT("disconnect"),
    TRANSPORT("transport"),
    TIMEOUT("timeout"),
    HARDWARE("hardware"),
    REJECTED("rejected"),
}
