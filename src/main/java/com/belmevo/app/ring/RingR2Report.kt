/*
 * Holds one decoded R2 job status as read from the ring. It exposes its flag bits and an active
 * check, and proves installation by comparing the running version and digest with an image.
 */
package com.belmevo.app.ring

/** Status for one logical R2 job as reported by the ring.
 */
data class RingR2Report(
    val request: Long,
    val revision: Long,
    val job: Long,
    val state: Int,
    val error: Int,
    val flags: Int,
    val chunkMax: Int,
    val progress: Int,
    val total: Int,
    val runningVersion: List<Byte>,
    val targetVersion: List<Byte>,
    val targetDigest: List<Byte>,
    val runningDigest: List<Byte>,
) {
    val safe: Boolean get() = flags and 0x01 != 0
    val confirmed: Boolean get() = flags and 0x02 != 0
    val startupOkay: Boolean get() = flags and 0x04 != 0
    val supported: Boolean get() = flags and 0x08 != 0
    val rollback: Boolean get() = flags and 0x20 != 0
    /**
     * States 1 through 5 and state 7 count as active. State 0, state 6 and any state above 7 do
     * not.
     */
    val active: Boolean get() = state in 1..5 || state == 7

    /** Installation has a positive runtime identity, not merely an attempt
     * state.
     */
    fun provesInstalled(image: RingR2Image): Boolean =
        supported && confirmed && startupOkay &&
            runningDigest == image.digest.toList() && runningVersion == image.version.toList()

    companion object {
        // A valid input has eight bytes: two single bytes, then a little-endian 16-bit field at
        // offset 2 and a 32-bit field at offset 4. For example, 1,2,3,0,4,0,0,0 gives 1.2.3+4. Any
        // other size gives a dash.
        fun versionLabel(b: ByteArray): String =
            if (b.size != 8) "—"
            else "${b[0].toInt() and 0xff}.${b[1].toInt() and 0xff}." +
                    "${r2u16(b, 2)}+${r2u32(b, 4)}"
    }
}
