package com.belmevo.app.ui.chat

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.belmevo.app.MainActivity
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.remote.ConnectionPairingManager
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.util.L10n
import com.belmevo.stubs.server.ChatSession
import com.belmevo.stubs.server.StandInServer
import com.google.gson.JsonObject
import java.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * C1, C3 and C4 on the chat the app shows once signed in, in My OpenClaw against the stand-in: the
 * sessions sheet, the agent and model pills with their sheets, and the paper following the newest row.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreenJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // Before the compose rule first runs the main looper, where the application builds its stores.
    init { TestAndroidKeyStore.install() }

    private lateinit var server: StandInServer
    private lateinit var chat: ChatViewModel

    @Before
    fun signInToTheRelay() {
        L10n.setLanguage("en")
        server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
        server.addAccount(EMAIL, "secret12")
        off { compose.activity.prefs.setOnboardingDone(true) }
        chat = ViewModelProvider(compose.activity)[ChatViewModel::class.java]
        var signedIn: Result<String>? = null
        chat.login(EMAIL, "secret12") { signedIn = it }
        waitUntil { signedIn != null }
        signedIn!!.getOrThrow()
        // The relay as its connection guide makes it, then the mode picker's switch.
        off(Dispatchers.IO) { ConnectionPairingManager(chat.cloudApi, chat.preferencesManager).autoConnect(hermes = false) }
        chat.selectMode("myopenclaw")
        waitUntil { chat.sendReady("myopenclaw") }
    }

    @After
    fun tearDown() {
        off { compose.activity.prefs.clear() }
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    private fun off(on: CoroutineDispatcher = Dispatchers.Main, block: suspend () -> Unit) {
        val job = CoroutineScope(on).launch { block() }
        waitUntil { job.isCompleted }
    }

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun tap(matcher: SemanticsMatcher) {
        waitUntil { shows(matcher and hasClickAction()) }
        compose.onAllNodes(matcher and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    // The composer is the only text field of the chat; its pills show while it has the focus.
    private fun focusComposer() = compose.onAllNodes(hasSetTextAction())[0].performSemanticsAction(SemanticsActions.RequestFocus)

    // A pill of the composer's row, level with its commands pill; the header and the session card also name the session.
    private fun pill(label: String) = SemanticsMatcher("the pill $label") { node ->
        val commands = compose.onAllNodes(hasText(L10n.chatToolbarCommands)).fetchSemanticsNodes().singleOrNull()?.boundsInRoot
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true && commands != null &&
            node.boundsInRoot.center.y in commands.top..commands.bottom
    }

    private fun row(role: String, content: String) = JsonObject().apply {
        addProperty("id", "m-$content"); addProperty("role", role); addProperty("content", content)
    }

    @Test
    fun theSessionsSheetListsTheServersSessions() {
        val chats = server.cloud.of(server.account(EMAIL)!!).chats("myopenclaw")
        chats["s-1"] = ChatSession("s-1").apply { add(row("user", "Plan the trip")) }
        chats["s-2"] = ChatSession("s-2").apply { add(row("user", "Fix the bike")) }
        tap(hasText("Main"))
        waitUntil { shows(hasText(L10n.chatSessionsTitle)) && shows(hasText("Plan the trip")) && shows(hasText("Fix the bike")) }
        tap(hasText("Fix the bike"))
        waitUntil { chat.activeSessionKey.value == "s-2" }
        // The header names it as its row does, not by its key.
        waitUntil { !shows(hasText("s-2")) && shows(hasText("Fix the bike")) }

        // A new session sent from the composer; the next new one starts apart from it, its composer empty.
        chat.startNewSession()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("first words")
        tap(hasContentDescription(L10n.chatSend))
        waitUntil { chat.messages.value.any { it.role == "assistant" } }
        chat.startNewSession()
        waitUntil { chat.messages.value.isEmpty() }
        assertEquals("", chat.inputDraft.value)
    }

    @Test
    fun theAgentPillCreatesAndDeletesAnAgentAndTheModelPillOpensTheModels() {
        waitUntil { chat.availableAgents.value.isNotEmpty() && chat.availableModels.value.isNotEmpty() }
        focusComposer()
        tap(pill(chat.availableAgents.value.single().label))
        tap(hasText(L10n.chatAgentNewTitle))
        waitUntil { shows(hasText(L10n.agentCreateTitle)) }
        compose.onNode(hasSetTextAction() and hasText(L10n.agentCreateName)).performTextInput("Trip Planner")
        tap(hasText(L10n.agentCreateCreate))
        waitUntil { chat.currentAgentId.value == "trip-planner" && !shows(hasText(L10n.agentCreateTitle)) }

        focusComposer()
        tap(pill("Trip Planner"))
        tap(hasContentDescription(L10n.chatAgentDelete))
        tap(hasText(L10n.chatAgentDeleteConfirm))
        waitUntil { chat.currentAgentId.value == "main" && chat.availableAgents.value.none { it.id == "trip-planner" } }

        focusComposer()
        tap(hasText(chat.availableModels.value.single().label))
        waitUntil { shows(hasText(L10n.chatModelTitle)) }
    }

    @Test
    fun thePaperFollowsAReplyTallerThanTheList() {
        val notes = (1..40).joinToString("\n") { "line $it of the notes" }
        chat.sendMessage(notes)
        waitUntil { chat.messages.value.any { it.role == "assistant" } && !chat.isWaitingForReply.value }
        // At the end of the list: its scroll range has nothing left below.
        val range = SemanticsProperties.VerticalScrollAxisRange
        waitUntil {
            compose.onNode(hasScrollToIndexAction()).fetchSemanticsNode().config[range].let { it.value() >= it.maxValue() }
        }
        assertEquals(2, chat.messages.value.size)
    }

    private companion object {
        const val EMAIL = "ana@mail.example"
    }
}
