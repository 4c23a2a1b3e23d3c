/*
 * Requirements a transport must meet: bonding, encryption and a minimum ATT payload size.
 */
package ai.quanemex.devices

data class TransportRequirements(
    val bonded: Boolean,
    val encrypted: Boolean,
    val minimumAttPayload: Int,
)
