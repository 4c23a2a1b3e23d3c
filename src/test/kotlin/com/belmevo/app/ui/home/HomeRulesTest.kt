/*
 * Unit tests for the pure rules behind the home drawer. They check how voice recordings and chat
 * messages merge into one newest-first timeline, when a failed user message can be prepared for a
 * retry, how long agent session lists are cut down, and what JSON Play receives as context. Each
 * test builds its own inputs, mostly through msg, and asserts on the returned values, so no state
 * is shared between tests.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.model.VoiceRecording
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the home drawer rests on: the timeline, failed-send retries, the session window, Play's context. */
class HomeRulesTest {
    /**
     * Content is always "$role-$id" and sessionKey is always "s1". The retry test checks that "s1"
     * survives, and the default "relay" mode is what makes the relay retries match.
     */
    private fun msg(id: String, role: String, ts: Long, status: String? = null, mode: String = "relay", attachments: String? = null) =
        ChatMessage(messageId = id, role = role, content = "$role-$id", timestamp = ts, sendStatus = status,
            connectionMode = mode, sessionKey = "s1", attachmentsJson = attachments)

    @Test
    fun timelineShowsALinkedRecordingOnceWithItsReplyNewestFirst() {
        // Listed newest first by timestamp: a2 at 40, u2 at 30, u1 at 20, a0 at 10.
        val messages = listOf(msg("a2", "assistant", 40), msg("u2", "user", 30), msg("u1", "user", 20), msg("a0", "assistant", 10))
        // Timestamp 35 falls between u2 and a2. The expected keys show that u2 gets no "p_" row of
        // its own, because the recording linked to it stands in for it and carries a2 as its
        // reply.
        val voice = VoiceRecording(id = "r1", audioPath = "/a", timestamp = 35, linkedMessageId = "u2")
        val items = mergeTimeline(listOf(voice), messages)
        // Voice rows are keyed "v_" plus the recording id and pairs "p_" plus a message id. The
        // expected key "p_a0" shows that an assistant message with no question before it still
        // forms a pair.
        assertEquals(listOf("v_r1", "p_u1", "p_a0"), items.map { it.key })
        assertEquals("a2", (items[0] as HomeTimelineItem.Voice).aiReply?.messageId)
        // u1 is followed only by older messages, so its pair has no AI side.
        assertEquals(null, (items[1] as HomeTimelineItem.Pair).pair.ai)
        // A failed user send shows as "not_sent" and can be tapped, while a status such as
        // "transcribing" shows nothing.
        assertEquals(HistoryRowStatus("not_sent", tappable = true), historyRowStatus("user", "failed"))
        assertEquals(null, historyRowStatus("user", "transcribing"))
    }

    @Test
    fun aFailedTextIsRetriedOnlyInItsModeWithItsAttachmentsIntact() {
        // prepare returns a Result. With attachmentsJson null, the prepared send has no
        // attachments and keeps the message's session key.
        val plain = HomeMessageRetryPolicy.prepare(msg("u1", "user", 1, "failed"), "acc", "relay").getOrThrow()
        assertEquals("s1", plain.sessionKey)
        assertTrue(plain.attachments.isEmpty())
        // Here the message was sent in relay mode and has no send status, and the current mode is
        // "hermes"; prepare fails with "context_unavailable".
        assertEquals("context_unavailable",
            HomeMessageRetryPolicy.prepare(msg("u1", "user", 1), "acc", "hermes").exceptionOrNull()?.message)
        val withFile = msg("u1", "user", 1, attachments = """[{"url":"https://m/1","mediaType":"image/png","filename":"a.png"}]""")
        assertEquals("a.png", HomeMessageRetryPolicy.prepare(withFile, "acc", "relay").getOrThrow().attachments.single().filename)
        // A single entry with an empty url fails the whole retry with "attachments_unavailable"
        // rather than sending without that file.
        val broken = msg("u1", "user", 1, attachments = """[{"url":"","mediaType":"image/png","filename":"a.png"}]""")
        assertEquals("attachments_unavailable", HomeMessageRetryPolicy.prepare(broken, "acc", "relay").exceptionOrNull()?.message)
    }

    @Test
    fun sessionWindowKeepsTheNewestAndEveryMustKeep() {
        // Arguments are positional: the message count comes just before the updated time.
        fun s(key: String, updated: String, messages: Int = 1) = CCSession(key, key, "idle", "/", "/", messages, updated)
        // k1 to k20 are updated on successive days, and "empty" has zero messages but the latest
        // update of all.
        val sessions = (1..20).map { s("k$it", "2025-01-%02d".format(it)) } + s("empty", "2025-02-01", messages = 0)
        // Worked count: with a window of 15, k6 to k20 fill it and must-keep k1 and "empty" are
        // added, giving 17. That total and k20 coming first both show that "empty" neither took a
        // window place nor moved to the top.
        val cards = HomeAgentSessionWindowPolicy.cards("cc", sessions, 15, setOf("k1", "empty"))
        assertEquals(17, cards.size)
        assertEquals("k20", cards.first().key)
        assertTrue(cards.any { it.key == "k1" } && cards.any { it.key == "empty" })
        // With "grokbuild" and a limit of 30 (more than the 21 sessions), every session comes
        // back, including the one with zero messages.
        assertEquals(21, HomeAgentSessionWindowPolicy.cards("grokbuild", sessions, 30, emptySet()).size)
    }

    @Test
    fun playContextIsTheLastQuestionAndTheRepliesAfterIt() {
        // build returns a JSON string, which is parsed here to read its fields.
        val json = JSONObject(InteractivePlayContext.build(listOf(
            InteractivePlayContext.Message("user", "old"),
            InteractivePlayContext.Message("assistant", "old answer"),
            InteractivePlayContext.Message("user", "new"),
            InteractivePlayContext.Message("assistant", "[PLAY] summary"),
            InteractivePlayContext.Message("assistant", "part 1"),
            InteractivePlayContext.Message("assistant", "part 2"),
        )))
        // The earlier question and answer are dropped. The reply joins, with newlines, the
        // assistant messages after the last user message, leaving out the one that starts with
        // "[PLAY]".
        assertEquals("new", json.getString("userQuestion"))
        assertEquals("part 1\npart 2", json.getString("assistantReply"))
        assertTrue(json.getBoolean("replyAvailable"))
        // A 9,000-character question is cut down and marked with "[…]". With no assistant message
        // after it, replyAvailable is false.
        val long = JSONObject(InteractivePlayContext.build(listOf(InteractivePlayContext.Message("user", "x".repeat(9_000)))))
        assertTrue(long.getString("userQuestion").contains("[…]"))
        assertFalse(long.getBoolean("replyAvailable"))
    }
}
