/*
 * Feeds a fixed byte stream through parseSseFrames and records each delivered event name and its
 * parsed data. Frames end at a blank line and data lines are joined before parsing. Comments are
 * skipped, data that is not JSON arrives as null, and a frame without a closing blank line is
 * dropped. The cancel hook is registered and released around the parse.
 */
package com.belmevo.app.data.remote

import java.io.ByteArrayInputStream
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The server-sent event framing the Cursor stream reads. */
class SseFramesTest {
    @Test
    fun framesAreSplitOnBlankLinesAndTheOpenTailIsDropped() = runBlocking {
        // Five frames: JSON split over two data lines, a comment, invalid JSON, one with no event
        // name, and an unterminated tail.
        val wire = "event: cursor.baseline\ndata: {\"session\":\ndata: {\"globalSequence\":4}}\n\n" +
            ": keep-alive\n\n" +
            "event: cursor.event\ndata: not json\n\n" +
            "data: {\"a\":1}\n\n" +
            "event: cursor.event\ndata: {\"lost\":true}\n"
        val frames = mutableListOf<Pair<String?, String?>>()
        var registered = 0
        var released = 0
        parseSseFrames(
            ByteArrayInputStream(wire.toByteArray()),
            registerCanceller = { registered++; DisposableHandle { } },
            unregisterCanceller = { released++ },
        ) { event, data -> frames += event to data?.toString() }

        // Only three of the five frames arrive, because the comment and the open tail are not
        // delivered.
        assertEquals(3, frames.size)
        assertEquals("cursor.baseline", frames[0].first)
        // The two data lines only form valid JSON once they are joined, so this value proves they
        // were joined.
        assertEquals(4, org.json.JSONObject(frames[0].second!!).getJSONObject("session").getInt("globalSequence"))
        assertEquals("cursor.event", frames[1].first)
        assertNull(frames[1].second)
        assertEquals(null to "{\"a\":1}", frames[2])
        // One canceller is registered for the whole stream and released once at its end.
        assertTrue(registered == 1 && released == 1)
    }
}
