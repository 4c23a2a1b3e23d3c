/*
 * Unit tests for the rules of the managed-agent client. They cover how ManagedAgentState admits
 * events for its bound session in sequence order and holds them behind a reset, how submission
 * receipts never move back, and how KimiState gates acting and cancelling by engine and source.
 * They also check how KimiKAP builds answers to native questions and how KimiCatalog pages through
 * cursors. Events are JSON envelopes carrying sessionId, ownerEpoch, seq, kind and payload, and
 * they must match the bound source to count.
 */
package com.belmevo.app.ui.kimi

import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class KimiRulesTest {
    /**
     * The "s1" and "o1" here are the sessionId and ownerEpoch that event() stamps on every
     * envelope.
     */
    private val source = ManagedAgentSource("u1", "d1", "s1", "o1", ManagedAgentEngine.KIMI)

    private fun event(seq: Long, kind: String, payload: JSONObject) = JSONObject()
        .put("sessionId", "s1").put("ownerEpoch", "o1").put("seq", seq).put("kind", kind).put("payload", payload)

    /**
     * Wraps text as an agent_message_chunk update inside a "native" event, the form KimiPaper
     * joins into message rows.
     */
    private fun chunk(seq: Long, text: String) = event(seq, "native", JSONObject().put("kind", "update").put("notification",
        JSONObject().put("update", JSONObject().put("sessionUpdate", "agent_message_chunk").put("content", JSONObject().put("type", "text").put("text", text)))))

    @Test
    fun managedPaperAcceptsOnlyItsSessionAndHoldsEventsBehindAReset() {
        val state = ManagedAgentState()
        // The state must be bound before consuming, or nothing would match the envelopes.
        state.bind(source)
        state.consume(chunk(1, "Hel"))
        state.consume(chunk(2, "lo"))
        // A repeat of seq 2 and an event for another session are both left out of events.
        state.consume(chunk(2, "lo"))
        state.consume(chunk(3, "x").put("sessionId", "other"))
        assertEquals(listOf(1L, 2L), state.events.map { it.optLong("seq") })
        // The chunks "Hel" and "lo" join into one row reading "Hello".
        assertEquals("Hello", KimiPaper.rows(state.events).single().text)

        // A reset marker holds later events until a reset snapshot rebuilds the paper.
        state.consume(event(4, "session", JSONObject().put("reset", true)))
        // Chunk 5 arrives after the reset marker. It is held back, so events stays at two and
        // sending is not permitted meanwhile.
        state.consume(chunk(5, "after"))
        assertFalse(state.permits("send", true))
        assertEquals(2, state.events.size)
        // A history reply that is not itself a reset does not release the hold and returns false.
        assertFalse(state.history(JSONObject().put("asOfSeq", 4).put("reset", false), source))
        // The reset snapshot replaces seqs 1 and 2 with its own seq 4, and the held chunk 5 is
        // then applied after it, giving 4 and 5 and permitting sends again.
        assertTrue(state.history(JSONObject().put("asOfSeq", 4).put("reset", true).put("events", JSONArray().put(chunk(4, "snap"))), source))
        assertEquals(listOf(4L, 5L), state.events.map { it.optLong("seq") })
        assertTrue(state.permits("send", true))
    }

    @Test
    fun receiptsNeverMoveBackAndAcceptedSendsRetireTheirDraft() {
        val state = ManagedAgentState()
        state.bind(source)
        val scope = KimiDraftScope("u1", "d1", "acp", "", "t", "s1")
        // The submission is registered under "op" so that record and retireAccepted can find its
        // scope and text.
        state.submissions["op"] = ManagedAgentSubmission(scope, "hi", emptyList())
        // Both handedOff and a later queued report "dispatching": the later, lesser state does not
        // change what was recorded.
        assertEquals("dispatching", state.record("op", JSONObject().put("state", "handedOff")))
        assertEquals("dispatching", state.record("op", JSONObject().put("state", "queued")))
        // The draft still holds exactly the accepted text "hi", so it comes back emptied.
        assertEquals("", state.retireAccepted("op", KimiDraft("hi", emptyList()))!!.text)
        // "x" has no submission yet is still tracked; once "completed", an "unconfirmed" receipt
        // leaves it "completed".
        assertEquals("completed", state.record("x", JSONObject().put("state", "completed")))
        assertEquals("completed", state.record("x", JSONObject().put("state", "unconfirmed")))
        // Only operations not yet completed, here queued and unconfirmed, are put in the
        // reconciliation batch.
        assertEquals(listOf("a", "b"), ManagedAgentReceipt.reconciliationBatch(mapOf("a" to "queued", "b" to "unconfirmed", "c" to "completed"), null))
    }

    @Test
    fun stateGatesActingAndCancellingByEngineAndSource() {
        val kimi = KimiState(online = true)
        assertTrue(kimi.canAct && kimi.canCancel)
        // OpenCode can neither act nor cancel until its observation is current and its
        // configuration lists the cancel capability.
        val openCode = KimiState(engine = ManagedAgentEngine.OPENCODE, online = true)
        assertFalse(openCode.canAct || openCode.canCancel)
        assertTrue(openCode.copy(observationCurrent = true, configuration = JSONObject().put("capabilities", JSONObject().put("cancel", true))).let { it.canAct && it.canCancel })
        // Even when online, the "kap" source cannot act, and being offline blocks acting for Kimi
        // too.
        assertFalse(KimiState(online = true, source = "kap").canAct)
        assertFalse(KimiState(online = false).canAct)
    }

    @Test
    fun nativeQuestionsNeedAValidAnswerForEveryQuestion() {
        val single = JSONObject().put("id", "q1").put("options", JSONArray().put(JSONObject().put("id", "a")).put(JSONObject().put("id", "b")))
        // A copy of the single-choice question, made multi-select with free text allowed.
        val multi = JSONObject(single.toString()).put("id", "q2").put("multi_select", true).put("allow_other", true)
        // q1 picks one option and gives kind "single"; q2 picks two options plus the other text
        // "c" and gives "multi_with_other".
        val answer = KimiKAP.questionAnswer(listOf(single, multi), mapOf("q1" to listOf("a"), "q2" to listOf("a", "b")), mapOf("q2" to "c"), emptySet())!!
        assertEquals("single", answer.getJSONObject("answers").getJSONObject("q1").getString("kind"))
        assertEquals("multi_with_other", answer.getJSONObject("answers").getJSONObject("q2").getString("kind"))
        // Two picks for a single-choice question, or no answer at all, yield null. Listing the
        // question as skipped yields kind "skipped" instead.
        assertNull(KimiKAP.questionAnswer(listOf(single), mapOf("q1" to listOf("a", "b")), emptyMap(), emptySet()))
        assertNull(KimiKAP.questionAnswer(listOf(single), emptyMap(), emptyMap(), emptySet()))
        assertEquals("skipped", KimiKAP.questionAnswer(listOf(single), emptyMap(), emptyMap(), setOf("q1"))!!.getJSONObject("answers").getJSONObject("q1").getString("kind"))
    }

    @Test
    fun catalogFollowsCursorsAndRefusesLoops() = runBlocking {
        // Pages are keyed by the cursor asked for: the first request has a null cursor, and a JSON
        // null nextCursor ends paging.
        val pages = mapOf<String?, JSONObject>(
            null to JSONObject().put("sessions", JSONArray().put(JSONObject().put("sessionId", "a"))).put("nextCursor", "c1"),
            "c1" to JSONObject().put("sessions", JSONArray().put(JSONObject().put("sessionId", "a")).put(JSONObject().put("sessionId", "b"))).put("nextCursor", JSONObject.NULL),
        )
        // "a" is on both pages but is collected once, in first-seen order.
        assertEquals(listOf("a", "b"), KimiCatalog.collect(isCurrent = { true }) { pages.getValue(it) }.map { it.getString("sessionId") })
        try {
            // Each page names the same cursor again, so paging would never end; collect throws
            // IllegalStateException with a named message instead.
            KimiCatalog.collect(isCurrent = { true }) { JSONObject().put("sessions", JSONArray()).put("nextCursor", "same") }
            fail()
        } catch (expected: IllegalStateException) {
            assertEquals("kimi_catalog_repeated_cursor", expected.message)
        }
    }
}
