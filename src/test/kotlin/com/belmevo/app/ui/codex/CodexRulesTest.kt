/*
 * Exercises the Codex rule objects with plain JUnit and literal inputs, one test per area:
 * interrupt receipts, delivery gates and waiting sends, history-open status, sidebar sections and
 * sync state, unsent new-session rows, the streaming markdown split, and subagent parsing with
 * latest-slice acceptance. No screen or server takes part, so each assertion pins one rule's
 * output for one input.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSessionListHealth
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.net.ConnectException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Codex jobs rest on: interrupts, delivery, history status, the sidebar and streaming. */
class CodexRulesTest {
    /**
     * Starts each interrupt case from a running snapshot whose active and current turn share one
     * id, so that turn is the one that may be interrupted.
     */
    private fun running(turn: String) = CodexObservationLifecycle().observe(
        CodexObservationSnapshot(observationState = "observing", status = "running", activeTurnId = turn, turnId = turn),
    )

    @Test
    fun anInterruptIsConfirmedOnlyByItsOwnReceiptAndTurnsUnconfirmedWhenTheStreamDrops() {
        val live = running("t1")
        assertTrue(live.canInterruptTarget("t1", null))
        assertFalse(live.canInterruptTarget("t0", null))
        val asked = live.copy(interrupt = CodexInterruptIntent("r1", "t1", null, "requesting"))
        // A receipt carrying another request id returns the state unchanged, so only request r1's
        // own receipt can move the interrupt on.
        assertEquals(asked, asked.receipt("other", "t1", "accepted"))
        val confirming = asked.receipt("r1", "t1", "accepted")
        assertEquals("confirming", confirming.interrupt?.state)
        assertEquals("interrupted", confirming.receipt("r1", "t1", "interrupted").interrupt?.state)
        // Losing the stream while confirming does not count as success: the interrupt becomes
        // unconfirmed.
        assertEquals("unconfirmed", confirming.disconnected().interrupt?.state)
    }

    @Test
    fun deliveryStatesGateRetryDeleteAndStayDelivered() {
        assertTrue(CodexDeliveryStatus.failedRetryable.allowsRetry)
        assertFalse(CodexDeliveryStatus.confirming.allowsRetry)
        assertTrue(CodexDeliveryStatus.waitingForConnection.allowsDelete)
        assertFalse(CodexDeliveryStatus.waitingForConnection.copy(handOffUnknown = true).allowsDelete)
        assertFalse(CodexDeliveryStatus.delivered.canTransitionTo(CodexDeliveryStatus.failedRetryable))
        // With the second argument 0 and the third twice WAITING_LIMIT_MS, the wait has run past
        // its limit and resume returns Expire.
        assertEquals(CodexWaitingSendPolicy.Resume.Expire, CodexWaitingSendPolicy.resume(true, 0L, 2 * CodexWaitingSendPolicy.WAITING_LIMIT_MS, true, null))
        assertEquals(CodexWaitingSendPolicy.Resume.RecoverAcceptedIntent, CodexWaitingSendPolicy.resume(true, 0L, 1L, true, true))
        assertEquals(CodexWaitingSendPolicy.Resume.KeepWaiting, CodexWaitingSendPolicy.resume(false, 0L, 1L, false, null))
        // A ConnectException wrapped as the cause of another exception still counts as never
        // reaching the cloud, so the check looks past the outer exception.
        assertTrue(CodexWaitingSendPolicy.neverReachedCloud(RuntimeException(ConnectException())))
        assertEquals(CodexSendFailureKind.ComputerOffline, CodexWaitingSendPolicy.classify(QuanemexCloudAPI.CCSendUndeliveredException("bridge_offline", true), true))
    }

    @Test
    fun anEmptyTranscriptReportsMissingSourceOfflinePhoneOrAnEmptySession() {
        val missing = CodexHistoryOpenPolicy.recordSourceMissing(CodexHistoryOpenState())
        // A recorded missing source reports Missing only while the first flag is true; with it
        // false the same state reports None.
        assertEquals(CodexHistoryOpenStatus.Missing, CodexHistoryOpenPolicy.status(missing, true, false, false, false, true, false))
        assertEquals(CodexHistoryOpenStatus.None, CodexHistoryOpenPolicy.status(missing, false, false, false, false, true, false))
        val failed = CodexHistoryOpenState(lastFailure = CodexHistoryFailure.BridgeOffline)
        assertEquals(CodexHistoryOpenStatus.PhoneOffline, CodexHistoryOpenPolicy.status(failed, true, false, false, false, false, false))
        assertEquals(CodexHistoryOpenStatus.Empty, CodexHistoryOpenPolicy.status(CodexHistoryOpenState(succeededEmpty = true), true, false, false, false, true, false))
    }

    private fun card(key: String, cwd: String, updatedAt: String, pinned: Boolean = false, archived: Boolean = false) =
        CCSession(key, key, "idle", cwd, cwd, 1, updatedAt, pinned = pinned, archived = archived)

