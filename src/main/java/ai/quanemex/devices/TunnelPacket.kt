/*
 * Pairs a logical channel with raw payload bytes, and compares, hashes and prints the bytes by
 * their content.
 */
package ai.quanemex.devices

class TunnelPacket(
    val channel: LogicalChannel,
    val payload: ByteArray,
) {
    /**
     * Arrays are compared by content, so two packets with equal bytes on the same channel are
     * equal.
     */
    override fun equals(other: Any?): Boolean =
        other is TunnelPacket && channel == other.channel && payload.contentEquals(other.payload)

    override fun hashCode(): Int {
        var result = channel.hashCode()
        result = 31 * result + payload.contentHashCode()
        return result
    }

    override fun toString(): String = "TunnelPacket(channel=$channel, payload=${payload.contentToString()})"
}
