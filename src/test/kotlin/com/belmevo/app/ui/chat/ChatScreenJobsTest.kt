package com.belmevo.app.ui.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.belmevo.app.MainActivity
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.remote.ConnectionPairingManager
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.TestMicrophone
import com.belmevo.app.console.AppConsole
import com.belmevo.app.ui.share.ShareToAgentActivity
import com.belmevo.app.util.L10n
import com.belmevo.stubs.server.ChatSession
import com.belmevo.stubs.server.StandInServer
import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord

/**
 * C1, C3 and C4 on the chat the app shows once signed in, in My OpenClaw against the stand-in: the
 * sessions sheet, the agent and model pills with their sheets, and the paper following the newest row;
 * over it the quick console's sheets (T1, CA1), a file shared from another app (S1), a dictation (AU2) and a
 * picture attached and sent (C1).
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
        ShadowAudioRecord.clearSource()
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

    @Test
    fun theQuickConsoleOpensTheScheduledTasksAndConnectsAnApp() {
        // Touched as a finger touches them: what lies under the open console must not take the tap.
        waitUntil { shows(hasContentDescription(L10n.QuickConsole.title)) }
        compose.onNode(hasContentDescription(L10n.QuickConsole.title)).performTouchInput { click() }
        waitUntil { shows(hasText(L10n.QuickConsole.scheduledTasks)) }
        compose.onNode(hasText(L10n.QuickConsole.scheduledTasks)).performTouchInput { click() }
        waitUntil { shows(hasText(L10n.QuickConsole.empty)) }
        tap(hasText(L10n.ConnectedApps.done))
        waitUntil { !shows(hasText(L10n.QuickConsole.empty)) }
        compose.onNode(hasText(L10n.ConnectedApps.title)).performTouchInput { click() }
        tap(hasText(L10n.ConnectedApps.addCustom))
        waitUntil { shows(hasText(L10n.ConnectedApps.appName)) }
        compose.onNode(hasSetTextAction() and hasText(L10n.ConnectedApps.appName)).performTextInput("Notes")
        compose.onNode(hasSetTextAction() and hasText(L10n.ConnectedApps.endpoint)).performTextInput("https://notes.example/mcp")
        tap(hasText(L10n.ConnectedApps.noAuth))
        tap(hasText(L10n.ConnectedApps.connect))
        waitUntil { shows(hasText(L10n.ConnectedApps.connected("Notes"))) }
        assertEquals("", chat.inputDraft.value)
    }

    @Test
    fun aFileSharedFromAnotherAppIsSentWithItsNote() {
        val file = Uri.parse("content://com.other.files/tides.txt")
        shadowOf(compose.activity.contentResolver).registerInputStream(file, ByteArrayInputStream("high tide at six".toByteArray()))
        ActivityScenario.launch<ShareToAgentActivity>(
            Intent(Intent.ACTION_SEND).setClassName(compose.activity, ShareToAgentActivity::class.java.name)
                .setType("text/plain").putExtra(Intent.EXTRA_STREAM, file),
        ).use {
            // The chooser's note field: the one beside the shared file's name.
            val note = hasSetTextAction() and hasAnyAncestor(hasAnyDescendant(hasText("tides.txt")))
            waitUntil { shows(note) }
            compose.onNode(note).performTextInput("summarise the tides")
            tap(hasText("MyOpenClaw"))
            tap(hasText(L10n.ShareToAgent.send))
            waitUntil {
                chat.messages.value.any { it.role == "user" && it.content == "summarise the tides" && it.attachmentsJson?.contains("tides.txt") == true }
            }
        }
    }

    @Test
    fun aDictationHeldAndReleasedIsSent() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone hears the words, then silence.
        val heard = TestMicrophone("water the plants")
        waitUntil { shows(hasContentDescription(L10n.chatVoice)) }
        val mic = compose.onNode(hasContentDescription(L10n.chatVoice))
        // Held past a tap's length (a shorter press only switches to the hold-to-talk bar).
        val pressed = System.currentTimeMillis()
        mic.performTouchInput { down(center) }
        waitUntil { heard.heardAll && System.currentTimeMillis() - pressed > 1_000 }
        mic.performTouchInput { up() }
        waitUntil { chat.messages.value.any { it.role == "user" && it.content == "water the plants" } }
        assertEquals("", chat.inputDraft.value)
    }

    @Test
    fun aPictureAttachedAndSentShowsInItsMessage() {
        // A picture as another app's provider offers it to the picker (name, type, size).
        Robolectric.setupContentProvider(AppConsole.OfferedFiles::class.java, AppConsole.OfferedFiles.AUTHORITY)
        val png = File(Files.createTempDirectory("pick").toFile(), "dot.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picked = Uri.parse("content://${AppConsole.OfferedFiles.AUTHORITY}/" + Uri.encode(png.path))
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(picked) { png.inputStream() }
        tap(hasContentDescription(L10n.chatAttach))
        waitUntil { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(compose.activity).nextStartedActivityForResult.intent
        shadowOf(compose.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        waitUntil { chat.pendingAttachments.value.isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("look at this")
        tap(hasContentDescription(L10n.chatSend))
        waitUntil { chat.pendingAttachments.value.isEmpty() && chat.messages.value.any { it.role == "assistant" } }
        // Its name shows under it once it has loaded from the media host, not the failure's retry.
        waitUntil { shows(hasText("dot.png")) }
    }

    private companion object {
        const val EMAIL = "ana@mail.example"
    }
}
