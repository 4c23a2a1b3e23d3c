package com.belmevo.app.ui.kimi

import androidx.activity.ComponentDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.belmevo.app.MainActivity
import com.belmevo.app.ui.chat.AgentViews
import com.belmevo.app.util.L10n
import com.belmevo.stubs.server.Bridge
import com.belmevo.stubs.server.EngineSession
import com.belmevo.stubs.server.bridge
import com.belmevo.stubs.server.obj
import com.google.gson.JsonObject
import java.util.concurrent.CompletableFuture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * K1, P1 and D1 on the screen, from the mode picker: a session started in a folder takes a typed
 * message (the composer leaves the field and send their width) and shows the reply.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ManagedAgentScreenJobTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = AgentViews(compose)

    @Before
    fun setUp() = app.signIn()

    @After
    fun tearDown() = app.close()

    /** Picks [row], starts a session in the folder the browser opens on and sends [text] through the composer. */
    private fun sendFromANewSession(row: String, placeholder: String, text: String) {
        app.pick("cloud", row)
        app.waitUntil { app.has("New session") }
        app.tap("New session")
        app.waitUntil { app.has("Use this folder") }
        app.tap("Use this folder")
        app.waitUntil { app.has(placeholder) }
        // A session not yet named is shown by the agent's name, not as "null".
        assertTrue(!app.has("null"))
        app.type(text, placeholder)
        app.tap("Send")
        app.waitUntil { app.has("You said: \"$text\" (2 words).") }
        assertTrue(!app.has("null"))
    }

    @Test
    fun kimiCodeAnswersAndItsSessionModelIsChosen() {
        sendFromANewSession("Kimi Code", "Message Kimi Code", "hello kimi")
        // The model chip opens the session's settings; the choice is set on the computer.
        app.tap("echo")
        app.waitUntil { app.has("Mode") }
        app.tap("echo-high")
        app.waitUntil { !app.has("Mode") && app.has("echo-high") }
    }

    /** K1: OpenCode asks leave to run a command, with the command as its scope, and runs it once allowed. */
    @Test
    fun openCodeRunsACommandOnceAllowed() {
        sendFromANewSession("OpenCode", "Message OpenCode", "hello opencode")
        app.type("run: ls", "Message OpenCode")
        app.tap("Send")
        app.waitUntil { app.has("Allow once") }
        app.tap("Allow once")
        app.pause(1000)
        if (app.has("Latest")) app.tap("Latest")
        app.waitUntil { app.has("Ran: ls") }
    }

    /** K1: a command waiting for leave is stopped from the composer, and the agent says it never ran. */
    @Test
    fun aRunWaitingForLeaveIsStopped() {
        sendFromANewSession("Kimi Code", "Message Kimi Code", "hello kimi")
        app.type("run: ls", "Message Kimi Code")
        app.tap("Send")
        app.waitUntil { app.has("Approval needed") && app.has(L10n.stop) }
        app.tap(L10n.stop)
        // The notice of the stop pushes the transcript up: "Latest" brings its end back.
        app.waitUntil { app.has("Stop requested; waiting for host confirmation") }
        app.pause(1000)
        if (app.has("Latest")) app.tap("Latest")
        app.waitUntil { app.has("Stopped before running: ls") }
    }

    /** K1: a Kimi question put away with Back is answered as dismissed, so the agent waiting on it goes on. */
    @Test
    fun aQuestionPutAwayWithBackIsAnsweredAsDismissed() {
        sendFromANewSession("Kimi Code", "Message Kimi Code", "hello kimi")
        val kimi = app.server.run { cloud.of(account(AgentViews.EMAIL)!!) }.bridge("kimi")
        val question = obj("kind" to "question", "requestId" to "q-1", "request" to obj("questions" to listOf(
            obj("id" to "q1", "question" to "Which branch?", "options" to listOf(obj("id" to "a", "label" to "main"))))))
        assertEquals("dismissed", answerAfterBack(kimi, kimi.sessions.values.single(), "q-1", question).get("kind").asString)
    }

    /** D1: a harness request for input put away with Back is answered as declined, so the agent waiting on it goes on. */
    @Test
    fun aHarnessRequestPutAwayWithBackIsDeclined() {
        val dsh = app.server.run { cloud.of(account(AgentViews.EMAIL)!!) }.bridge("dsh")
        val session = dsh.session("s-branch", System.getProperty("user.home")).apply { title = "Branch work" }
        app.pick("cloud", "DeepSeek Harness")
        // Opened from the list, as the folder picker is slow to list here; a first reply shows the watch is live.
        app.tap("Branch work")
        app.waitUntil { app.has("Message DeepSeek Harness") }
        app.type("hello harness", "Message DeepSeek Harness")
        app.tap("Send")
        app.waitUntil { app.has("You said: \"hello harness\" (2 words).") }
        val request = obj("kind" to "question", "requestId" to "e-1", "params" to obj("sessionId" to session.key,
            "message" to "Which branch?", "requestedSchema" to obj("type" to "object", "properties" to obj("branch" to obj("type" to "string")))))
        assertEquals("decline", answerAfterBack(dsh, session, "e-1", request).get("action").asString)
    }

    /**
     * [control] (asking "Which branch?") reaches the open [session] on the watch, as the computer's own events come: the
     * last one's envelope with it in. Back puts its dialog away; returns the answer the computer got.
     */
    private fun answerAfterBack(bridge: Bridge, session: EngineSession, requestId: String, control: JsonObject): JsonObject {
        val answer = CompletableFuture<Pair<Boolean, JsonObject>>()
        session.controls[requestId] = control to answer
        val event = session.entries.last().deepCopy().apply { addProperty("seq", session.entries.size + 1); addProperty("kind", "native"); add("payload", control) }
        session.entries += event
        bridge.changes.add(event)
        app.waitUntil { app.has("Which branch?") }
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        app.waitUntil { answer.isDone }
        return answer.get().second
    }

    @Test
    fun piAnswers() = sendFromANewSession("Pi", "Message Pi", "hello pi")

    @Test
    fun theHarnessAnswers() = sendFromANewSession("DeepSeek Harness", "Message DeepSeek Harness", "hello harness")
}
