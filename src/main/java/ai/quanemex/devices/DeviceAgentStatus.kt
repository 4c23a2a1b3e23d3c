package ai.quanemex.devices

/** Status for one device slot. */
data class DeviceAgentStatus(
    val slot: Int,
    val state: DeviceAgentState,
    val label: String? = null
)
