package com.belmevo.app.ui.home

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.MainActivity
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.local.AccountVoiceVault
import com.belmevo.app.data.model.VoiceRecording
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.TestMicrophone
import com.belmevo.app.ui.chat.ChatViewModel
import com.belmevo.app.ui.cursor.CursorConnectionViewModel
import com.belmevo.app.ui.membership.MembershipArrivalHost
import com.belmevo.app.ui.navigation.Screen
import com.belmevo.app.util.L10n
import com.belmevo.stubs.server.ChatSession
import com.belmevo.stubs.server.StandInServer
import com.belmevo.stubs.server.ToneSpeech
import com.belmevo.stubs.server.bridge
import com.belmevo.stubs.server.str
import com.google.gson.JsonObject
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech

/** H1-H5 and ST9: the home drawer with the view model the app's Hilt graph builds, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class HomeJobTest {
    // The app's own activity, so the screen's view models come from its Hilt graph.
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // Before the compose rule first runs the main looper, where the application builds its stores.
    init { TestAndroidKeyStore.install() }

    private lateinit var server: StandInServer
    private lateinit var model: HomeViewModel

    @Before
    fun setUp() {
        L10n.setLanguage("en")
        server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
        server.addAccount(EMAIL, "secret12")
        model = ViewModelProvider(compose.activity)[HomeViewModel::class.java]
        // Signed in as the sign-in screen does, through the chat view model (end-to-end policy included).
        var signedIn: Result<String>? = null
        ViewModelProvider(compose.activity)[ChatViewModel::class.java].login(EMAIL, "secret12") { signedIn = it }
        waitUntil { signedIn != null }
        signedIn!!.getOrThrow()
    }

    @After
    fun tearDown() {
        ShadowAudioRecord.clearSource()
        model.agentDisplayMode.setClaudeCode(false)
        model.agentDisplayMode.setCodex(false)
        // Not blocking the main thread: the app's own pending writes run on its looper first.
        off { compose.activity.prefs.clear() }
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    private fun off(block: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.Main).launch { block() }
        waitUntil { job.isCompleted }
    }

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            compose.mainClock.advanceTimeBy(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    // Scrolled to, as the drawer's list composes only what is in view.
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    // In place of the activity's own screen, on its compose view.
    private fun showHome() = (compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).setContent {
        HomeScreen(model, ViewModelProvider(compose.activity)[CursorConnectionViewModel::class.java], onCloseSidebar = {})
    }

    @Test
    fun aRecordingOnTheTimelineIsCopiedAndDeleted() {
        val recording = VoiceRecording(audioPath = "/none", transcript = "water the plants", isTranscribing = false,
            sendStatus = "sent", connectionMode = model.connectionMode.value)
        runBlocking { model.voiceDao.insert(recording) }
        showHome()
        waitUntil { model.timeline.value.isNotEmpty() }
        scrollTo("water the plants")
        compose.onNode(hasText(L10n.copy) and hasClickAction()).performScrollTo().performClick()
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
        assertEquals("water the plants", clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        compose.onNode(hasText(L10n.delete) and hasClickAction()).performScrollTo().performClick()
        waitUntil { model.timeline.value.isEmpty() }
        assertNull(runBlocking { model.voiceDao.getById(recording.id) })
    }

    @Test
    fun eachEnginesSessionsAreListedAndTheConnectionModeIsKept() {
        val user = server.cloud.of(server.account(EMAIL)!!)
        // Claude Code lists only sessions with messages; an empty one stays off the list.
        user.bridge("cc").session("cc-1", "/work/app").apply { title = "Fix the login"; entries += JsonObject() }
        user.bridge("cc").session("cc-0", "/work/app")
        user.bridge("codex").session("cx-1", "/work/app").title = "Write the docs"
        showHome()
        // The stand-in computer, found by the view model's work-connection refresh at sign-in.
        waitUntil { model.cloudAPI.workDevices.context("cc") != null }
        model.agentDisplayMode.setClaudeCode(true)
        waitUntil { model.agentSessions.value.map { it.key } == listOf("cc-1") }
        scrollTo("Fix the login")
        model.agentDisplayMode.setCodex(true)
        waitUntil { model.agentSessions.value.map { it.key } == listOf("cx-1") }
        scrollTo("Write the docs")

        model.agentDisplayMode.setCodex(false)
        // The mode picked is kept for the next connection.
        model.selectMode("myopenclaw")
        waitUntil { model.connectionMode.value == "myopenclaw" }
    }

    /** Paid in the stand-in by the test alone: the plan unlocks the hosted agent. */
    private fun pay() {
        server.account(EMAIL)!!.apply { plan = "plus_monthly"; planStatus = "active" }
        val chat = ViewModelProvider(compose.activity)[ChatViewModel::class.java]
        chat.refreshSubscription()
        waitUntil { chat.subscriptionState.value.isEntitled }
    }

    private fun sentToTheAgent(text: String) = server.cloud.of(server.account(EMAIL)!!).chats("cloud")["main"]
        ?.messages.orEmpty().any { it.str("role") == "user" && it.str("content") == text }

    @Test
    fun holdingTalkSendsWhatWasSaidToTheAgent() {
        pay()
        // The tests' microphone hears the words, then silence, at about the pace it records.
        val heard = TestMicrophone("turn on the lights")
        showHome()
        // A press without the microphone asks for it; granted after the press has ended, nothing records.
        compose.onNodeWithTag("home-talk").performTouchInput { down(center); up() }
        val asked = shadowOf(compose.activity).lastRequestedPermission!!
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        compose.waitForIdle()
        assertFalse(model.voiceIsRecording.value)
        assertEquals(0, heard.read.get())
        compose.onNodeWithTag("home-talk").performTouchInput { down(center) }
        // Held until the words are heard, and for a second of the app's clock.
        val pressed = SystemClock.elapsedRealtime()
        waitUntil { heard.heardAll && SystemClock.elapsedRealtime() - pressed > 1_000 }
        compose.onNodeWithTag("home-talk").performTouchInput { up() }
        waitUntil { sentToTheAgent("turn on the lights") }
        // The recording's row shows the reply it got, which has no card of its own.
        waitUntil { model.timeline.value.any { it is HomeTimelineItem.Voice && it.recording.transcript == "turn on the lights" &&
            it.recording.sendStatus == "sent" && it.aiReply?.content?.contains("turn on the lights") == true } }
        assertTrue(model.timeline.value.none { it is HomeTimelineItem.Pair })
    }

    @Test
    fun aRecordingIsPlayedTranscribedAgainAndItsFailedSendRetried() {
        pay()
        val owner = server.account(EMAIL)!!.id
        val id = UUID.randomUUID().toString()
        // A recording whose transcription and send failed, kept in the account's vault as the app keeps it.
        val path = AccountVoiceVault(compose.activity).writeAudio(owner, id, ToneSpeech.speak("call mom"))
        runBlocking { model.voiceDao.insert(VoiceRecording(id = id, audioPath = path, transcript = "", isTranscribing = false,
            sendStatus = "failed", connectionMode = model.connectionMode.value, targetSessionKey = "main")) }
        showHome()
        waitUntil { model.timeline.value.isNotEmpty() }
        scrollTo(L10n.voiceNoSpeech)
        compose.onNodeWithTag("voice-play").performClick()
        waitUntil { model.playingRecordingId.value == id }
        compose.onNode(hasText(L10n.retry) and hasClickAction()).performScrollTo().performClick()
        waitUntil { runBlocking { model.voiceDao.getById(id) }?.transcript == "call mom" }
        compose.onNode(hasText(L10n.ccVoiceRetry) and hasClickAction()).performScrollTo().performClick()
        waitUntil { sentToTheAgent("call mom") }
        waitUntil { runBlocking { model.voiceDao.getById(id) }?.sendStatus == "sent" }
    }

    @Test
    fun theFiveHourUsageIsShownFromTheServerAndMovesAfterAChat() {
        showHome()
        waitUntil { model.tokenUsagePercent.value != null }
        // At the top of the drawer, where it arrived after the first layout.
        waitUntil { compose.onAllNodes(hasTestTag("home-usage")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("home-usage").assertIsDisplayed()
        assertEquals(0, model.tokenUsagePercent.value)
        assertEquals("5h 0m", model.tokenRefreshLabel.value)
        // An answered chat spends some of the window, whose reset counts from that answer.
        pay()
        assertTrue(ViewModelProvider(compose.activity)[ChatViewModel::class.java].sendMessage("how far is the moon"))
        waitUntil { server.cloud.of(server.account(EMAIL)!!).chats("cloud")["main"]?.messages.orEmpty().any { it.str("role") == "assistant" } }
        model.pullToRefresh()
        waitUntil { (model.tokenUsagePercent.value ?: 0) > 0 }
        assertTrue(model.tokenRefreshLabel.value!!.matches(Regex("4h 5\\dm")))
    }

    // Unmerged: the drawer's tap-swallowing box merges its content.
    private fun usageRow() = compose.onAllNodes(hasTestTag("home-usage"), useUnmergedTree = true).fetchSemanticsNodes().firstOrNull()?.config?.get(SemanticsProperties.Text)?.joinToString()

    private fun tapDescribed(label: String) = compose.onAllNodes(hasContentDescription(label) and hasClickAction())[0].performClick()

    @Test
    fun theNavHostsHomeDrawerReadsTheUsageAgainEachTimeItOpens() {
        // The app's own signed-in surface, its drawers in QuanemexNavHost.
        waitUntil { compose.onAllNodes(hasContentDescription(Screen.Home.label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        tapDescribed(Screen.Home.label)
        waitUntil { usageRow() == "${L10n.tokenUsage} 0% · 5h 0m" }
        tapDescribed("Close")
        pay()
        assertTrue(ViewModelProvider(compose.activity)[ChatViewModel::class.java].sendMessage("how far is the moon"))
        waitUntil { server.cloud.of(server.account(EMAIL)!!).chats("cloud")["main"]?.messages.orEmpty().any { it.str("role") == "assistant" } }
        // Opened again, the drawer shows the server's new figure and the reset counted from that answer.
        tapDescribed(Screen.Home.label)
        waitUntil { usageRow()?.matches(Regex("${L10n.tokenUsage} [1-9]\\d*% · 4h 5\\dm")) == true }
    }

    @Test
    fun playSpeaksTheSummaryOfTheCurrentConversation() {
        val user = server.cloud.of(server.account(EMAIL)!!)
        user.chats("cloud").getOrPut("main") { ChatSession("main") }.apply {
            add(JsonObject().apply { addProperty("id", "m1"); addProperty("role", "user"); addProperty("content", "Plan the trip") })
            add(JsonObject().apply { addProperty("id", "m2"); addProperty("role", "assistant"); addProperty("content", "Go by train") })
        }
        showHome()
        compose.onNodeWithTag("home-play").performClick()
        waitUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        waitUntil { tts.lastSpokenText != null }
        assertEquals("You asked: Plan the trip. The answer: Go by train", tts.lastSpokenText)
    }

    @Test
    fun aGrantedPlanArrivesOnceAsACard() {
        server.cloud.of(server.account(EMAIL)!!).arrivals += JsonObject().apply {
            addProperty("id", "a1"); addProperty("kind", "grant"); addProperty("style", "card"); addProperty("displayName", "Plus")
            addProperty("effectiveAt", "2026-01-01T00:00:00Z"); addProperty("expiresAt", "2026-02-01T00:00:00Z")
        }
        var shown = false
        (compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).setContent {
            MembershipArrivalHost(foreground = true, quiet = true, onPresentationChanged = { shown = shown || it })
        }
        waitUntil { shown }
        compose.onNode(hasText(L10n.Membership.title("grant", "Plus"))).assertExists()
        assertTrue(server.cloud.of(server.account(EMAIL)!!).arrivals.isEmpty())
    }

    private companion object {
        const val EMAIL = "ana@mail.example"
    }
}
