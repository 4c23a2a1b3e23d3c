/*
 * Tests QuanemexAckTracker and QueuedMessage.canSend without a socket. The tracker gets a
 * scheduler that records each timer instead of running it, so a test fires timers with fireAll and
 * watches which ids reach the timeout callback.
 */
package com.belmevo.app.websocket

import com.belmevo.app.data.subscription.SubscriptionAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The ack and queue rules the chat send job rests on. */
class SendQueueRulesTest {
    private class Timer(val block: () -> Unit) : QuanemexAckTracker.Cancellable {
        var cancelled = false
        override fun cancel() { cancelled = true }
    }

    private val timers = mutableListOf<Timer>()
    private val timedOut = mutableListOf<String>()
    private val tracker = QuanemexAckTracker(30_000L, { _, block -> Timer(block).also { timers += it } }) { timedOut += it }

    /**
     * Iterates over a copy and fires only the timers not yet cancelled, so a block that changes
     * timers does not disturb the loop.
     */
    private fun fireAll() = timers.toList().filterNot { it.cancelled }.forEach { it.block() }

    @Test
    fun unackedSendTimesOutOnceWhileAnAckedOneNever() {
        tracker.track("a", 1)
        tracker.track("b", 1)
        assertTrue(tracker.settle("b"))
        assertFalse(tracker.settle("b"))
        fireAll()
        assertEquals(listOf("a"), timedOut)
        assertFalse(tracker.contains("a"))
    }

    @Test
    fun aReplacedTimerFiringLateLeavesTheNewTracking() {
        tracker.track("a", 1)
        val first = timers.single()
        tracker.track("a", 2)
        first.block()
        assertTrue(timedOut.isEmpty())
        assertTrue(tracker.contains("a"))
    }

    @Test
    fun reconnectHandsBackOnlyOlderSocketsSendsWithoutTimingThemOut() {
        tracker.track("old", 1)
        tracker.track("new", 2)
        // releaseStale(2) returns the send tracked under an older value (here 1) without calling
        // the timeout, so only "new" times out later.
        assertEquals(listOf("old"), tracker.releaseStale(2))
        fireAll()
        assertEquals(listOf("new"), timedOut)
    }

    @Test
    fun queuedSendGoesOutOnlyUnderTheAccountAndModeItWasQueuedIn() {
        val account = SubscriptionAccount("u1", 3)
        val queued = QueuedMessage(text = "hi", sessionKey = "main", msgId = "m1", account = account, mode = "cloud")
        assertTrue(queued.canSend(account, "cloud"))
        assertFalse(queued.canSend(SubscriptionAccount("u2", 4), "cloud"))
        // The send is bound to the account's user and generation as well as the mode: the same
        // user at generation 4 is refused. The last case also gives false, with a null msgId, a
        // default account and a null mode.
        assertFalse(queued.canSend(account.copy(generation = 4), "cloud"))
        assertFalse(queued.canSend(account, "myopenclaw"))
        assertFalse(QueuedMessage(text = "hi", sessionKey = "main", msgId = null).canSend(SubscriptionAccount(), null))
    }
}
