/*
 * Tests the device audio codec: a sine frame is ADPCM-encoded and decoded within a tolerance,
 * corrupted or misnumbered frames are rejected, a frame split into fragments reassembles only in
 * order, and the CRC-32C helper matches its standard check value.
 */
package ai.quanemex.devices

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceAudioTest {
    /**
     * Amplitude 3000 and a period of about 50 samples (2π × 8), filling exactly one frame.
     */
    private val tone = ShortArray(DeviceAudio.SAMPLES_PER_FRAME) { (3000 * kotlin.math.sin(it / 8.0)).toInt().toShort() }

    @Test
    fun frameRoundTripsCloselyAndRejectsCorruption() {
        // Sequence 2 goes with sample index 640, which is 2 × 320.
        val frame = DeviceAudio.encodeFrame(5u, 6u, 2u, 640u, tone, 0)
        assertEquals(DeviceAudio.FRAME_BYTES, frame.size)
        val decoded = DeviceAudio.decodeFrame(frame)
        assertEquals(2u, decoded.sequence)
        assertEquals(tone[0], decoded.samples[0])
        // ADPCM is lossy; after the step adapts the error stays small.
        assertTrue(tone.indices.drop(40).all { kotlin.math.abs(tone[it] - decoded.samples[it]) < 600 })
        // Changing a single byte at offset 40 must be enough to make decoding fail.
        frame[40] = (frame[40] + 1).toByte()
        assertEquals(DeviceAudioError.MALFORMED_FRAME, assertThrows(DeviceAudioException::class.java) { DeviceAudio.decodeFrame(frame) }.error)
        // The sample index must equal sequence * 320.
        assertThrows(DeviceAudioException::class.java) { DeviceAudio.encodeFrame(5u, 6u, 2u, 0u, tone, 0) }
    }

    @Test
    fun fragmentsReassembleInOrderOnly() {
        // Sequence 0 goes with sample index 0.
        val frame = DeviceAudio.encodeFrame(1u, 1u, 0u, 0u, tone, 10)
        val parts = DeviceAudio.fragmentFrame(frame, 60)
        assertEquals(4, parts.size)
        val assembler = DeviceAudioFragmentAssembler()
        parts.dropLast(1).forEach { assertNull(assembler.accept(it)) }
        assertArrayEquals(frame, assembler.accept(parts.last()))
        // A fresh part 0 starts another frame. Skipping to part 2 then throws and leaves the
        // assembler idle.
        assembler.accept(parts[0])
        assertThrows(DeviceAudioException::class.java) { assembler.accept(parts[2]) }
        assertTrue(!assembler.isCollecting())
        // A 50-byte limit is rejected, while 60 gave four fragments.
        assertThrows(DeviceAudioException::class.java) { DeviceAudio.fragmentFrame(frame, 50) }
    }

    @Test
    fun crc32cMatchesTheCastagnoliCheckValue() {
        assertEquals(0xE3069283u, DeviceAudio.crc32c("123456789".encodeToByteArray()))
    }
}
