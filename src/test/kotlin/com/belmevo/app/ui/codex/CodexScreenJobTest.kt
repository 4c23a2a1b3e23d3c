package com.belmevo.app.ui.codex

import android.os.Looper
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.belmevo.app.MainActivity
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.ui.chat.ChatScreen
import com.belmevo.app.ui.chat.ChatViewModel
import com.belmevo.app.ui.cursor.CursorConnectionViewModel
import com.belmevo.app.ui.home.HomeViewModel
import com.belmevo.app.ui.navigation.PushNavigationViewModel
import com.belmevo.app.service.PushSessionPolicy
import com.belmevo.app.util.L10n
import com.belmevo.stubs.server.Bridge
import com.belmevo.stubs.server.StandInServer
import com.belmevo.stubs.server.bridge
import com.belmevo.stubs.server.newId
import com.belmevo.stubs.server.nowIso
import com.belmevo.stubs.server.obj
import com.google.gson.JsonObject
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Codex from the mode picker's choice: the chat screen and the view models of the app's Hilt graph, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CodexScreenJobTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // Before the compose rule first runs the main looper, where the application builds its stores.
    init { TestAndroidKeyStore.install() }

    private lateinit var server: StandInServer
    private lateinit var bridge: Bridge
    /** A project folder on the computer, with a session of the agent in it. */
    private val folder = Files.createTempDirectory("codex").resolve("codex-project").toFile().apply { mkdirs() }
    private val connection get() = model<CodexConnectionViewModel>()

    @Before
    fun setUp() {
        L10n.setLanguage("en")
        server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
        server.addAccount(EMAIL, "secret12")
        var signedIn: Result<String>? = null
        model<ChatViewModel>().login(EMAIL, "secret12") { signedIn = it }
        waitUntil { signedIn != null }
        signedIn!!.getOrThrow()
        bridge = server.cloud.of(server.account(EMAIL)!!).bridge("codex")
        bridge.session("cx-1", folder.path).apply { title = "Plan the release"; entries += JsonObject() }
        // The stand-in computer, found by the work-connection refresh at sign-in.
        waitUntil { model<HomeViewModel>().cloudAPI.workDevices.context("codex") != null }
    }

    @After
    fun tearDown() {
        connection.exit()
        off { compose.activity.prefs.clear() }
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    private inline fun <reified T : androidx.lifecycle.ViewModel> model(): T = ViewModelProvider(compose.activity)[T::class.java]

    private fun off(block: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.Main).launch { block() }
        waitUntil { job.isCompleted }
    }

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out on " + compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text] } }
            compose.mainClock.advanceTimeBy(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()

    private fun show(content: @Composable () -> Unit) =
        (compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).setContent(content)

    /** Codex as the mode picker's row enters it, its sidebar listing the computer's session. */
    private fun enterCodex() {
        show { ChatScreen(model<CursorConnectionViewModel>(), requestFocusOnLaunch = false, onOpenHomeSidebar = {}, onOpenSettingsSidebar = {}) }
        connection.enter()
        waitUntil { shows("Plan the release") }
    }

    /** The computer's session, opened from the sidebar. */
    private fun openSession() {
        enterCodex()
        tap("Plan the release")
        waitUntil { connection.openSession.value?.key == "cx-1" && shows(L10n.codexComposePlaceholder) }
    }

    /** Types into the composer and waits until the field holds the text, as a user sees it before sending. */
    private fun type(text: String) {
        compose.onNode(hasSetTextAction() and hasText(L10n.codexComposePlaceholder, substring = true)).performTextInput(text)
        waitUntil { compose.onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun send(text: String) {
        type(text)
        tap(L10n.codexSend)
    }

    @Test
    fun cx1ASecondMacsTakeoverIsOfferedRejectedAndApproved() {
        enterCodex()
        val api = model<HomeViewModel>().cloudAPI
        off { api.ccPair("codex") }
        waitUntil { shows(L10n.codexPendingReject) }
        tap(L10n.codexPendingReject)
        waitUntil { !shows(L10n.codexPendingTitle) && bridge.pending == null }
        off { api.ccPair("codex") }
        waitUntil { shows(L10n.codexPendingApprove) }
        val second = bridge.pending!!.get("bridgeId").asString
        tap(L10n.codexPendingApprove)
        waitUntil { !shows(L10n.codexPendingTitle) }
        assertEquals(second, bridge.active!!.get("bridgeId").asString)
    }

    @Test
    fun cx3TheSwitcherAndANewSessionInAChosenFolderOpenFromASession() {
        // Another project of the computer, among the recent ones.
        val other = File(folder.parentFile, "other-project").apply { mkdirs() }
        bridge.session("cx-2", other.path).apply { title = "Tidy up"; entries += JsonObject() }
        openSession()
        // The switcher, titled with the open session, offers a new session in a folder of the computer.
        tap("Plan the release")
        waitUntil { shows(L10n.ccNewSession) }
        tap(L10n.ccNewSession)
        waitUntil { shows("New Codex session") && shows("other-project") }
        tap("other-project")
        waitUntil { connection.openSession.value?.key == "new" }
        assertEquals(other.path, connection.openSession.value!!.cwd)
        // Its first message starts the session in that folder on the computer.
        send("hello there")
        waitUntil { shows("You said: \"hello there\"") }
        assertTrue(bridge.sessions.values.any { it.key != "cx-2" && it.cwd == other.path })
        // The composer's own new-session button opens the folder browser too.
        tap(L10n.codexNewSessionShort)
        waitUntil { shows("New Codex session") }
        compose.onAllNodes(hasContentDescription(L10n.cancel))[0].performClick()
        waitUntil { !shows("New Codex session") }
    }

    @Test
    fun cx3AStoppedTurnIsContinuedAndANewSessionFollows() {
        openSession()
        // A turn waits for approval while a send is queued; a redirect and the queued send steer it.
        send("approve: make")
        waitUntil { shows(L10n.codexStopCurrentTurn) }
        send("also run tests")
        waitUntil { shows(L10n.codexQueued) && shows(L10n.codexSteerLive) }
        type("then lint")
        tap(L10n.codexSteerLive)
        waitUntil { bridge.sessions["cx-1"]!!.steers.size == 1 }
        // The queued row sits under the composer: its button is pressed as the console presses it.
        compose.onAllNodes(hasText("Steer") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        waitUntil { bridge.sessions["cx-1"]!!.steers.size == 2 }
        tap("Allow")
        waitUntil { shows("Also: then lint; also run tests.") && shows(L10n.codexSend) }
        // The next turn is stopped and continued.
        send("run: deploy")
        waitUntil { shows(L10n.codexStopCurrentTurn) && shows("Allow") }
        tap(L10n.codexStopCurrentTurn)
        waitUntil { shows(L10n.codexInterrupted) && shows("Continue") }
        tap("Continue")
        waitUntil { shows("Continuing where the stopped turn left off.") }
        // The session's New starts another session on the computer with its first message.
        tap(L10n.codexNewSessionShort)
        waitUntil { shows("New Codex session") && shows("codex-project") }
        tap("codex-project")
        waitUntil { connection.openSession.value?.key == "new" }
        send("plan the sprint")
        waitUntil { shows("You said: \"plan the sprint\"") }
        waitUntil { bridge.sessions.values.any { s -> s.key != "cx-1" && s.cwd == folder.path && "plan the sprint" in s.entries.toString() } }
    }

    @Test
    fun cx5TheGoalFootnoteShowsOnlyOnceTheGoalIsAchieved() {
        openSession()
        send("goal: ship the release")
        waitUntil { shows("Goal set: ship the release") && shows(L10n.codexGoalActive) }
        assertFalse(shows("Goal achieved in"))
        send("achieve: shipped")
        waitUntil { shows("Goal achieved in") }
    }

    @Test
    fun sk3TheFoldersSkillsOpenFromTheSessionAndAnInstallAsksCodex() {
        File(folder, ".claude/skills/deploy").apply { mkdirs() }.resolve("SKILL.md").writeText("# Deploy the app\n")
        openSession()
        tap(L10n.ccCloudSkillsSkills)
        waitUntil { shows("deploy — Deploy the app") }
        tap(L10n.codexInstallSkillButton)
        compose.onNode(hasSetTextAction()).performTextInput("lint")
        tap(L10n.hgDone)
        // The skills give way to the session, where Codex is asked to install it.
        waitUntil { shows(L10n.codexInstallSkillPrompt("lint")) }
    }

    @Test
    fun cx6AFilePreviewShowsTheFilesText() {
        File(folder, "notes.md").writeText("# Notes\nShip it on Friday.\n")
        show { CodexFilePreviewSheet("notes.md", folder.path, {}, "codex", "cx-1") }
        waitUntil { shows("Ship it on Friday.") }
    }

    /** A reader scrolled up after a send stays where they read while the agent's next blocks arrive. */
    @Test
    fun cx2AScrolledUpReaderStaysPutAsNewBlocksArrive() {
        val session = bridge.sessions.getValue("cx-1")
        session.entries.clear()
        for (i in 1..15) {
            session.entries += obj("kind" to "user_text", "text" to "question $i", "uuid" to newId(), "timestamp" to nowIso())
            session.entries += obj("kind" to "assistant_text", "text" to "answer $i", "uuid" to newId(), "timestamp" to nowIso())
        }
        openSession()
        send("first")
        waitUntil { shows("You said: \"first\"") && session.status == "idle" }
        val list = compose.onNode(hasScrollToIndexAction())
        list.performScrollToNode(hasText("question 3"))
        waitUntil { shows("question 3") && !shows("You said: \"first\"") }
        bridge.turn(session, "from-desk", "from the desk")
        waitUntil { session.status == "idle" }
        repeat(50) { compose.mainClock.advanceTimeBy(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(5) }
        assertTrue(shows("question 3"))
        assertFalse(shows("from the desk"))
        // The new blocks are there, below.
        list.performScrollToNode(hasText("You said: \"from the desk\"", substring = true))
    }

    /** CO2: the focus hint's Switch and a push's link (both open their target so) show the session they name. */
    @Test
    fun co2ARequestToOpenASessionShowsThatSession() {
        bridge.session("cx-2", folder.path).apply { title = "Tidy up"; entries += JsonObject() }
        show { ChatScreen(model<CursorConnectionViewModel>(), requestFocusOnLaunch = false, onOpenHomeSidebar = {}, onOpenSettingsSidebar = {}) }
        val target = PushSessionPolicy.parse(PushSessionPolicy.route(null, "codex", "cx-1", server.account(EMAIL)!!.id, "computer-stand-in"))!!
        var opened = false
        off { opened = model<PushNavigationViewModel>().open(target) }
        assertTrue(opened)
        waitUntil { connection.openSession.value?.key == "cx-1" && shows("Plan the release") && shows(L10n.codexComposePlaceholder) }
    }

    /** PN4: a session opened and read to its end marks its push read on the server. */
    @Test
    fun pn4ReadingAPushedSessionToItsEndMarksItsPushRead() {
        val event = obj("eventId" to "event-1", "source" to "codex", "sessionId" to "cx-1", "sourceDeviceId" to "computer-stand-in",
            "state" to "current", "read" to false)
        server.cloud.of(server.account(EMAIL)!!).pushEvents += event
        // The session holds a turn and its reply, as a pushed one does.
        bridge.sessions.getValue("cx-1").let { session ->
            session.entries.clear()
            bridge.turn(session, "turn-1", "ship it")
            waitUntil { session.status == "idle" && session.entries.size >= 2 }
        }
        openSession()
        waitUntil { event["read"].asBoolean }
    }

    private companion object {
        const val EMAIL = "ana@mail.example"
    }
}
