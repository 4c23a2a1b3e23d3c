package com.belmevo.app.ui.settings

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.MainActivity
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.remote.ConnectionPairingManager
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.ui.chat.ChatViewModel
import com.belmevo.app.util.L10n
import com.belmevo.stubs.server.StandInServer
import com.belmevo.stubs.server.obj
import java.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * What settings opens, signed in to My OpenClaw on the stand-in: the skills (SK1, SK2), the gateway's
 * scheduled tasks (CR1) and its management (OC1), and the notification permission (PN1).
 */
@RunWith(RobolectricTestRunner::class)
class SettingsEntriesJobTest {
    /**
     * Launches MainActivity for every test; its content is replaced by SettingsScreen at the end
     * of setup.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // Before the compose rule first runs the main looper, where the application builds its stores.
    init { TestAndroidKeyStore.install() }

    /**
     * Started in openSettings and stopped in tearDown, so each test gets a fresh account and
     * store.
     */
    private lateinit var server: StandInServer

    @Before
    fun openSettings() {
        // The L10n strings the tests match on must be English to equal the texts the screen
        // renders.
        L10n.setLanguage("en")
        server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
        server.addAccount(EMAIL, "secret12")
        // Taken from the activity's ViewModel store, so it lives as long as the activity and
        // shares its cloudApi and preferencesManager.
        val chat = ViewModelProvider(compose.activity)[ChatViewModel::class.java]
        var signedIn: Result<String>? = null
        // login reports through a callback that runs only while waitUntil pumps the main looper.
        chat.login(EMAIL, "secret12") { signedIn = it }
        waitUntil { signedIn != null }
        // Fails setup with the sign-in's own exception instead of going on signed out.
        signedIn!!.getOrThrow()
        // Pairing runs on IO, while off keeps idling the main looper until the job completes.
        off(Dispatchers.IO) { ConnectionPairingManager(chat.cloudApi, chat.preferencesManager).autoConnect(hermes = false) }
        chat.selectMode("myopenclaw")
        // The settings pages for this mode need a connected gateway, so setup waits until the mode
        // reports it can send.
        waitUntil { chat.sendReady("myopenclaw") }
        // The settings screen is shown last, after sign-in and pairing, so its first load already
        // sees the signed-in, connected state.
        compose.activity.setContent { SettingsScreen({}, {}, null, {}, {}, {}, 0) }
    }

    @After
    fun tearDown() {
        // Runs on Main through off so the preferences are cleared before the server stops and the
        // next test starts.
        off { compose.activity.prefs.clear() }
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    /**
     * Launches block in a new scope on the given dispatcher and returns only when the job has
     * completed, by pumping waitUntil.
     */
    private fun off(on: CoroutineDispatcher = Dispatchers.Main, block: suspend () -> Unit) {
        val job = CoroutineScope(on).launch { block() }
        waitUntil { job.isCompleted }
    }

    /**
     * Polls done until it is true, failing with "timed out" after 20 seconds of wall-clock time.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round moves the compose clock 50 ms and idles the main looper for 20 ms; the 5
            // ms sleep gives IO threads time to progress.
            compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /**
     * onAllNodes returns an empty list on no match, so this answers false rather than failing the
     * test.
     */
    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun tap(matcher: SemanticsMatcher) {
        // Waits for a clickable match and then clicks the first one, so a node that appears late
        // or appears twice does not fail the tap.
        waitUntil { shows(matcher and hasClickAction()) }
        compose.onAllNodes(matcher and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Finds the text field by its label text; onNode fails if no field or more than one field
     * matches.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun theSkillsTheScheduledTasksAndTheGatewayOpenFromSettingsAndWork() {
        // A skill the gateway's settings hold for this mode.
        server.cloud.of(server.account(EMAIL)!!).skillPrefs["myopenclaw:weather"] = obj("mode" to "myopenclaw", "skillId" to "weather", "enabled" to true)
        // Skills page: the device tab shows a placeholder, and the cloud tab lists the skill
        // seeded above.
        tap(hasText(L10n.tabSkills))
        waitUntil { shows(hasText(L10n.skillsDevicePlaceholder)) }
        tap(hasText(L10n.skillsTabCloud))
        waitUntil { shows(hasText("weather")) }
        tap(hasContentDescription(L10n.back))

        // Scheduled tasks page: creates a task with a one-hour interval, runs it, and waits for
        // its name and message to appear.
        tap(hasText(L10n.QuickConsole.scheduledTasks))
        tap(hasContentDescription("\u65b0\u5efa\u5b9a\u65f6\u4efb\u52a1 / New task"))
        type("\u540d\u79f0 / Name", "Inbox")
        type("\u5185\u5bb9 / Message", "summarise my inbox")
        type("\u65f6\u95f4\u6216\u95f4\u9694 / At or every", "1h")
        tap(hasText("\u521b\u5efa / Create"))
        tap(hasContentDescription("Run"))
        waitUntil { shows(hasText("Inbox", substring = true)) && shows(hasText("summarise my inbox", substring = true)) }
        tap(hasContentDescription(L10n.back))

        tap(hasText(L10n.ConnectedApps.manage))
        waitUntil { shows(hasText("Gateway: healthy")) }
    }

    @Test
    fun theNotificationsPageAsksForThePermission() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // With the permission denied, the notifications page shows the enable prompt, and tapping
        // it must request exactly this one permission.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        tap(hasText(L10n.notifications))
        tap(hasText(L10n.Settings.notifEnablePrompt))
        // Robolectric records the request but shows no dialog, so the test grants the permission
        // and delivers the result by hand with the same request code.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The user allows it in the system dialog.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The prompt disappears once the page sees the grant.
        waitUntil { !shows(hasText(L10n.Settings.notifEnablePrompt)) }
        // The grant turns push on.
        waitUntil {
            // Each round reads the stored flag again through off, until the grant has switched
            // push notifications on.
            var enabled: Boolean? = null
            off { enabled = compose.activity.prefs.notificationsEnabled.first() }
            enabled == true
        }
    }

    private companion object {
        /**
         * The same address is registered on the server and used for login, so the two must match.
         */
        const val EMAIL = "ana@mail.example"
    }
}
