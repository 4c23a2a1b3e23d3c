/*
 * Maps each logical channel to a characteristic UUID under a service UUID. Native uses fixed UUIDs
 * and answers every channel. Compatibility reads both UUIDs from a registered transport
 * descriptor, and returns null for any channel that descriptor does not map.
 */
package ai.quanemex.devices

import java.util.UUID

/** Resolved binding to either the native service or a registered integration. */
sealed interface LogicalLink {
    val serviceUuid: UUID
    fun characteristicUuid(channel: LogicalChannel): UUID?

    companion object {
        val NATIVE: LogicalLink = Native
    }

    /** The built-in transport with fixed service and characteristic UUIDs. */
    data object Native : LogicalLink {
        override val serviceUuid: UUID = UUID.fromString("6eadc0de-0001-4a21-9c5e-1b7f3d9e42a0")
        val controlDownUuid: UUID = UUID.fromString("6eadc0de-0002-4a21-9c5e-1b7f3d9e42a0")
        val controlUpUuid: UUID = UUID.fromString("6eadc0de-0003-4a21-9c5e-1b7f3d9e42a0")
        /**
         * characteristicUuid never returns this UUID for any channel.
         */
        val deviceInfoUuid: UUID = UUID.fromString("6eadc0de-0004-4a21-9c5e-1b7f3d9e42a0")
        val audioUpUuid: UUID = UUID.fromString("6eadc0de-0005-4a21-9c5e-1b7f3d9e42a0")

        override fun characteristicUuid(channel: LogicalChannel): UUID = when (channel) {
            // Flow downlink and control downlink share one native characteristic.
            LogicalChannel.CONTROL_DOWN, LogicalChannel.FLOW_DOWN -> controlDownUuid
            LogicalChannel.CONTROL_UP -> controlUpUuid
            LogicalChannel.AUDIO_UP -> audioUpUuid
        }
    }
    data class Compatibility(val descriptor: TransportDescriptor) : LogicalLink {
        override val serviceUuid: UUID get() = descriptor.serviceUuid
        /**
         * Null when the descriptor has no entry for this channel.
         */
        override fun characteristicUuid(channel: LogicalChannel): UUID? =
            descriptor.channels[channel]?.characteristicUuid
    }
}
