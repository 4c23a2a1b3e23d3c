/*
 * Checks the ring's pure helpers under Robolectric with no ring or server: RingProtocol's
 * info-frame and migration-code parsing, RingAudio's record parsing, and RingVoiceDraft's
 * placement lifecycle. Each test builds its input inline and asserts one accepted case next to the
 * inputs that must be refused with null. Refusal is by null, not by an exception.
 */
package com.belmevo.app.ring

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RingProtocolTest {
    @Test
    fun infoFramesNameProtocolHardwareAndEndpoint() {
        // The expected hardware id is the eight bytes after the first two, written as upper-case
        // hex, and the protocol is the leading 3.
        val v3 = byteArrayOf(3, 1, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10, 0x11, 2)
        val info = RingProtocol.parseInfo(v3)!!
        assertEquals(3, info.protocol)
        assertEquals("0A0B0C0D0E0F1011", info.hardwareId)
        assertEquals(RingProtocol.Endpoint.MAC, info.endpoint)
        // Cutting the same frame to ten bytes must give null, and so must a ten-byte frame that
        // leads with 2. A frame that is too short is refused, not read past its end.
        assertNull(RingProtocol.parseInfo(v3.copyOf(10)))
        assertNull(RingProtocol.parseInfo(byteArrayOf(2, 2, 0, 0, 0, 0, 0, 0, 0, 0)))
    }

    @Test
    fun migrationCodesSurviveTypingAndRejectZeroes() {
        val code = RingProtocol.newMigrationCode()
        val typed = code.lowercase().replace("-", " ")
        // The typed form differs only in case and has spaces where the dashes were, so both must
        // parse to the same bytes. They are compared as lists because arrays compare by identity.
        assertEquals(RingProtocol.migrationCode(code)!!.toList(), RingProtocol.migrationCode(typed)!!.toList())
        assertNull(RingProtocol.migrationCode("0".repeat(32)))
        // The prepare frame depends on the protocol: 3 gets null while 1 gets a frame, so callers
        // must handle null.
        assertNull(RingProtocol.migrationPrepare(3, code))
        assertEquals(0x30.toByte(), RingProtocol.migrationPrepare(1, code)!![0])
    }

    @Test
    fun recordsSplitIntoLacedFramesWithAWarningExtension() {
        val record = byteArrayOf(2, 7, 7, 0xff.toByte(), 1, 0x10, 0x27, 0, 0, 1, 9)
        val parsed = RingAudio.parse(record)!!
        assertEquals(2, parsed.frames.size)
        assertEquals(10_000L, parsed.warningAtMs)
        assertEquals(40L, RingAudio.durationMs(parsed))
        assertNull(RingAudio.parse(byteArrayOf(3, 1)))
    }

    @Test
    fun draftIsPlacedOnceAndCanBeTakenBack() {
        val target = RingConversation("cloud", "main", "")
        val ready = RingVoiceDraft(target, phase = "ready", transcript = "buy milk")
        // A draft made from a target alone has no ready transcript, so it cannot be placed.
        assertNull(RingVoiceDraft(target).preparePlacement("base"))
        // preparePlacement takes the composer's current text. On success the draft moves to
        // placing and carries a Placement token, which a later result must match.
        val placing = ready.preparePlacement("hello ")!!
        assertEquals("placing", placing.phase)
        // A result for another placement is stale.
        assertNull(placing.finishPlacement(RingVoiceDraft.Placement("other"), "x", true))
        // With the matching token and success, composed takes the text passed in. Failure with the
        // same token sends the draft back to ready so it can be placed again.
        val placed = placing.finishPlacement(placing.placement!!, "hello buy milk", true)!!
        assertEquals("placed" to "hello buy milk", placed.phase to placed.composed)
        assertEquals("ready", placing.finishPlacement(placing.placement!!, "hello ", false)!!.phase)
        // Round-tripping through a JSON string must give an equal draft, token included, so a
        // placing draft survives being stored.
        assertEquals(placing, RingVoiceDraft.decode(JSONObject(placing.json().toString())))
        assertNotNull(RingVoiceDraft.decode(ready.json()).target.valid)
    }
}
