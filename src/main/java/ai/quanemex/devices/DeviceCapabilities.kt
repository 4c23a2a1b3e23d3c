/*
 * Describes a device's input controls, status slots, battery service, optional display, haptics
 * and optional audio; only module code can construct it.
 */
package ai.quanemex.devices

data class DeviceCapabilities internal constructor(
    val buttonCount: Int?,
    val approvalButtonCount: Int?,
    val customButtonCount: Int?,
    val rotaryCount: Int?,
    val rotaryPressCount: Int?,
    val statusSlots: Int,
    val batteryService: Boolean,
    val display: DeviceDisplay?,
    val haptics: List<String>,
    val audio: DeviceAudioCapabilities?,
)
