/*
 * Checks the pure functions that turn a send receipt's flags into a delivery decision and that
 * spot an explicit rejection or a missing session. The decide helper fixes the id to "i1" and
 * safeToRetry to true, so each case changes only the receipt fields it names. The first test sets
 * flags that several branches could match, which shows which branch wins.
 */
package com.belmevo.app.data.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** How a send receipt becomes a delivery decision. */
class CodexSendReceiptRulesTest {
    /**
     * Every flag defaults to false and every string to null, so with nothing set the decision is
     * AcceptedLegacy.
     */
    private fun decide(
        deliveredPresent: Boolean = false,
        delivered: Boolean = false,
        cloudQueued: Boolean = false,
        pending: Boolean = false,
        state: String? = null,
        error: String? = null,
        queued: Boolean = false,
    ) = codexSendReceiptDecision("i1", deliveredPresent, delivered, cloudQueued, pending, state, error, safeToRetry = true, queued = queued)

    @Test
    fun branchesDecideInTheirOrder() {
        // Delivered and queued together give BridgeQueued, so queued wins over delivered.
        assertEquals(CodexSendReceiptDecision.BridgeQueued("i1"), decide(deliveredPresent = true, delivered = true, queued = true))
        // An unconfirmed state does not undo an explicit delivered = true.
        assertEquals(CodexSendReceiptDecision.Delivered, decide(deliveredPresent = true, delivered = true, state = "unconfirmed"))
        assertEquals(CodexSendReceiptDecision.Unconfirmed("i1"), decide(error = "delivery_unconfirmed", cloudQueued = true))
        assertEquals(CodexSendReceiptDecision.Rejected("bridge_offline", true), decide(cloudQueued = true, pending = true))
        // A delivered flag that is present but false, with a routing state, is still being
        // confirmed rather than rejected.
        assertEquals(CodexSendReceiptDecision.Confirming("i1"), decide(deliveredPresent = true, state = "routing"))
        assertEquals(CodexSendReceiptDecision.Rejected("busy", true), decide(deliveredPresent = true, error = "busy"))
        assertEquals(CodexSendReceiptDecision.AcceptedLegacy, decide())
    }

    @Test
    fun onlyAnExplicitFalseThatIsNeitherQueuedNorUnconfirmedIsARejection() {
        // A rejection needs delivered to be present and false, with the send neither cloud-queued
        // nor unconfirmed; an absent flag never rejects.
        assertTrue(ccSendWasExplicitlyRejected(cloudQueued = false, deliveredPresent = true, delivered = false))
        assertFalse(ccSendWasExplicitlyRejected(cloudQueued = true, deliveredPresent = true, delivered = false))
        assertFalse(ccSendWasExplicitlyRejected(false, true, false, state = "unconfirmed"))
        assertFalse(ccSendWasExplicitlyRejected(cloudQueued = false, deliveredPresent = false, delivered = false))
        // The session error is read from the JSON body after the HTTP status prefix, so a 404
        // whose body is not JSON does not count.
        assertTrue(codexSendSessionNotFound("""HTTP 404: {"error":"session_not_found"}"""))
        assertFalse(codexSendSessionNotFound("HTTP 404: not json"))
    }
}
