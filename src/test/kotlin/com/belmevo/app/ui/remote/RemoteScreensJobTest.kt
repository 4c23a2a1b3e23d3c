/*
 * Drives the real main activity under Robolectric from the home drawer into the Macs list, then
 * into one Mac's settings and its terminal, and checks that each back press leaves exactly one
 * level. The key store, the compose rule and the server property are set up before launch, so the
 * app builds its stores against the local test server. Taps and back presses follow one pattern:
 * act, then step the paused compose clock and drain the main looper, so navigation has settled
 * before the next wait.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.offMain
import com.belmevo.app.waitForApp
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.belmevo.app.MainActivity
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.ui.chat.ChatViewModel
import com.belmevo.app.ui.navigation.Screen
import com.belmevo.app.util.L10n
import com.belmevo.stubs.server.StandInServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Macs as the app opens them from the home drawer, against the stand-in server: R1, R2, R8 the back key. */
@RunWith(RobolectricTestRunner::class)
class RemoteScreensJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // Before the compose rule first runs the main looper, where the application builds its stores.
    init { TestAndroidKeyStore.install() }

    /**
     * The server starts while the test object is built, and its base URL goes into the system
     * property before the activity launches; tearDown removes the property and stops the server.
     */
    private val server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var main: MainActivity

    @After
    fun tearDown() {
        // Preferences are cleared while the activity still exists, before the scenario is closed.
        off { main.prefs.clear() }
        scenario?.close()
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    private fun off(block: suspend () -> Unit) = compose.offMain(block)

    private fun waitUntil(done: () -> Boolean) = compose.waitForApp(done)

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun tap(what: SemanticsMatcher) {
        // Waits for a clickable match before clicking the first one, so a node that is still being
        // composed does not fail the test.
        waitUntil { compose.onAllNodes(what and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(what and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        // Five steps of 100 ms on the manual clock, each followed by idling the main looper, let
        // animations and navigation finish, because the clock stops advancing on its own once
        // autoAdvance is off.
        repeat(5) { compose.mainClock.advanceTimeBy(100); shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun back() {
        main.onBackPressedDispatcher.onBackPressed()
        repeat(5) { compose.mainClock.advanceTimeBy(100); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun theBackKeyLeavesAMacsSettingsThenItsTerminalThenTheMacList() {
        server.addAccount("ana@mail.example", "secret12")
        L10n.setLanguage("en")
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { main = it }
        // From here on the compose clock moves only inside tap and back.
        compose.mainClock.autoAdvance = false
        off { main.prefs.setOnboardingDone(true) }
        var signedIn: Result<String>? = null
        // Signs in through the view model and not the login screen; the test waits for the
        // callback's result and rethrows it if the sign-in failed.
        ViewModelProvider(main)[ChatViewModel::class.java].login("ana@mail.example", "secret12") { signedIn = it }
        waitUntil { signedIn != null }
        signedIn!!.getOrThrow()

        tap(hasContentDescription(Screen.Home.label))
        tap(hasText(L10n.remoteControl))
        waitUntil { shows("Stand-in Mac") }
        tap(hasContentDescription(L10n.remoteMacSettings))
        waitUntil { shows(L10n.remoteComputerName) }
        back()
        waitUntil { !shows(L10n.remoteComputerName) && shows(L10n.remoteAllDevices) }

        tap(hasText("Terminal"))
        waitUntil { shows(L10n.reconnect) }
        back()
        waitUntil { !shows(L10n.reconnect) && shows(L10n.remoteAllDevices) }

        back()
        waitUntil { !shows(L10n.remoteAllDevices) }
        // After the last back press the list is gone, yet the activity must still be running, so
        // the back key did not close the app.
        check(!main.isFinishing)
    }
}
