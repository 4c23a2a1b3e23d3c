/*
 * Tests ShareToAgentPolicy, ShareShortcuts and ShareHandoffStore directly with built ShareTarget
 * values and plain intents. As the assertions show, target ids take the form
 * engine|device|session, with main||new for a new main session, and the history encoding must
 * round-trip them. The handoff test changes the current user through the lambda given to the store
 * to check that claims are bound to the posting account and to the routed session.
 */
package com.belmevo.app.ui.share

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules S1 rests on: target lists and the default pick, history, shortcuts and the hand-off. */
@RunWith(RobolectricTestRunner::class)
class ShareRulesTest {
    /**
     * The title is t- followed by the key, and the device defaults to mac, so ids come out as
     * engine|mac|key.
     */
    private fun session(engine: String, key: String, at: Long, device: String? = "mac") =
        ShareTarget(engine, key, device, "t-$key", "Mac", at)

    @Test
    fun listsKeepEachManagedEngineAndTheShortcutTargetWinsTheDefault() {
        // Nine cc sessions at times 101 to 109, one older kimi session at time 1, and a pi session
        // at time 2 with no device.
        val sessions = (1..9).map { session("cc", "c$it", 100L + it) } + session("kimi", "k1", 1) + session("pi", "p1", 2, device = null)
        val lists = ShareToAgentPolicy.lists(setOf("cc", "kimi", "pi"), sessions, managedDevice = "mac" to "Mac")
        // The old kimi session keeps its place among eight; pi without a device is left out.
        assertEquals(8, lists.recent.size)
        assertTrue(lists.recent.any { it.engine == "kimi" })
        assertFalse(lists.recent.any { it.engine == "pi" })
        // The new-session list puts main first and then the managed engines in the order of the
        // given set.
        assertEquals(listOf("main", "cc", "kimi", "pi"), lists.newSession.map { it.engine })
        // With nothing pinned and no shortcut, the default is the newest session: c9 at time 109.
        assertEquals("c9", ShareToAgentPolicy.selectionFor(null, null, lists).sessionKey)
        val kimi = lists.recent.first { it.engine == "kimi" }
        // An explicit id that still exists beats the shortcut's target.
        assertEquals(kimi, ShareToAgentPolicy.selectionFor(kimi.id, "cc|mac|c9", lists))
        // An explicit id that no longer exists falls back to the shortcut's target, c3.
        assertEquals("c3", ShareToAgentPolicy.selectionFor("gone", "cc|mac|c3", lists).sessionKey)
    }

    @Test
    fun historySurvivesEncodingAndShortcutsTakeTheNewestFour() {
        // The title holds a unit separator control character, which must not survive encoding.
        val used = session("codex", "x1", 5).copy(title = "a\u001Fb", cwd = "/w")
        // The used target was already in the list, and pushing it moves it to the front without a
        // second copy.
        val history = ShareToAgentPolicy.pushHistory(listOf(session("cc", "c1", 1), used), used)
        val decoded = ShareToAgentPolicy.decodeHistory(ShareToAgentPolicy.encodeHistory(history + ShareToAgentPolicy.main()))
        assertEquals(listOf("codex|mac|x1", "cc|mac|c1", "main||new"), decoded.map { it.id })
        // The control character comes back as a plain space.
        assertEquals("a b", decoded[0].title)
        // Five recent sessions plus the decoded history still give only four shortcuts.
        assertEquals(4, ShareToAgentPolicy.shortcutTargets(decoded, (1..5).map { session("cc", "r$it", it.toLong()) }).size)
        // A target that names a session and carries a prompt sends at once; a bare engine target
        // does not.
        assertTrue(ShareToAgentPolicy.sendsImmediately(decoded[0], "hi"))
        assertFalse(ShareToAgentPolicy.sendsImmediately(ShareTarget("cc"), "hi"))
    }

    @Test
    fun aDirectShareNamesItsTargetThroughTheShortcutId() {
        // A shortcut id is the target id behind a share: prefix, the app's own extra is taken as
        // it stands, and a shortcut id without the prefix gives null.
        assertEquals("cc|mac|c1", ShareShortcuts.targetIdFrom(Intent().putExtra(Intent.EXTRA_SHORTCUT_ID, "share:cc|mac|c1")))
        assertEquals("main||new", ShareShortcuts.targetIdFrom(Intent().putExtra(ShareShortcuts.EXTRA_TARGET_ID, "main||new")))
        assertNull(ShareShortcuts.targetIdFrom(Intent().putExtra(Intent.EXTRA_SHORTCUT_ID, "other")))
        // A content URI from the app's own agentfiles authority is refused, while another
        // authority is accepted.
        assertFalse(ShareToAgentPolicy.isAcceptedUri("content", "com.belmevo.app.agentfiles", "com.belmevo.app"))
        assertTrue(ShareToAgentPolicy.isAcceptedUri("content", "media", "com.belmevo.app"))
    }

    @Test
    fun aHandoffIsClaimedOnlyByItsAccountsRoutedSession() {
        var user = "ana"
        // The store reads the current user through this lambda, so reassigning user switches
        // accounts mid-test.
        val store = ShareHandoffStore { user }
        val handoff = ShareHandoff(ShareTarget("cc"), "hi", emptyList(), false, "ana")
        store.post(handoff)
        // A posted handoff cannot be claimed until it has been routed.
        assertNull(store.claim("cc", "new"))
        store.markRouted(handoff.id, "cc", "new")
        // rekey moves the routed key from new to the real session id s1.
        assertTrue(store.rekey("cc", "new", "s1"))
        user = "bob"
        // Another account cannot claim it, even with the right engine and session.
        assertNull(store.claim("cc", "s1"))
        user = "ana"
        // The right account with the wrong engine also gets nothing.
        assertNull(store.claim("codex", "s1"))
        assertEquals(handoff.id, store.claim("cc", "s1")?.id)
        // After the successful claim, nothing is left pending.
        assertNull(store.pending.value)
    }
}
