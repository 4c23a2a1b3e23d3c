/*
 * Checks the negotiated ATT payload against the link's minimum when constructed, then frames
 * outgoing packets and unwraps incoming ones. Native links pass bytes through unchanged, while
 * compatibility links hand encoding and decoding to their descriptor. Both directions reject
 * packets larger than the negotiated payload.
 */
package ai.quanemex.devices

/** Validates and frames packets for native and compatibility links. */
class LogicalPacketRouter(
    val link: LogicalLink,
    val negotiatedAttPayload: Int,
) {
    init {
        // Native needs at least 64 bytes, so a negotiated 60 throws UNSUPPORTED.
        val minimum = if (link == LogicalLink.Native) 64 else
            (link as LogicalLink.Compatibility).descriptor.requirements.minimumAttPayload
        if (negotiatedAttPayload < minimum)
            throw TransportDescriptorException(TransportDescriptorError.UNSUPPORTED)
    }

    /**
     * For compatibility, one byte of the ATT payload is held back. For example, payload 100 with a
     * descriptor maximum of 244 gives 99.
     */
    val maximumLogicalAudioPacketBytes: Int
        get() = if (link == LogicalLink.Native) negotiatedAttPayload else minOf(
            (link as LogicalLink.Compatibility).descriptor.maximumPayloadBytes, negotiatedAttPayload - 1)

    /**
     * Device audio needs packets of at least 60 bytes.
     */
    val canCarryDeviceAudio: Boolean get() = maximumLogicalAudioPacketBytes >= 60

    fun encodeDownlink(channel: LogicalChannel, payload: ByteArray): ByteArray {
        if (channel != LogicalChannel.CONTROL_DOWN && channel != LogicalChannel.FLOW_DOWN)
            throw TransportDescriptorException(TransportDescriptorError.INVALID_CHANNEL)
        val wire = if (link == LogicalLink.Native) payload
            else (link as LogicalLink.Compatibility).descriptor.encodeDownlink(channel, payload)
        // The size is checked after descriptor framing, so any added framing bytes count against
        // the limit.
        if (wire.size > negotiatedAttPayload)
            throw TransportDescriptorException(TransportDescriptorError.PAYLOAD_TOO_LARGE)
        return wire
    }

    fun decodeUplink(packet: ByteArray, nativeChannel: LogicalChannel?): TunnelPacket {
        if (packet.size > negotiatedAttPayload)
            throw TransportDescriptorException(TransportDescriptorError.PAYLOAD_TOO_LARGE)
        if (link == LogicalLink.Native) {
            // On native links, the caller names the channel: only CONTROL_UP or AUDIO_UP.
            if (nativeChannel != LogicalChannel.CONTROL_UP && nativeChannel != LogicalChannel.AUDIO_UP)
                throw TransportDescriptorException(TransportDescriptorError.INVALID_CHANNEL)
            return TunnelPacket(nativeChannel, packet)
        }
        // Compatibility links take the channel from descriptor decoding, so callers must pass
        // null.
        if (nativeChannel != null)
            throw TransportDescriptorException(TransportDescriptorError.INVALID_CHANNEL)
        return (link as LogicalLink.Compatibility).descriptor.decodeUplink(packet)
    }
}
