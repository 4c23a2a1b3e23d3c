package com.belmevo.app.ui.cursor

import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import com.belmevo.app.MainActivity
import com.belmevo.app.ui.chat.AgentViews
import com.belmevo.app.ui.home.HomeViewModel
import com.belmevo.app.util.L10n
import com.belmevo.stubs.server.bridge
import com.belmevo.stubs.server.obj
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Cursor jobs on the screen, entered from the mode picker, against the stand-in computer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CursorScreenJobTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = AgentViews(compose)
    private val ready = CursorConnectionPhase.READY.title(false)

    @Before
    fun setUp() = app.signIn()

    @After
    fun tearDown() = app.close()

    private fun cursor() = app.server.run { cloud.of(account(AgentViews.EMAIL)!!) }.bridge("cursor")

    /** A prompt written on Cursor's start page starts a task with it, which answers. */
    private fun startTask(prompt: String) {
        app.pick("cloud", "Cursor")
        app.waitUntil { app.has(ready) }
        app.type(prompt, L10n.cursorComposer)
        app.tap(L10n.send)
        app.waitUntil { app.has("You said: \"$prompt\" (2 words).") }
    }

    /** The picker's "Connect an Agent" row opens the home drawer's agents to connect. */
    @Test
    fun thePickersConnectRowOpensTheAgentsToConnect() {
        app.pick("cloud", L10n.addConnection)
        app.waitUntil { runCatching { compose.onNodeWithText(L10n.homeConnectYourAI).assertIsDisplayed() }.isSuccess }
    }

    /** CU4: the start page's prompt, the running task's mode and effort, and the included usage in the picker. */
    @Test
    fun aTaskFromTheStartPageHasItsModeAndEffortSetAndUsageShows() {
        startTask("hello cursor")
        app.tap("agent")
        app.tap("plan")
        app.waitUntil { app.has("plan") && !app.has("agent") }
        app.tap("${L10n.cursorEffort} · —")
        app.tap("high")
        app.waitUntil { app.has("${L10n.cursorEffort} · high") }
        assertTrue(cursor().sessions.values.single().let { it.mode == "plan" && it.model.endsWith("-high") })
        app.tap(L10n.back)
        app.pick("Cursor", L10n.cursorTitle)
        app.waitUntil { app.has("Included usage") }
    }

    /** A new task's transcript, once the task has its own id, stays where the user dragged it when the next reply comes. */
    @Test
    fun aTranscriptDraggedAwayFromTheTailStaysThereWhenTheNextReplyComes() {
        startTask("hello cursor")
        val words = List(40) { "word$it" }.joinToString(" ")
        for (turn in 1..3) {
            app.type("turn $turn $words", L10n.cursorComposer)
            app.tap(L10n.send)
            app.waitUntil { app.has("You said: \"turn $turn $words\"", substring = true) }
        }
        fun shown(text: String) = runCatching { compose.onNodeWithText(text, substring = true).assertIsDisplayed() }.isSuccess
        val list = compose.onAllNodes(hasScrollToIndexAction())[0]
        list.performTouchInput { down(center) }
        repeat(10) {
            list.performTouchInput { moveBy(Offset(0f, 60f)) }
            app.pause(100)
        }
        list.performTouchInput { up() }
        app.pause(1000)
        assertFalse(shown("You said: \"turn 3"))
        app.type("next", L10n.cursorComposer)
        app.tap(L10n.send)
        val vm = app.model<CursorConnectionViewModel>()
        app.waitUntil { vm.state.value?.transcript.orEmpty().any { it.text.contains("You said: \"next\"") } }
        app.pause(1000)
        assertFalse(shown("You said: \"next\""))
    }

    /** CU5: the review opens inside the transcript and its pull request is merged. */
    @Test
    fun theChangesAreReviewedAndMerged() {
        startTask("hello review")
        app.tap("Review changes")
        app.waitUntil { app.has("Squash merge PR #", substring = true) }
        app.tap("Squash merge PR #", substring = true)
        app.tap("Confirm merge")
        app.waitUntil { !app.has("Squash merge PR #", substring = true) && app.has("Refresh review") }
    }

    /** CU2: a Cursor app thread's request waits in the inbox; the thread is pinned, then archived (staying pinned). */
    @Test
    fun aThreadsRequestWaitsInTheInboxAndTheThreadIsPinnedAndArchived() {
        val thread = cursor().session("desktop:fix-login", "/work/app").apply { title = "Fix the login" }
        // In the Cursor app on the computer, the thread asks leave to run a command.
        thread.controls["perm-1"] = obj("requestId" to "perm-1", "sessionId" to thread.key, "kind" to "permission", "title" to "Run ls") to
            CompletableFuture()
        app.pick("cloud", "Cursor")
        app.waitUntil { app.has(L10n.cursorNeedsInput) && app.has("Run ls") }
        app.press("Fix the login")
        app.tap(L10n.cursorPinSession)
        app.waitUntil { thread.pinned }
        app.press("Fix the login")
        app.tap(L10n.cursorArchiveSession)
        app.waitUntil { thread.archived }
        assertTrue(thread.pinned)
    }

    /** CU2: a request that arises while the user is in Cursor shows in the inbox on Refresh. */
    @Test
    fun aRequestArisingInCursorShowsInTheInboxOnRefresh() {
        // Before Cursor is entered, where its 30-second list poll starts.
        val entered = SystemClock.uptimeMillis()
        app.pick("cloud", "Cursor")
        app.waitUntil { app.has(ready) }
        val thread = cursor().session("desktop:fix-login", "/work/app").apply { title = "Fix the login" }
        thread.controls["perm-1"] = obj("requestId" to "perm-1", "sessionId" to thread.key, "kind" to "permission", "title" to "Run ls") to
            CompletableFuture()
        app.tap(L10n.refresh)
        app.waitUntil { app.has(L10n.cursorNeedsInput) && app.has("Run ls") }
        // The Refresh showed it, not the list poll.
        assertTrue(SystemClock.uptimeMillis() - entered < 30_000)
    }

    /** CU1: with its computer unbound from the picker, Cursor shows the pairing command until one is bound. */
    @Test
    fun anUnboundComputerShowsThePairingCommandUntilOneIsBound() {
        app.tap("cloud")
        app.waitUntil { app.has(L10n.cursorSubtitle) }
        app.pause(1000)
        app.press(L10n.cursorSubtitle)
        app.tap(L10n.unbindConfirm)
        app.waitUntil { cursor().active == null }
        app.pick("cloud", "Cursor")
        app.waitUntil { app.has(L10n.cursorConnectTitle) && app.has(L10n.cursorConnectCommandMac) }
        // The computer runs the pairing command; the next check finds it bound.
        val paired = CoroutineScope(Dispatchers.Main).async { app.model<HomeViewModel>().cloudAPI.ccPair("cursor") }
        app.waitUntil { paired.isCompleted }
        assertTrue(runBlocking { paired.await() }.isNotBlank())
        app.model<CursorConnectionViewModel>().refresh()
        app.waitUntil { app.has(ready) }
    }
}
