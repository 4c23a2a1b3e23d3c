/*
 * Normal stream end reasons with their wire strings; MAXIMUM_DURATION sends "max_duration".
 */
package ai.quanemex.devices

public enum class DeviceAudioEndReason(public val wireValue: String) {
    SUBMITTED("submitted"),
    MAXIMUM_DURATION("max_duration"),
}
