package com.belmevo.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.ui.settings.SettingsViewModel
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.drainPreferenceWrites
import com.belmevo.stubs.server.StandInServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A1, A10, ST6: the app starts from its launcher activity, and a first run leads through sign-in and the setup to the chat. */
@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }

    // Before the compose rule first runs the main looper, where the application builds its stores.
    init { TestAndroidKeyStore.install() }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var scenario: ActivityScenario<Activity>? = null

    // The app's DataStore is one per JVM: clear what earlier test classes stored in it (a first run), and ours after.
    private fun clearStore() = drainPreferenceWrites(context, clear = true)

    @After
    fun tearDown() {
        scenario?.close()
        clearStore()
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    private fun waitFor(node: SemanticsMatcher) {
        val end = System.currentTimeMillis() + 20_000
        while (compose.onAllNodes(node).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for ${node.description}" }
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    // Taps what shows [text] (by its click action, so a button below the small test window works
    // too), then lets a second pass for the screen to move on.
    private fun tap(text: String) {
        waitFor(hasText(text) and hasClickAction())
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        repeat(10) { compose.mainClock.advanceTimeBy(100); shadowOf(Looper.getMainLooper()).idle() }
    }

    // The intro guide skipped at its agent page, a password sign-in, then the post-login setup: the plan, and the
    // notifications asked for later (A10), to the hosted chat, read-only without a subscription (billing answers unpaid).
    private fun firstRun(email: String, password: String) {
        tap(L10n.guideGetStarted)
        tap(L10n.guideContinue)
        tap(L10n.guideContinue)
        tap(L10n.onbSkipForNow)
        tap(L10n.loginPasswordTab)
        compose.onNode(hasTestTag("login-email")).performTextInput(email)
        compose.onNode(hasTestTag("login-password")).performTextInput(password)
        tap(L10n.signIn)
        waitFor(hasText(L10n.onbChoosePlan))
        tap("Quanemex AI")
        tap(L10n.notifMaybeLater)
        waitFor(hasText(L10n.chatReadOnlySubscribePrompt))
    }

    @Test
    fun launcherLeadsThroughSignInToTheChatAndADeletedAccountsPhoneDoesItAgain() {
        L10n.setLanguage("en")
        server.addAccount("ana@mail.example", "secret12")
        server.addAccount("bob@mail.example", "secret34")
        clearStore()
        scenario = ActivityScenario.launch<Activity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        compose.mainClock.autoAdvance = false
        firstRun("ana@mail.example", "secret12")

        // ST6: the account deleted from the settings; its phone starts over from the intro guide.
        scenario!!.onActivity { ViewModelProvider(it as MainActivity)[SettingsViewModel::class.java].deleteAccount() }
        firstRun("bob@mail.example", "secret34")
    }
}
