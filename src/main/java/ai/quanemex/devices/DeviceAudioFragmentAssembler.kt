/*
 * Collects the fragments of one packet in order and joins them once the count carried by the first
 * fragment is reached. The first fragment fixes the stream, sequence and count that every later
 * fragment must match, and any mismatch resets and throws.
 */
package ai.quanemex.devices

/** Reassembles one fragmented microphone packet. */
public class DeviceAudioFragmentAssembler {
    private val fragments = mutableListOf<ByteArray>()
    private var streamId: UInt? = null
    private var sequence: UInt? = null
    private var count = 0

    public fun isCollecting(): Boolean = fragments.isNotEmpty()

    /** Returns a complete encoded audio frame only after all fragments arrive. */
    @Throws(DeviceAudioException::class)
    public fun accept(data: ByteArray): ByteArray? {
        val fragment = DeviceAudio.decodeFragment(data)
        if (fragments.isEmpty()) {
            if (fragment.index != 0) throw DeviceAudioException(DeviceAudioError.INVALID_FRAGMENT)
            streamId = fragment.streamId
            sequence = fragment.sequence
            count = fragment.count
        }
        // The index must equal the number of fragments already held, so a duplicate or skipped
        // fragment fails: holding 2, only index 2 is accepted.
        if (fragment.streamId != streamId || fragment.sequence != sequence || fragment.count != count || fragment.index != fragments.size) {
            reset()
            throw DeviceAudioException(DeviceAudioError.INVALID_FRAGMENT)
        }
        fragments.add(fragment.payload)
        if (fragments.size != count) return null
        val framedLength = fragments.sumOf { it.size }
        val framed = ByteArray(framedLength)
        var offset = 0
        fragments.forEach {
            it.copyInto(framed, offset)
            offset += it.size
        }
        // Resets before the size check, so a wrong-length result still leaves the assembler empty.
        reset()
        // A reassembled frame is exactly 192 bytes.
        if (framed.size != 192) throw DeviceAudioException(DeviceAudioError.INVALID_FRAGMENT)
        return framed
    }

    public fun reset() {
        // Overwrites the held payload arrays with zeros before dropping them.
        fragments.forEach { it.fill(0) }
        fragments.clear()
        streamId = null
        sequence = null
        count = 0
    }
}
