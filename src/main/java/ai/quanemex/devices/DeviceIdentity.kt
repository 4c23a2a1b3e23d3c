/*
 * Device id, manufacturer, display name and serial number, each nullable.
 */
package ai.quanemex.devices

import java.util.UUID

data class DeviceIdentity(
    val deviceId: UUID?,
    val manufacturer: String?,
    val displayName: String?,
    val serialNumber: String?,
)
