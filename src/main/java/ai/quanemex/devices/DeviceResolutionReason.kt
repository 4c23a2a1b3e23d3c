package ai.quanemex.devices

/**
 * Why a presented request left the device; wireValue is the lowercase enum name.
 */
enum class DeviceResolutionReason(val wireValue: String) {
    ANSWERED("answered"), CANCELLED("cancelled"), EXPIRED("expired"), REPLACED("replaced")
}
