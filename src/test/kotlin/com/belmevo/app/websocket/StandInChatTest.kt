/*
 * Runs one relay chat through the UnifiedWSManager returned by cloud.connect(relay = true). It
 * collects agentMessage and agentDelta on an Unconfined scope, sends one text and waits for the
 * reply. It then checks that the streamed deltas join to the final reply, that sendGetSessions
 * lists the session titled by its first text, and that the cloud history page holds a user row and
 * an assistant row.
 */
package com.belmevo.app.websocket

import com.belmevo.app.service.StandInAccount
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** C1 against the stand-in server: a relay chat streams the agent's reply, lists the session and pages its history. */
@RunWith(RobolectricTestRunner::class)
class StandInChatTest {
    private val cloud = StandInAccount()
    private val collectors = CoroutineScope(Dispatchers.Unconfined)

    @After
    fun tearDown() {
        collectors.cancel()
        cloud.close()
    }

    @Test
    fun relayChatStreamsTheReplyAndListsTheSession() {
        val manager = cloud.connect(relay = true)
        val replies = CopyOnWriteArrayList<AgentMessageEvent>()
        val deltas = CopyOnWriteArrayList<String>()
        collectors.launch { manager.agentMessage.collect { replies += it } }
        collectors.launch { manager.agentDelta.collect { deltas += it.delta } }
        // The relay connection confirms myopenclaw, the same mode that the history page is later
        // requested under.
        assertEquals("myopenclaw", manager.confirmedConnectionMode.value)
        manager.sendText("hello there", "main", "m1")
        cloud.waitUntil("the reply") { replies.isNotEmpty() }
        assertEquals("You said: \"hello there\" (2 words).", replies.single().content)
        assertEquals(replies.single().content, deltas.joinToString(""))

        manager.sendGetSessions()
        cloud.waitUntil("the session list") { manager.chatSessions.value.isNotEmpty() }
        assertEquals(listOf("main" to "hello there"), manager.chatSessions.value.map { it.key to it.title })
        // getCloudHistoryPage is a suspend call, so runBlocking waits for the page on the test
        // thread.
        val page = runBlocking { cloud.api.getCloudHistoryPage("main", null, "myopenclaw") }
        val rows = page.getJSONArray("messages")
        assertEquals(listOf("user", "assistant"), (0 until rows.length()).map { rows.getJSONObject(it).getString("role") })
    }
}
