/*
 * Tests two computer-screen rules. The first is how ComputerObservation.parse accepts a JSON
 * snapshot or rejects it with null. The second is which slice of chat rows ComputerPaperWindow
 * shows, either following the newest rows or held between two anchored ids.
 */
package com.belmevo.app.ui.computer

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ComputerRulesTest {
    @Test
    fun observationsParseOnlyKnownVersionsAndStatuses() {
        // The snapshot has v 1 and status ok. Of its two agents only the first has a state, and
        // the expected agent count of one means an agent without a state is left out.
        val snapshot = JSONObject().put("v", 1).put("status", "ok")
            .put("computer", JSONObject().put("deviceId", "d1").put("name", "Mac"))
            .put("agents", JSONArray().put(JSONObject().put("kind", "cc").put("state", "idle")).put(JSONObject().put("kind", "codex")))
        val parsed = ComputerObservation.parse(snapshot)!!
        assertEquals("d1", parsed.deviceId)
        assertEquals(1, parsed.agents.size)
        // Each rejection first copies the snapshot through its string form, so put changes only
        // the copy. A status of sleeping, or a v of 2, makes parse return null.
        assertNull(ComputerObservation.parse(JSONObject(snapshot.toString()).put("status", "sleeping")))
        assertNull(ComputerObservation.parse(JSONObject(snapshot.toString()).put("v", 2)))
    }

    @Test
    fun paperWindowFollowsTheNewestRowsUnlessAnchored() {
        val rows = (0 until 100).map { ComputerChatMessage("m$it", "user", "t$it") }
        // Maps an id to its row index, or to null when no row has that id; resolve uses it to find
        // the anchors.
        val position = { id: String -> rows.indexOfFirst { it.id == id }.takeIf { it >= 0 } }
        // With 100 rows and no anchor, the window starts at 20 and reaches the newest row, so it
        // holds the newest 80 rows.
        val latest = ComputerPaperWindow().resolve(rows, position)
        assertEquals(20, latest.start)
        assertTrue(latest.reachesNewest)
        val anchored = ComputerPaperWindow(firstId = "m10", lastId = "m30").resolve(rows, position)
        // Anchors m10 and m30 give start 10 and end 31, so end is one past the last anchored row.
        // toLatest drops the anchors, and the window follows the newest rows again.
        assertEquals(10 to 31, anchored.start to anchored.end)
        assertFalse(anchored.reachesNewest)
        assertTrue(anchored.window.toLatest().resolve(rows, position).reachesNewest)
    }
}