    @Test
    fun theSidebarGroupsPinnedFoldersAndArchivedAndReadsItsBadge() {
        val sections = makeCodexSidebarSections(
            listOf(
                card("a", "/w/app", "2024-01-01"), card("b", "/w/app", "2024-03-01"), card("c", "/w/lib", "2024-02-01"),
                card("p", "/w/app", "2024-01-05", pinned = true), card("z", "/w/lib", "2024-04-01", archived = true),
            ),
            "c",
        )
        // The current session is taken out of the folders, so /w/lib, left with only c and the
        // archived z, produces no folder section.
        assertEquals("c", sections.current?.key)
        assertEquals(listOf("p"), sections.pinned.map { it.key })
        // The app folder is titled by the last path segment and lists newest updatedAt first: b in
        // March before a in January, with pinned p removed.
        assertEquals(listOf("app" to listOf("b", "a")), sections.folders.map { it.title to it.sessions.map(CCSession::key) })
        assertEquals(listOf("z"), sections.archived.map { it.key })
        assertFalse(codexFolderIsCollapsed(2, true, searching = true))
        // With the last flag false, 60 sessions are capped at 50 shown; with it true all 60 show.
        assertEquals(50, codexFolderVisibleCount(60, 1, false))
        assertEquals(60, codexFolderVisibleCount(60, 0, true))
        val health = CodexSessionListHealth("disk_fallback", 1L, null, null)
        assertEquals(CodexSidebarSyncState.Offline, codexSidebarSyncState(false, health))
        // A disk_fallback source with no official time reads as Degraded; once lastOfficialAt is
        // set it reads as Stale, and an official_sidebar source reads as Synced.
        assertEquals(CodexSidebarSyncState.Degraded, codexSidebarSyncState(true, health))
        assertEquals(CodexSidebarSyncState.Stale, codexSidebarSyncState(true, health.copy(lastOfficialAt = 1L)))
        assertEquals(CodexSidebarSyncState.Synced, codexSidebarSyncState(true, health.copy(source = "official_sidebar")))
    }

    @Test
    fun unsentNewSessionsSkipOpenPagesAndDeliveredOnesAndReadTheirPhase() {
        // createdAt is the id length, so records 1, 22, 333 and 4444 are created at 1 to 4; row
        // ids carry a b- prefix.
        fun record(id: String, state: String?) = E2EPendingSendStore.Record(id, "b-$id", "new", "/w", "<!-- quanemex-send:$id -->\nFix the build", createdAt = id.length.toLong(), deliveryState = state)
        val rows = CodexUnsentNewSessionPolicy.rows(
            listOf(record("1", "confirming"), record("22", "waitingForConnection"), record("333", "delivered"), record("4444", "failedRetryable")),
            setOf("b-1"),
        )
        // b-1 is dropped because its page is open and b-333 because it was delivered; the rest
        // list newest first, 4444 before 22, failedRetryable as NotDelivered and
        // waitingForConnection as RetryingNetwork.
        assertEquals(listOf("b-4444" to CodexUnsentNewSession.Phase.NotDelivered, "b-22" to CodexUnsentNewSession.Phase.RetryingNetwork), rows.map { it.id to it.phase })
        assertEquals("Fix the build", rows.first().title)
        assertFalse(CodexUnsentNewSessionPolicy.mayHaveCreatedSession("failedRetryable"))
        assertEquals("Fix the build", CodexPendingAttachmentDisplay.split("Fix the build<!-- quanemex-send:9 -->").text.trim())
    }

    @Test
    fun streamingMarkdownKeepsOpenFencesAndTheGrowingBlockOutOfTheStablePrefix() {
        val settled = CodexStreamingMarkdownPolicy.project("One.\n\nTwo is still")
        assertEquals("One.\n\n", settled.stablePrefix)
        assertFalse(settled.mutableSuffixIsStructured)
        val fenced = CodexStreamingMarkdownPolicy.project("Intro\n\n```kotlin\nval a = 1\n\nval b")
        // An unclosed fence holds its whole block, blank line included, out of the prefix, and the
        // suffix is then marked structured.
        assertEquals("Intro\n\n", fenced.stablePrefix)
        assertTrue(fenced.mutableSuffixIsStructured)
    }

    @Test
    fun subagentReportsNeedTheirThreadsAndLatestSlicesMustReachTheTotal() {
        assertNull(CodexSubagentActivity.parse("""{"agentThreadId":"s1"}"""))
        val activity = CodexSubagentActivity.parse("""{"id":"e1","parentThreadId":"p","agentThreadId":"s1","title":"Tests","status":"completed","itemIndex":3}""")!!
        assertEquals(3, activity.itemIndex)
        // A slice from 10 with 5 items ends at 15, the total, and is accepted; with 4 it ends at
        // 14, short of the total, and is refused.
        assertTrue(CodexTranscriptSyncPolicy.acceptsLatestSlice(start = 10, count = 5, total = 15, currentEnd = 12, following = true))
        assertFalse(CodexTranscriptSyncPolicy.acceptsLatestSlice(start = 10, count = 4, total = 15, currentEnd = 12, following = true))
    }
}
