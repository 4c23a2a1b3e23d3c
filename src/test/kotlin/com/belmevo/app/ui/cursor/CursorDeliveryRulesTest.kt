/*
 * Checks the rules applied to a Cursor send still held on the phone: reserving a follow-up inside
 * a draft, resetting a rejected send, retry, the network wait, and composer drafts. Each rule
 * works on plain CursorPendingSend rows or strings. The tests build rows with send and copy, then
 * compare the values each rule returns.
 */
package com.belmevo.app.ui.cursor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CursorDeliveryRulesTest {
    /**
     * Builds a pending send into the draft paper cursor-new:draft:1, with its session id equal to
     * the paper id, as it is before a real session exists.
     */
    private fun send(intent: String, paper: String = "cursor-new:draft:1", create: Boolean = false) = CursorPendingSend(
        intentId = intent, paperId = paper, sessionId = paper, workspace = "/w", text = "hi",
        model = null, capabilityRevision = "rev-1", create = create, sourceDeviceId = "mac",
    )

    @Test
    fun followUpInADraftWaitsBehindItsCreateAndThenAdoptsTheCanonicalSession() {
        val creator = send("a", create = true)
        // While the creator has no receipt, a second create in the same draft becomes a follow-up
        // that waits for the binding. Once the creator's receipt carries canonicalSessionId s1,
        // the next send takes s1 and no longer waits.
        val waiting = CursorPendingReservationPolicy.reserve(listOf(creator), send("b", create = true))
        assertTrue(waiting.waitingForBinding)
        assertFalse(waiting.create)
        val created = creator.copy(receipt = CursorDeliveryReceipt("a", "cursor-new:draft:1", "mac", "acceptedByACP", canonicalSessionId = "s1"))
        val adopted = CursorPendingReservationPolicy.reserve(listOf(created), send("c", create = true))
        assertEquals("s1", adopted.sessionId)
        assertFalse(adopted.waitingForBinding)
    }

    @Test
    fun aRejectedSendIsPreparedAgainAndTheResetGenerationWinsTheMerge() {
        val sealed = send("a").copy(sealedBody = "{}", deliveryAttempt = "d1", submitted = true)
        // A reset with MAC_OFFLINE at time 10 clears submitted, the sealed body and the delivery
        // attempt, and counts one reset. The send is then prepared again.
        val reset = CursorUnsentPolicy.reset(sealed, CursorUnsentPolicy.MAC_OFFLINE, 10L)
        assertFalse(reset.submitted)
        assertNull(reset.sealedBody)
        assertNull(reset.deliveryAttempt)
        assertEquals(1, reset.resetCount)
        // A stale copy of the sealed row saved later does not undo the reset.
        assertNull(reset.mergePersisted(sealed).sealedBody)
        // The merge is checked in both directions, so the order in which the two copies are saved
        // does not change the result.
        assertNull(sealed.mergePersisted(reset).sealedBody)
    }

    @Test
    fun retryFollowsTheReceiptOnceSubmittedAndLocalFailuresBefore() {
        val submitted = send("a").copy(submitted = true)
        // Once a send is submitted, retry follows the receipt: with no receipt there is no retry,
        // while failedBeforeHandoff with safeToRetry allows one. Before submission the
        // localFailure decides: a stale capability revision refuses, and cursor_not_sent allows.
        assertFalse(CursorRetryPolicy.canRetry(submitted))
        val refused = submitted.copy(receipt = CursorDeliveryReceipt("a", "s", "mac", "failedBeforeHandoff", safeToRetry = true))
        assertTrue(CursorRetryPolicy.canRetry(refused))
        assertFalse(CursorRetryPolicy.canRetry(send("b").copy(localFailure = "cursor_capability_revision_stale")))
        assertTrue(CursorRetryPolicy.canRetry(send("c").copy(localFailure = "cursor_not_sent")))
    }

    @Test
    fun aSendWaitingForTheNetworkIsResentWithinADayAndExpiresAfter() {
        // Waiting since time 0, the send still auto-submits at exactly WAITING_AUTO_SEND_MS. One
        // millisecond later it expires, losing both the network wait and waitingSince.
        val waiting = send("a").copy(localFailure = CursorUnsentPolicy.WAITING, waitingSince = 0L)
        assertTrue(waiting.waitingForNetwork)
        assertTrue(CursorUnsentPolicy.autoSubmits(waiting, CursorUnsentPolicy.WAITING_AUTO_SEND_MS))
        val expired = CursorUnsentPolicy.expireWaiting(waiting, CursorUnsentPolicy.WAITING_AUTO_SEND_MS + 1)
        assertFalse(expired.waitingForNetwork)
        assertNull(expired.waitingSince)
    }

    @Test
    fun aFailedSendInTheOpenSessionOutlivesASwitchAwayAndBack() {
        // The failed send belongs to the open session a, so its text becomes a's draft. Selecting
        // b parks that draft under a and shows b's later. Selecting a again brings fix the login
        // back.
        val failed = CursorComposerDraftPolicy.afterFailedSend("a", "a", "fix the login", "", mapOf("b" to "later"))
        val away = CursorComposerDraftPolicy.afterSelect("a", "b", failed.visible, failed.stored)
        assertEquals("later", away.visible)
        assertEquals("fix the login", CursorComposerDraftPolicy.afterSelect("b", "a", away.visible, away.stored).visible)
    }

    @Test
    fun aFailedSendInAnotherSessionKeepsWhatWasParkedForIt() {
        // Here b is the open session, so its visible hello stays. The failed text for a is
        // appended after a newline to what was already parked for a.
        val failed = CursorComposerDraftPolicy.afterFailedSend("b", "a", "fix the login", "hello", mapOf("a" to "and the tests"))
        assertEquals("hello", failed.visible)
        assertEquals("and the tests\nfix the login", failed.stored["a"])
    }
}
