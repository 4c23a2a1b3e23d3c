/*
 * Tests three pieces that track the Cursor bridge. CursorConnectionPolicy maps a status JSON to a
 * phase. CursorConnectionReducer folds probe failures, server evidence and statuses into a phase.
 * CursorStreamEpochPolicy decides, per session, whether a stream frame's epoch is still current.
 */
package com.belmevo.app.ui.cursor

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CursorConnectionRulesTest {
    /**
     * The service is ready, and so are the acp runtime and all four capabilities; resolve maps
     * this status to READY.
     */
    private val ready = JSONObject(
        """{"serviceReady":true,"selectedRuntime":{"runtimeKind":"acp","runtimeReady":true,
           "capabilities":{"configured":true,"canList":true,"canSend":true,"canCreate":true}}}""",
    )

    @Test
    fun bridgeStatusResolvesToItsPhase() {
        assertEquals(CursorConnectionPhase.READY, CursorConnectionPolicy.resolve(ready))
        val disabled = JSONObject().put("reason", "cursor_desktop_bridge_disabled")
        assertEquals(CursorConnectionPhase.DESKTOP_ACCESS_REQUIRED, CursorConnectionPolicy.resolve(disabled))
    }

    @Test
    fun twoFailedProbesInARowMarkTheServerUnreachable() {
        val reducer = CursorConnectionReducer()
        // Server evidence between the failures resets the count. The next failure leaves the phase
        // at CHECKING, a second failure in a row gives SERVER_UNREACHABLE, and a ready status
        // returns it to READY at once.
        reducer.recordFailure()
        reducer.recordServerEvidence()
        reducer.recordFailure()
        assertEquals(CursorConnectionPhase.CHECKING, reducer.phase)
        reducer.recordFailure()
        assertEquals(CursorConnectionPhase.SERVER_UNREACHABLE, reducer.phase)
        reducer.record(ready)
        assertEquals(CursorConnectionPhase.READY, reducer.phase)
    }

    @Test
    fun aNewStreamEpochRetiresFramesOfTheOldOne() {
        val policy = CursorStreamEpochPolicy()
        // A null epoch is accepted before any epoch is seen. Once e1 arrives, null frames are
        // refused. After e2 arrives, e1 frames are refused too, and current reports e2.
        assertTrue(policy.accepts("s", null))
        assertTrue(policy.accepts("s", "e1"))
        assertFalse(policy.accepts("s", null))
        assertTrue(policy.accepts("s", "e2"))
        assertFalse(policy.accepts("s", "e1"))
        assertEquals("e2", policy.current("s"))
    }
}
