/*
 * Checks buildRenderItems, which turns stored messages, live streamed text and the waiting flags
 * into the chat's row list, and the inline spans of parseMarkdown. The fixture pair is a user
 * message at 1000 and an assistant reply at 2000 that carries one tool call stored as running.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.model.ToolCallInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the rendering of replies, tool calls and the live turn rests on. */
class ChatRenderRulesTest {
    private val user = ChatMessage("u1", "user", "hello", timestamp = 1_000L)
    private val reply = ChatMessage(
        "a1", "assistant", "**done**", timestamp = 2_000L,
        toolCallsJson = ToolCallInfo.encodeList(listOf(ToolCallInfo("t1", "search", "running"))),
    )

    @Test
    fun storedToolCallsPrecedeTheirReplyAndLiveTextFollows() {
        // The fourth argument is the partial streamed text and the fifth the waiting flag.
        val items = buildRenderItems(listOf(user, reply), emptyList(), "still typ", false, "", false)
        val kinds = items.map { it::class.simpleName }
        // A time separator opens the list; the reply's tool row comes before its bubble, and the
        // partial text comes last as a Streaming row.
        assertEquals(listOf("TimeSeparator", "Bubble", "Tool", "Bubble", "Streaming"), kinds)
        // A stored call is no longer live, so "running" reads as unknown.
        assertEquals("unknown", (items[2] as RenderItem.Tool).info.status)
        assertEquals("still typ", (items.last() as RenderItem.Streaming).text)
    }

    @Test
    fun waitingShowsOneTrailingRowPreferringTheQueueLine() {
        val queued = buildRenderItems(listOf(user), emptyList(), "", true, "", false, turnStatusLine = "queued")
        // With the flag set and a status line, the last row is that line as a TurnNotice keyed
        // turn-queued.
        assertEquals(RenderItem.TurnNotice("queued", "turn-queued"), queued.last())
        val waiting = buildRenderItems(listOf(user), emptyList(), "", true, "", false)
        // With no status line, the same flag ends the list in a Thinking row.
        assertTrue(waiting.last() is RenderItem.Thinking)
        val hidden = buildRenderItems(listOf(ChatMessage("s", "user", "[SYSTEM CONTEXT] x")), emptyList(), "", false, "", false)
        // A user message starting with [SYSTEM CONTEXT] gives no rows, not even a time separator.
        assertTrue(hidden.isEmpty())
    }

    @Test
    fun markdownRendersBoldAndInlineCodeAsSpans() {
        val text = parseMarkdown("a **b** `c`")
        // Inline code is padded with narrow no-break spaces for its background.
        assertEquals("a b \u202Fc\u202F", text.text)
        // At least one span for the bold and one for the code.
        assertTrue(text.spanStyles.size >= 2)
    }
}
