package ai.quanemex.devices

import java.util.UUID

/** One logical channel of a compatibility descriptor: its characteristic, direction and opcode. */
data class TransportChannel(
    val characteristicUuid: UUID,
    val property: LogicalProperty,
    val opcode: Int,
)
