/*
 * Checks the catch-up batch that pages cloud history backwards and stops at a cached row, the
 * policy deciding what survives a failed page, and which chat session keys may be deleted. Each
 * batch starts empty from a scope name, a set of already cached row ids and an identity key
 * function, so rows double as their own keys.
 */
package com.belmevo.app.ui.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Rules the cloud history catch-up and the older-history paging rest on. */
class ChatHistoryRulesTest {
    private fun batch(cached: Set<String> = emptySet()) = CloudHistoryCatchUpBatch<String>("scope", cached) { it }

    @Test
    fun batchPagesBackUntilItMeetsACachedRow() {
        val b = batch(setOf("a"))
        // No cached row on this page, so the batch stays open.
        b.appendOlder(listOf("c", "d"), "k1", true)
        assertFalse(b.complete)
        b.appendOlder(listOf("a", "b"), "k2", true)
        // Meeting the cached a ends the batch.
        assertTrue(b.complete)
        // Rows read oldest first: each older page goes before the rows already held.
        assertEquals(listOf("a", "b", "c", "d"), b.rows)
    }

    @Test
    fun batchRejectsStalledCursorsAndOverlappingPages() {
        val stalled = batch(setOf("x"))
        stalled.appendOlder(listOf("c"), "k1", true)
        try {
            // Same cursor k1 as the previous page, so it is refused even though the row is new.
            stalled.appendOlder(listOf("b"), "k1", true)
            fail("a cursor that does not move must be refused")
        } catch (_: CloudHistoryInvalidPageException) {
        }
        val overlap = batch(setOf("x"))
        overlap.appendOlder(listOf("c"), "k1", true)
        try {
            // A new cursor, but row c came on the previous page, so it is refused.
            overlap.appendOlder(listOf("c"), "k2", true)
            fail("a repeated row must be refused")
        } catch (_: CloudHistoryInvalidPageException) {
        }
    }

    @Test
    fun recoveryKeepsAHalfReadBatchAndDropsAnInvalidOne() {
        val halfRead = CloudHistoryRecoveryPolicy.afterFailure(batchStarted = true, batchComplete = false, invalidPage = false)
        assertTrue(halfRead.keepHold)
        assertFalse(halfRead.dropBatch)
        val invalid = CloudHistoryRecoveryPolicy.afterFailure(batchStarted = true, batchComplete = false, invalidPage = true)
        assertTrue(invalid.dropBatch)
        assertFalse(invalid.keepHold)
        // The retry delay is 2000 ms at attempt 0 and has reached 60000 ms by attempt 9.
        assertEquals(2_000L, CloudHistoryRecoveryPolicy.retryDelayMs(0))
        assertEquals(60_000L, CloudHistoryRecoveryPolicy.retryDelayMs(9))
        // A failure whose message carries HTTP 409 and history_cursor_unavailable counts as a lost
        // cursor.
        assertTrue(CloudHistoryRecoveryPolicy.isCursorUnavailable(IllegalStateException("HTTP 409 history_cursor_unavailable")))
    }

    @Test
    fun draftAndMainSessionsAreNeverDeleted() {
        assertFalse(QuanemexChatSessionPolicy.canDelete("new"))
        assertFalse(QuanemexChatSessionPolicy.canDelete("main"))
        assertTrue(QuanemexChatSessionPolicy.canDelete(QuanemexChatSessionPolicy.mintKey()))
        // A send from the draft key new resolves to an id the policy accepts as official.
        assertTrue(QuanemexChatSessionPolicy.isOfficialId(QuanemexChatSessionPolicy.resolveSendKey("new")))
    }
}
