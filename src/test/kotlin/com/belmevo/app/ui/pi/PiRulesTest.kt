/*
 * Pins the Pi session rules as pure functions and immutable state. It covers how delivery receipts
 * merge, how open failures are classified, and how earlier history is paged. It also covers how
 * the context that scrolled out is kept, and when PiState allows sending or acting. Earlier
 * history is returned as a new PiEarlierHistory from each onContext call, so every step is checked
 * on the returned value. Messages are plain JSONObjects identified by their "entryId".
 */
package com.belmevo.app.ui.pi

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PiRulesTest {
    /**
     * A session reference whose third field uses the "tui:" form, which the later cases compare
     * with an "rpc:" one.
     */
    private val ref = PiSessionRef("s1", "o1", "tui:ns:1")

    @Test
    fun receiptsAndOpenFailuresFollowTheDeliveryReport() {
        // A receipt that is already dispatching does not go back to queued.
        assertEquals("dispatching", PiReceiptPolicy.merge("dispatching", "queued"))
        // A completed receipt stays completed when a rejection arrives.
        assertEquals("completed", PiReceiptPolicy.merge("completed", "rejected"))
        // An unknown status is ignored, and the current one is kept.
        assertEquals("queued", PiReceiptPolicy.merge("queued", "bogus"))
        assertEquals(PiOpenFailure.OWNER_CHANGED, PiOpenFailure.from("pi_owner_mismatch", "rejected"))
        assertFalse(PiOpenFailure.from("pi_owner_mismatch", null).isConfirmedRejection)
        // Without an error code the failure is UNCONFIRMED.
        assertEquals(PiOpenFailure.UNCONFIRMED, PiOpenFailure.from(null))
        // For this ref the delivery target is expected to be "pi-tui:ns:s1".
        assertEquals("pi-tui:ns:s1", ref.deliveryTarget)
    }

    @Test
    fun earlierHistoryWalksTheNativeTreeAndKeepsContextThatScrolledOut() {
        // parentId links the entries into a tree; a root gets JSONObject.NULL, not a missing key.
        fun entry(id: String, parent: String?, text: String) = JSONObject().put("id", id).put("type", "message")
            .put("parentId", parent ?: JSONObject.NULL).put("message", JSONObject().put("role", "user").put("content", text))
        val page = JSONObject().put("source", "native_file").put("sessionId", "s1").put("version", 3)
            .put("historyComplete", true).put("hasMore", false)
            .put("entries", JSONArray().put(entry("a", null, "first")).put(entry("b", "a", "second")).put(entry("c", "b", "third")))
        // Asked for entries before "c", the page keeps "a" and "b" in tree order.
        val parsed = PiEarlierPage.parse(page, "c:2", "s1")!!
        assertEquals(listOf("a", "b"), parsed.messages.map { it.getString("entryId") })
        // With hasMore false there is no cursor for another page.
        assertNull(parsed.nextBefore)
        // A page whose sessionId differs from the expected one is rejected as null.
        assertNull(PiEarlierPage.parse(page.put("sessionId", "other"), "c", "s1"))

        val context = listOf(JSONObject().put("entryId", "x"), JSONObject().put("entryId", "y"), JSONObject().put("entryId", "z"))
        // With no previous context, the cursor is the first entry, "x".
        val first = PiEarlierHistory().onContext(ref, emptyList(), context)
        assertEquals("x", first.cursor)
        // The context shrinks from x, y, z to just y. "x", which came before "y", is kept as
        // earlier history, while "z" is not.
        val later = first.onContext(ref, context, listOf(JSONObject().put("entryId", "y")))
        assertEquals(listOf("x"), later.messagesFor(ref).map { it.getString("entryId") })
        // Kept history is stored per session, so another ref sees none of it.
        assertTrue(later.messagesFor(PiSessionRef("other", "o1", "e")).isEmpty())
    }

    @Test
    fun stateAllowsSendingOnlyWhenTheTerminalSessionIsIdle() {
        val ready = PiState(online = true, watchReady = true, ref = PiSessionRef("s1", "o1", "rpc:1"))
        // Online, watch ready and an "rpc:" ref with nothing running is enough to send.
        assertTrue(ready.canSend)
        assertFalse(ready.copy(initializing = true).canSend)
        val tui = ready.copy(ref = ref, activeOperationId = "op")
        // A "tui:" session with an active operation cannot send.
        assertFalse(tui.canSend)
        // A pending new working directory lets the user act even without a session ref.
        assertTrue(PiState(online = true, watchReady = true, newCwd = "/w").canAct)
        // Only the receipts whose target is the selected session, s1, are kept.
        assertEquals(mapOf("a" to "queued"), ready.copy(receipts = mapOf("a" to "queued", "b" to "queued"), receiptTargets = mapOf("a" to "s1", "b" to "elsewhere")).selectedReceipts)
        // The command changes into the quoted cwd and forks the quoted source id.
        assertEquals("cd '/w' && pi --fork 'src'", PiTerminalContinuation.command("u", "d", ref, JSONObject().put("sourceId", "src").put("cwd", "/w")))
    }
}
