/*
 * Checks Grok's history rules. A format-2 page decodes only for its own session id. HTTP statuses
 * and thrown errors map to recovery codes with a retryable flag. A source is accepted by comparing
 * epoch and revision. Project picker sections leave out the current folder and filter by a query.
 */
package com.belmevo.app.ui.grok

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GrokHistoryRulesTest {
    @Test
    fun aFormat2PageDecodesItsTurnsAndAForeignSessionIsRefused() {
        val body = """{"historyFormat":2,"sessionId":"s1","outcome":"ready","bodyComplete":true,
            "turns":[{"id":"t1","kind":"user","text":"hi"},{"id":"t2","kind":"text","text":"hello"}]}"""
        val page = (GrokHistoryDecoder.decode(body, "s1") as GrokHistoryDecodeResult.Page).page
        assertEquals(listOf("hi", "hello"), page.turns.map { it.text })
        assertTrue(page.bodyComplete)
        // The same body decoded for session "s2" turns into an "invalid_response" failure instead
        // of a page.
        val foreign = GrokHistoryDecoder.decode(body, "s2") as GrokHistoryDecodeResult.RequestFailure
        assertEquals("invalid_response", foreign.failure.code)
        // A turn whose text is replaced by another field still yields a page, but bodyComplete
        // turns false.
        val broken = GrokHistoryDecoder.decode(body.replace("\"text\":\"hello\"", "\"x\":1"), "s1") as GrokHistoryDecodeResult.Page
        assertFalse(broken.page.bodyComplete)
    }

    @Test
    fun httpFailuresMapToRecoveryCodes() {
        val changed = GrokHistoryRecoveryPolicy.failureFromHTTP(409, null)
        assertEquals("source_changed", changed.code)
        assertTrue(changed.retryable)
        assertFalse(GrokHistoryRecoveryPolicy.failureFromHTTP(503, "unsupported_history").retryable)
        // An ordinary exception maps to "read_timeout".
        assertEquals("read_timeout", GrokHistoryRecoveryPolicy.failureFromThrowable(RuntimeException("reset")).code)
    }

    @Test
    fun anOlderRevisionOfTheSameSourceIsRefused() {
        // Within epoch "e", revision 4 is refused against 5, while an equal revision is accepted.
        assertFalse(GrokHistoryRecoveryPolicy.shouldAcceptSource("e", 5, "e", 4, rebuild = false))
        assertTrue(GrokHistoryRecoveryPolicy.shouldAcceptSource("e", 5, "e", 5, rebuild = false))
        // With sentExpectedEpoch, a different epoch is refused unless rebuild is set.
        assertFalse(GrokHistoryRecoveryPolicy.shouldAcceptSource("e", 5, "f", 1, rebuild = false, sentExpectedEpoch = true))
        assertTrue(GrokHistoryRecoveryPolicy.shouldAcceptSource("e", 5, "f", 1, rebuild = true, sentExpectedEpoch = true))
    }

    @Test
    fun projectSectionsLeaveOutTheCurrentFolderAndFilterByQuery() {
        val snapshot = GrokProjectSnapshot(
            pinned = listOf("/a"),
            projects = listOf(GrokProjectRecord("/a", 3.0, ""), GrokProjectRecord("/b", 2.0, ""), GrokProjectRecord("/cur", 1.0, "")),
        )
        // The current folder "/cur/" has a trailing slash yet still removes "/cur", and pinned
        // "/a" stays out of recent.
        val sections = GrokProjectPickerPolicy.sections(snapshot, "/cur/", "")
        assertEquals(listOf("/a"), sections.pinned)
        assertEquals(listOf("/b"), sections.recent)
        // A query of "zz" matches no project, so recent is empty.
        assertEquals(emptyList<String>(), GrokProjectPickerPolicy.sections(snapshot, null, "zz").recent)
        // Given null first, the result is the record's source "mac" rather than "old".
        assertEquals("mac", GrokProjectPickerPolicy.resolveSource(null, "old", listOf(GrokProjectRecord("/a", 1.0, "mac"))))
    }
}
