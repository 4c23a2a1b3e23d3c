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
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.local.dataStore
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.util.L10n
import com.belmevo.stubs.server.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A1: the app starts from its launcher activity, and a first run leads through sign-in to the chat. */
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
    private fun clearStore() = runBlocking { context.dataStore.edit { it.clear() } }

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

    @Test
    fun launcherLeadsThroughSignInToTheChat() {
        L10n.setLanguage("en")
        server.addAccount("ana@mail.example", "secret12")
        clearStore()
        scenario = ActivityScenario.launch<Activity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        compose.mainClock.autoAdvance = false
        // The intro guide of a first run, skipped at its agent page.
        tap(L10n.guideGetStarted)
        tap(L10n.guideContinue)
        tap(L10n.guideContinue)
        tap(L10n.onbSkipForNow)
        tap(L10n.loginPasswordTab)
        compose.onNode(hasTestTag("login-email")).performTextInput("ana@mail.example")
        compose.onNode(hasTestTag("login-password")).performTextInput("secret12")
        tap(L10n.signIn)
        // The hosted chat, read-only for an account without a subscription (billing answers unpaid).
        waitFor(hasText(L10n.chatReadOnlySubscribePrompt))
    }
}
