/*
 * Feeds cursor_event frames through CursorProtectedEvent.reduce and checks the resulting
 * CursorSessionState. It also checks receipt merges and the outcome of a failed submit. frame
 * builds one JSON frame with a session, a kind, an intent and a stream sequence, and reduce folds
 * frames in order from a fresh state of session s1. Dropped frames are tested with assertSame,
 * because reduce is expected to return the very same state object when it ignores a frame.
 */
package com.belmevo.app.ui.cursor

import java.io.IOException
import java.net.ConnectException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CursorEventRulesTest {
    /**
     * JUnit makes a new instance for each test, so in every test the default sequences run 1, 2, 3
     * in the order frames are built.
     */
    private var sequence = 0L

    private fun frame(kind: String, payload: String, intent: String = "i1", session: String = "s1", seq: Long = ++sequence) =
        JSONObject("""{"type":"cursor_event","sessionId":"$session","kind":"$kind","intentId":"$intent","cursorStreamSequence":$seq,"payload":$payload}""")

    private fun chunk(update: String, text: String, intent: String = "i1") =
        frame("content", """{"sessionUpdate":"$update","content":{"type":"text","text":"$text"}}""", intent)

    private fun reduce(vararg frames: JSONObject) =
        frames.fold(CursorSessionState(CursorSession("s1", "t"))) { state, frame -> CursorProtectedEvent.reduce(state, frame) }

    @Test
    fun chunksJoinIntoOneBlockAndReplayedOrForeignFramesAreDropped() {
        // A user chunk hi and agent chunks Hel and lo give one user block and one assistant block,
        // Hello. With no delivery frame yet, the phase stays WORKING.
        val state = reduce(chunk("user_message_chunk", "hi"), chunk("agent_message_chunk", "Hel"), chunk("agent_message_chunk", "lo"))
        assertEquals(listOf("user" to "hi", "assistant" to "Hello"), state.transcript.map { it.kind to it.text })
        assertEquals(CursorSessionPhase.WORKING, state.phase)
        // A frame that reuses sequence 2 is a replay. A frame naming another session is foreign
        // even though its sequence is new. Both leave the state untouched.
        assertSame(state, CursorProtectedEvent.reduce(state, frame("content", """{"sessionUpdate":"agent_message_chunk","text":"x"}""", seq = 2)))
        assertSame(state, CursorProtectedEvent.reduce(state, chunk("agent_message_chunk", "x").put("sessionId", "other")))
    }

    @Test
    fun aPermissionHoldsTheTurnUntilItsReceiptAndACancelledDeliveryEndsIdle() {
        val asked = reduce(
            chunk("user_message_chunk", "run: ls"),
            frame("permission", """{"requestId":"r1","toolCall":{"title":"Run ls"},"options":[{"optionId":"allow","label":"Allow"}]}"""),
        )
        // The permission frame adds a control titled from toolCall.title and moves the phase to
        // NEEDS_INPUT. A control_receipt with the same requestId then removes the control.
        assertEquals(CursorSessionPhase.NEEDS_INPUT, asked.phase)
        assertEquals("Run ls", asked.controls.single().title)
        val answered = CursorProtectedEvent.reduce(asked, frame("control_receipt", """{"requestId":"r1"}"""))
        assertTrue(answered.controls.isEmpty())
        // A completed delivery with stopReason cancelled ends IDLE, not READY_FOR_REVIEW.
        val cancelled = CursorProtectedEvent.reduce(answered, frame("delivery", """{"state":"completed","stopReason":"cancelled"}"""))
        assertEquals(CursorSessionPhase.IDLE, cancelled.phase)
    }

    @Test
    fun completingAnOlderIntentLeavesTheNewerTurnRunning() {
        val state = reduce(
            chunk("user_message_chunk", "one"), chunk("agent_message_chunk", "a"),
            chunk("user_message_chunk", "two", intent = "i2"), chunk("agent_message_chunk", "b", intent = "i2"),
            frame("delivery", """{"state":"completed"}"""),
        )
        // The completed delivery carries intent i1, so only i1's two blocks stop streaming. i2's
        // blocks still stream and the phase stays WORKING until i2 completes, which gives
        // READY_FOR_REVIEW with nothing streaming.
        assertEquals(CursorSessionPhase.WORKING, state.phase)
        assertEquals(listOf(false, false, true, true), state.transcript.map { it.streaming })
        val done = CursorProtectedEvent.reduce(state, frame("delivery", """{"state":"completed"}""", intent = "i2"))
        assertEquals(CursorSessionPhase.READY_FOR_REVIEW, done.phase)
        assertTrue(done.transcript.none { it.streaming })
    }

    @Test
    fun aReceiptNeverMovesBackOrAcrossIntents() {
        // accepted is acceptedByACP for i1 with session s1. Each merge below returns the receiver
        // itself. failedBeforeHandoff is refused even though it is stamped later. A completed
        // stamped earlier is refused, as is one naming s2 instead of s1 and one for intent i2.
        val accepted = CursorDeliveryReceipt("i1", "cursor-new:i1", "mac", "acceptedByACP", canonicalSessionId = "s1", updatedAt = "2026-01-01T00:00:02Z")
        val failed = accepted.copy(state = "failedBeforeHandoff", canonicalSessionId = null, updatedAt = "2026-01-01T00:00:03Z")
        assertSame(accepted, accepted.merge(failed))
        assertSame(accepted, accepted.merge(accepted.copy(state = "completed", updatedAt = "2026-01-01T00:00:01Z")))
        assertSame(accepted, accepted.merge(accepted.copy(state = "completed", canonicalSessionId = "s2")))
        assertSame(accepted, accepted.merge(accepted.copy(intentId = "i2", state = "completed")))
        // A completed receipt with no session and no timestamp is taken, and it keeps s1 from the
        // accepted one. After that, acceptedByACP cannot replace completed.
        val completed = accepted.merge(accepted.copy(state = "completed", canonicalSessionId = null, updatedAt = null))
        assertEquals("completed" to "s1", completed.state to completed.canonicalSessionId)
        assertSame(completed, completed.merge(completed.copy(state = "acceptedByACP")))
    }

    @Test
    fun aFailedSubmitWaitsForTheNetworkOnlyWhenItNeverLeftThePhone() {
        val pending = CursorPendingSend(
            intentId = "i1", paperId = "s1", sessionId = "s1", workspace = "/w", text = "hi",
            model = null, capabilityRevision = "rev-1", create = false, sourceDeviceId = "mac",
        ).copy(sealedBody = "{}", deliveryAttempt = "d1", submitted = true)
        // afterFailure at time 5 goes by the cause. A ConnectException cause means the post never
        // left the phone, so the send waits for the network and its sealed body is dropped. An
        // HTTP 409 whose code is cursor_mac_offline becomes the MAC_OFFLINE local failure.
        val offline = CursorSubmitOutcome.afterFailure(pending, IOException("post", ConnectException("refused")), 5L)
        assertTrue(offline.waitingForNetwork)
        assertNull(offline.sealedBody)
        val rejected = CursorSubmitOutcome.afterFailure(pending, IOException("HTTP 409 {\"code\":\"cursor_mac_offline\"}"), 5L)
        assertEquals(CursorUnsentPolicy.MAC_OFFLINE, rejected.localFailure)
        // Once handed over, a timeout may have reached the Mac: the send keeps waiting for its receipt.
        assertSame(pending, CursorSubmitOutcome.afterFailure(pending, IOException("timeout"), 5L))
        // Before submission, the code cursor_acp_not_ready in an HTTP 503 body is kept as the
        // localFailure as it stands.
        assertEquals("cursor_acp_not_ready", CursorSubmitOutcome.afterFailure(pending.copy(submitted = false), IOException("HTTP 503 {\"code\":\"cursor_acp_not_ready\"}"), 5L).localFailure)
    }
}
