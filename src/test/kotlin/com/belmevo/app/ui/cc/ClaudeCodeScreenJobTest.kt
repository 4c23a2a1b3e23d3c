package com.belmevo.app.ui.cc

import android.app.NotificationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.MainActivity
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.ui.chat.ChatScreen
import com.belmevo.app.ui.chat.ChatViewModel
import com.belmevo.app.ui.cursor.CursorConnectionViewModel
import com.belmevo.app.ui.home.HomeViewModel
import com.belmevo.app.ui.navigation.PushNavigationViewModel
import com.belmevo.app.ui.share.ShareDeliveryHost
import com.belmevo.app.ui.share.ShareDeliveryViewModel
import com.belmevo.app.ui.share.ShareFileStaging
import com.belmevo.app.ui.share.ShareHandoff
import com.belmevo.app.ui.share.ShareTarget
import com.belmevo.app.ui.share.ShareToAgentPolicy
import com.belmevo.app.ui.share.StagedShareFile
import com.belmevo.app.service.PushNotificationService
import com.belmevo.app.service.PushNotificationStore
import com.belmevo.app.service.PushSessionPolicy
import com.belmevo.app.startProviders
import com.belmevo.app.util.L10n
import com.belmevo.stubs.server.Bridge
import com.belmevo.stubs.server.StandInServer
import com.belmevo.stubs.server.bridge
import com.belmevo.stubs.server.obj
import com.belmevo.stubs.server.str
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Claude Code from the mode picker's choice: the chat screen and the view models of the app's Hilt graph, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ClaudeCodeScreenJobTest {
    // The process starts (the manifest's providers, the process lifecycle among them) before its activity.
    @get:Rule(order = 0)
    val process = object : ExternalResource() { override fun before() = startProviders(ApplicationProvider.getApplicationContext()) }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    // Before the compose rule first runs the main looper, where the application builds its stores.
    init { TestAndroidKeyStore.install() }

    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        L10n.setLanguage("en")
        server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
        server.addAccount(EMAIL, "secret12")
        var signedIn: Result<String>? = null
        model<ChatViewModel>().login(EMAIL, "secret12") { signedIn = it }
        waitUntil { signedIn != null }
        signedIn!!.getOrThrow()
    }

    @After
    fun tearDown() {
        model<CcConnectionViewModel>().exit()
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

    /** Claude Code entered with the computer's session "Plan the work" listed; returns the app's cloud API. */
    private fun enterWithASession(bridge: Bridge): QuanemexCloudAPI {
        bridge.session("cc-1", "/work/app").apply { title = "Plan the work"; entries += JsonObject() }
        // The stand-in computer, found by the work-connection refresh at sign-in.
        val api = model<HomeViewModel>().cloudAPI
        waitUntil { api.workDevices.context("cc") != null }
        (compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).setContent {
            ChatScreen(model<CursorConnectionViewModel>(), requestFocusOnLaunch = false, onOpenHomeSidebar = {}, onOpenSettingsSidebar = {})
        }
        // As the mode picker's Claude Code row does.
        model<CcConnectionViewModel>().enter()
        waitUntil { shows(L10n.ccConnectedMacTitle) && shows("Plan the work") }
        return api
    }

    /** A call of the computer (not the phone) to the stand-in's API, signed in to the account. */
    private fun computer(path: String, body: String) {
        val http = OkHttpClient()
        fun post(url: String, json: String, token: String? = null) = http.newCall(Request.Builder().url(server.baseUrl + url)
            .apply { token?.let { header("Authorization", "Bearer $it") } }.post(json.toRequestBody("application/json".toMediaType())).build())
            .execute().use { it.body!!.string() }
        val token = JSONObject(post("/auth/v1/token?grant_type=password", """{"email":"$EMAIL","password":"secret12"}""")).getString("access_token")
        post(path, body, token)
    }

    @Test
    fun cc1TheConnectedMacATakeoverAndTheComputersSessionsShow() {
        val bridge = server.cloud.of(server.account(EMAIL)!!).bridge("cc")
        val api = enterWithASession(bridge)
        compose.onNode(hasText("Plan the work")).assertIsDisplayed()

        // Another Mac runs the pairing command: the phone offers its takeover.
        off { api.ccPair() }
        waitUntil { shows(L10n.ccPendingReject) }
        tap(L10n.ccPendingReject)
        waitUntil { !shows(L10n.ccPendingTitle) && bridge.pending == null }
        off { api.ccPair() }
        waitUntil { shows(L10n.ccPendingApprove) }
        val second = bridge.pending!!.get("bridgeId").asString
        tap(L10n.ccPendingApprove)
        waitUntil { !shows(L10n.ccPendingTitle) }
        assertEquals(second, bridge.active!!.get("bridgeId").asString)

        // A long press offers the rename, which can be cancelled.
        compose.onNode(hasText("Plan the work") and hasClickAction()).performTouchInput { longClick() }
        waitUntil { shows(L10n.sessionRename) }
        tap(L10n.cancel)
        waitUntil { !shows(L10n.sessionRename) }
        // The session opens and its back arrow returns to the list.
        tap("Plan the work")
        waitUntil { compose.onAllNodes(hasContentDescription(L10n.back)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription(L10n.back)).performClick()
        waitUntil { shows(L10n.ccConnectedMacTitle) }
        // So does the back key, leaving the app open.
        tap("Plan the work")
        waitUntil { compose.onAllNodes(hasContentDescription(L10n.back)).fetchSemanticsNodes().isNotEmpty() }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { shows(L10n.ccConnectedMacTitle) && !model<ClaudeCodeViewModel>().loading.value }
        assertFalse(compose.activity.isFinishing)
        // The computer starts a session: the list hears of it on its stream, with no refresh asked.
        bridge.session("cc-2", "/work/app").title = "Fix the build"
        waitUntil { shows("Fix the build").also { if (!it) bridge.changes.add(JsonObject().apply { addProperty("kind", "sessions_changed") }) } }

        // Once the Mac is removed, the pairing steps and the sessions share the screen.
        tap(L10n.ccRemoveDevice)
        waitUntil { shows(L10n.ccRemoveDeviceConfirmTitle) }
        compose.onAllNodes(hasText(L10n.ccRemoveDevice) and hasClickAction())[1].performClick()
        waitUntil { bridge.active == null && shows(L10n.ccConnectTitle) }
        compose.onNode(hasText("Fix the build")).assertIsDisplayed()
    }

    /** CC2: a session renamed on the computer shows renamed on ↻ (the list stream tells of the rename). */
    @Test
    fun cc2ARenameOnTheComputerShowsOnRefresh() {
        enterWithASession(server.cloud.of(server.account(EMAIL)!!).bridge("cc"))
        var tries = 0
        // Renamed again now and then, until the list stream (connecting as the screen enters) hears of it.
        waitUntil {
            shows("Ship the work").also { if (!it && tries++ % 50 == 0) { computer("/api/v1/cc/sessions/cc-1/title", """{"title":"Ship the work"}"""); tap("↻") } }
        }
    }

    /** CO2: the focus hint's Switch and a push's link (both open their target so) show the session they name, again after back. */
    @Test
    fun co2ARequestToOpenASessionShowsThatSession() {
        val bridge = server.cloud.of(server.account(EMAIL)!!).bridge("cc")
        bridge.session("cc-1", "/work/app").apply { title = "Plan the work"; entries += JsonObject() }
        bridge.session("cc-2", "/work/docs").apply { title = "Tidy the changelog"; entries += JsonObject() }
        waitUntil { model<HomeViewModel>().cloudAPI.workDevices.context("cc") != null }
        (compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).setContent {
            ChatScreen(model<CursorConnectionViewModel>(), requestFocusOnLaunch = false, onOpenHomeSidebar = {}, onOpenSettingsSidebar = {})
        }
        val target = PushSessionPolicy.parse(PushSessionPolicy.route(null, "cc", "cc-2", server.account(EMAIL)!!.id, "computer-stand-in"))!!
        repeat(2) {
            var opened = false
            off { opened = model<PushNavigationViewModel>().open(target) }
            assertTrue(opened)
            waitUntil { shows("/work/docs") && compose.onAllNodes(hasContentDescription(L10n.back)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasContentDescription(L10n.back)).performClick()
            waitUntil { shows(L10n.ccConnectedMacTitle) && !shows("/work/docs") }
        }
    }

    /**
     * PN3: a push for the session on screen is held back, and shown once the view leaves it; the session on
     * screen is reported as the selected one, and its title is kept for its pushes.
     */
    @Test
    fun pn3APushForTheSessionOnScreenIsHeldBackUntilTheViewLeavesIt() {
        val cloud = server.cloud.of(server.account(EMAIL)!!)
        enterWithASession(cloud.bridge("cc"))
        tap("Plan the work")
        waitUntil { compose.onAllNodes(hasContentDescription(L10n.back)).fetchSemanticsNodes().isNotEmpty() }
        waitUntil {
            cloud.docs.any { (key, doc) -> key.startsWith("push:selected:") && (doc.asJsonObject["target"] as? JsonObject)?.get("sessionId")?.asString == "cc-1" }
        }
        val target = PushSessionPolicy.Target("cc", "cc-1", cloud.account.id, "computer-stand-in")
        assertEquals("Plan the work", PushNotificationStore.title(compose.activity, target))
        val shown = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
        fun push() = Robolectric.setupService(PushNotificationService::class.java).onMessageReceived(RemoteMessage(Bundle().apply {
            listOf("accountId" to target.accountId, "source" to "cc", "sessionId" to "cc-1", "sourceDeviceId" to target.sourceDeviceId,
                "title" to "Plan the work", "body" to "Done").forEach { (key, value) -> putString(key, value) }
        }))
        push()
        assertTrue(shown.allNotifications.isEmpty())
        compose.onNode(hasContentDescription(L10n.back)).performClick()
        waitUntil { shows(L10n.ccConnectedMacTitle) }
        push()
        assertEquals(1, shown.allNotifications.size)
    }

    /** PN4: a pushed session read to its end marks its push read on the server. */
    @Test
    fun pn4ReadingAPushedSessionToItsEndMarksItsPushRead() {
        val cloud = server.cloud.of(server.account(EMAIL)!!)
        val event = obj("eventId" to "event-1", "source" to "cc", "sessionId" to "cc-1", "sourceDeviceId" to "computer-stand-in",
            "state" to "current", "read" to false)
        cloud.pushEvents += event
        enterWithASession(cloud.bridge("cc"))
        tap("Plan the work")
        waitUntil { event["read"].asBoolean }
    }

    /** SH1: a prompt and a file shared to a new Claude Code session wait in its composer, and its send takes both to the computer. */
    @Test
    fun sh1AShareToANewSessionReachesTheComputer() {
        val bridge = server.cloud.of(server.account(EMAIL)!!).bridge("cc")
        waitUntil { model<HomeViewModel>().cloudAPI.workDevices.context("cc") != null }
        (compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).setContent {
            ChatScreen(model<CursorConnectionViewModel>(), requestFocusOnLaunch = false, onOpenHomeSidebar = {}, onOpenSettingsSidebar = {})
            ShareDeliveryHost(model(), model(), model(), onRouted = {})
        }
        // The chooser staged the file and handed the share over, as its Send does for a new session.
        val file = Uri.parse("content://com.other.files/docs/notes.txt")
        shadowOf(compose.activity.contentResolver).registerInputStream(file, ByteArrayInputStream("meeting notes".toByteArray()))
        var staged: List<StagedShareFile> = emptyList()
        off { staged = ShareFileStaging.stage(compose.activity, listOf(file)) }
        val target = ShareTarget("cc")
        val delivery = model<ShareDeliveryViewModel>()
        delivery.store.post(ShareHandoff(target, "describe it", staged, ShareToAgentPolicy.sendsImmediately(target, "describe it"),
            delivery.accountState.value.account.userId!!))
        // Enabled once the computer's home folder is listed.
        waitUntil { compose.onAllNodes(hasText("Use this folder") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("Use this folder")
        waitUntil { shows("describe it") && shows(staged.single().name) }
        tap("↑")
        waitUntil { bridge.sessions.values.any { s -> s.entries.any { it.str("text").orEmpty().contains("describe it") } } }
        assertEquals("meeting notes", String(server.media.of(server.account(EMAIL)!!).single().bytes))
    }

    private companion object {
        const val EMAIL = "ana@mail.example"
    }
}
