/*
 * Feeds BleAudioAssembler the packets of a transfer. Type 1 starts it, type 2 carries one frame,
 * and type 3 ends it with the frame count in its last two bytes.
 */
package com.belmevo.app.ble

import org.junit.Assert.assertEquals
import org.junit.Test

/** The pendant's push-to-talk transfer: start, numbered data packets, end with the frame count. */
class BleAudioAssemblerTest {
    /**
     * Type 2, then the frame index as two big-endian bytes, then the payload; index 300 gives 2,
     * 1, 44.
     */
    private fun data(index: Int, vararg payload: Byte) = byteArrayOf(2, (index shr 8).toByte(), index.toByte()) + payload

    @Test
    fun opusTransferCompletesInFrameOrderAndGapsAreRejected() {
        val assembler = BleAudioAssembler()
        assertEquals(BleAudioAssembler.Event.Started(20, true, 0L), assembler.handlePacket(byteArrayOf(1, 20, 0, 0, 0, 0)))
        assembler.handlePacket(data(1, 5, 6))
        // Frame 0 arrives after frame 1 yet comes first in the completed list, because frames are
        // ordered by index.
        assembler.handlePacket(data(0, 3, 4))
        val done = assembler.handlePacket(byteArrayOf(3, 0, 0, 0, 2)) as BleAudioAssembler.Event.Completed
        assertEquals(listOf(listOf<Byte>(3, 4), listOf<Byte>(5, 6)), done.frames.map { it.toList() })
        assertEquals(2L, done.expectedFrameCount)

        assembler.handlePacket(byteArrayOf(1, 20, 0, 0, 0, 0))
        assembler.handlePacket(data(0, 1))
        assembler.handlePacket(data(2, 1))
        // Frames 0 and 2 with a count of 2 leave index 1 missing, so the end packet is rejected.
        assertEquals(BleAudioAssembler.Event.Rejected, assembler.handlePacket(byteArrayOf(3, 0, 0, 0, 2)))
    }
}
