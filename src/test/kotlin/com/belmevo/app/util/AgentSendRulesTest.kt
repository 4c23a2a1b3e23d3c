/*
 * Tests the agent-send helpers by calling them directly: a retry ticker that fires on a fixed beat
 * while work waits, the silence timeout for a pending send, canonical session-id matching,
 * send-marker stripping and the bridge error texts. The ticker runs in runTest's virtual time, so
 * advanceTimeBy sets every beat.
 */
package com.belmevo.app.util

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class AgentSendRulesTest {
    @Test
    fun tickerRetriesOnItsBeatWhileWorkWaitsAndStopsAfter() = runTest {
        var waiting = true
        var retries = 0
        // backgroundScope is cancelled when runTest ends, so the ticker's loop does not keep the
        // test running. The lambdas read the local waiting flag and count the retries.
        val ticker = AgentSendRetryTicker(backgroundScope, { waiting }, { retries++ })
        ticker.kick()
        // The second kick comes before the first beat and adds no retry: one retry is counted just
        // after INTERVAL_MS, one ms past INTERVAL_MS - 1.
        ticker.kick()
        advanceTimeBy(AgentSendRetryTicker.INTERVAL_MS - 1)
        assertEquals(0, retries)
        advanceTimeBy(2)
        assertEquals(1, retries)
        advanceTimeBy(AgentSendRetryTicker.INTERVAL_MS)
        assertEquals(2, retries)
        // Once waiting is false, the next beat retries nothing. The ticker then stays stopped,
        // even after waiting turns true again, until kick is called.
        waiting = false
        advanceTimeBy(AgentSendRetryTicker.INTERVAL_MS * 3)
        assertEquals(2, retries)
        // Stopped for good until kicked again.
        waiting = true
        advanceTimeBy(AgentSendRetryTicker.INTERVAL_MS * 2)
        assertEquals(2, retries)
        ticker.kick()
        advanceTimeBy(AgentSendRetryTicker.INTERVAL_MS)
        // advanceTimeBy does not run a task that falls due exactly at the new time; runCurrent
        // runs the beat that lands there.
        runCurrent()
        assertEquals(3, retries)
    }

    @Test
    fun aSilentPendingSendFailsOnlyAfterTheTimeout() {
        val sent = 100_000L
        val late = sent + AgentSendDeliveryTimeout.SILENCE_MS
        // With sent = 100000, only this case fails the send. The fifth argument reaches sent +
        // SILENCE_MS and the third lies below sent. One ms less, a third argument equal to sent, a
        // false first flag or a true second flag each give false.
        assertTrue(AgentSendDeliveryTimeout.shouldFailPendingSend(true, false, sent - 1, sent, late))
        assertFalse(AgentSendDeliveryTimeout.shouldFailPendingSend(true, false, sent - 1, sent, late - 1))
        assertFalse(AgentSendDeliveryTimeout.shouldFailPendingSend(true, false, sent, sent, late))
        assertFalse(AgentSendDeliveryTimeout.shouldFailPendingSend(false, false, 0, sent, late))
        assertFalse(AgentSendDeliveryTimeout.shouldFailPendingSend(true, true, 0, sent, late))
    }

    @Test
    fun onlyTheFullUuidFormIsACanonicalSessionId() {
        assertTrue(isCanonicalSessionUuid("3f2b8c1e-9a4d-4e6f-8b7a-1c2d3e4f5a6b"))
        assertTrue("3F2B8C1E-9A4D-4E6F-8B7A-1C2D3E4F5A6B".isCanonicalSessionUuid())
        assertEquals(listOf("3f2b8c1e-9a4d-4e6f-8b7a-1c2d3e4f5a6b"),
            listOf("new", "3f2b8c1e-9a4d-4e6f-8b7a-1c2d3e4f5a6b").filter(::isCanonicalSessionUuid))
        listOf("new", "", "1-2-3-4-5", "{3f2b8c1e-9a4d-4e6f-8b7a-1c2d3e4f5a6b}",
            " 3f2b8c1e-9a4d-4e6f-8b7a-1c2d3e4f5a6b", "3f2b8c1e-9a4d-4e6f-8b7a-1c2d3e4f5a6bc",
            "3f2b8c1e-9a4d-4e6f-8b7a-1c2d3e4f5a6g").forEach {
            assertFalse(it, isCanonicalSessionUuid(it))
        }
    }

    @Test
    fun sentTextLosesOnlyItsSendMarker() {
        assertEquals("hi\n\n![a.png](https://x.example/a.png)",
            stripQuanemexSendMarker("hi\n\n![a.png](https://x.example/a.png)\n\n<!-- quanemex-send:7 -->"))
        assertEquals("", "<!-- quanemex-send:abc-1 -->".stripQuanemexSendMarker())
        assertEquals("plain <!-- note -->", stripQuanemexSendMarker("plain <!-- note -->"))
    }

    @Test
    fun bridgeErrorTextsAreRecognised() {
        assertTrue("No conversation found with session ID: 3f2b".indicatesUnresumableSession)
        assertFalse("Network timeout".indicatesUnresumableSession)
        assertTrue("Codex process exited with code 1".indicatesCodexRunnerExitNotice)
        assertFalse("Claude exited".indicatesCodexRunnerExitNotice)
        assertTrue(isClaudeApiErrorNotice("API Error: 529 {\"type\":\"overloaded_error\"}"))
        assertFalse(isClaudeApiErrorNotice("The API Error page explains it"))
    }
}
