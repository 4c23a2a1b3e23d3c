/*
 * Pairs one 44-byte metadata frame with two 42-byte hash frames that carry the same request and
 * revision, then builds one report from them. Metadata must arrive first, because hash frames are
 * dropped while no metadata is stored. After a report is built, the pending state is cleared. Its
 * revision then becomes the floor that later metadata must move past.
 */
package com.belmevo.app.ring

/** Assembles one report from a metadata frame and both hash frames of the same
 * revision. A conflicting hash for a revision discards the pending state.
 */
class RingR2StatusAssembler {
    private var metadata: ByteArray? = null
    private var hashes: Array<ByteArray?> = arrayOfNulls(2)
    private var lastRevision: Long? = null

    fun reset() {
        metadata = null
        hashes = arrayOfNulls(2)
        lastRevision = null
    }

    fun receive(input: ByteArray, request: Long): RingR2Report? {
        if (input.size == 44 && input[0] == 0x88.toByte()) {
            // The checks reject frames for another request or a zero request. They also reject a
            // chunk size outside 32..224 or not a multiple of 16, progress above total, and a
            // total above 663552. A rejected frame is ignored without notice.
            if (input[1].toInt() == 1 && input[2].toInt() in 0..8 && input[3].toInt() in 0..10 &&
                input[4].toInt() and 0xc0 == 0 && input[5].toInt() == 0 &&
                r2u32(input, 8) == request && request != 0L &&
                r2u16(input, 6) in 32..224 && r2u16(input, 6) % 16 == 0 &&
                r2u32(input, 16) <= r2u32(input, 20) && r2u32(input, 20) <= 663_552L
            ) {
                val revision = r2u32(input, 12)
                lastRevision?.let { previous ->
                    if (revision == previous || ((revision - previous) and 0xffff_ffffL) >= 0x8000_0000L) return null
                }
                metadata?.let { previous ->
                    val previousRevision = r2u32(previous, 12)
                    if (revision == previousRevision || ((revision - previousRevision) and 0xffff_ffffL) >= 0x8000_0000L) return null
                }
                // Newer metadata replaces older pending metadata and discards any hashes gathered
                // for it.
                metadata = input.copyOf(); hashes = arrayOfNulls(2)
            }
            return null
        }
        val settings = metadata ?: return null
        if (input.size != 42 || input[0] != 0x89.toByte() || input[1].toInt() !in 0..1) return null
        if (r2u32(input, 2) != request || r2u32(settings, 8) != request) return null
        // The hash frame must carry the same revision as the stored metadata.
        if (r2u32(input, 6) != r2u32(settings, 12)) return null
        val index = input[1].toInt(); val hash = input.copyOfRange(10, 42)
        // Index 0 holds the target digest and index 1 the running digest. A repeat at one index
        // with different bytes calls reset, which also clears lastRevision.
        hashes[index]?.let { if (!it.contentEquals(hash)) { reset(); return null } }
        hashes[index] = hash
        val target = hashes[0] ?: return null; val running = hashes[1] ?: return null
        return RingR2Report(
            request,
            r2u32(settings, 12), r2u32(settings, 40), settings[2].toInt(), settings[3].toInt(),
            settings[4].toInt(), r2u16(settings, 6), r2u32(settings, 16).toInt(), r2u32(settings, 20).toInt(),
            settings.copyOfRange(24, 32).toList(), settings.copyOfRange(32, 40).toList(),
            target.toList(), running.toList()
        ).also { lastRevision = it.revision; metadata = null; hashes = arrayOfNulls(2) }
    }
}
