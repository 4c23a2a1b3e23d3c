package com.belmevo.app.ui.login

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.belmevo.app.MainActivity
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.util.L10n
import com.belmevo.stubs.server.StandInServer
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A3 and A4 from the app's launch: an account made on the sign-in screen, and a sign-in by e-mail code. */
@RunWith(RobolectricTestRunner::class)
class SignInJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // Before the compose rule first runs the main looper, where the application builds its stores.
    init { TestAndroidKeyStore.install() }

    private val server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var main: MainActivity

    @After
    fun tearDown() {
        // Not blocking the main thread: the app's own pending writes run on its looper first.
        off { main.prefs.clear() }
        scenario?.close()
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    private fun launch() {
        L10n.setLanguage("en")
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { main = it }
        compose.mainClock.autoAdvance = false
    }

    private fun off(block: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.Main).launch { block() }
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

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) {
        waitUntil { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        // A pass for the screen to move on.
        repeat(5) { compose.mainClock.advanceTimeBy(100); shadowOf(Looper.getMainLooper()).idle() }
    }

    // The sign-in screen of a run after the intro guide.
    private fun toSignIn() {
        launch()
        off { main.prefs.setOnboardingDone(true) }
        waitUntil { shows(L10n.loginSendVerificationCode) }
    }

    private fun type(tag: String, text: String) = compose.onNode(hasTestTag(tag)).performTextInput(text)

    private fun enterTheMailedCode() {
        waitUntil { server.emailCode(EMAIL) != null && compose.onAllNodes(hasTestTag("login-otp")).fetchSemanticsNodes().isNotEmpty() }
        type("login-otp", server.emailCode(EMAIL)!!)
        tap(L10n.loginVerifySignIn)
        waitUntil { main.supabaseAuth.isLoggedIn }
    }

    @Test
    fun anAccountIsCreatedAndConfirmedWithTheMailedCode() {
        toSignIn()
        tap(L10n.loginPasswordTab)
        tap(L10n.createAccount)
        type("login-email", EMAIL)
        type("login-password", "secret123")
        type("login-confirm-password", "secret123")
        tap(L10n.createAccount)
        enterTheMailedCode()
        assertTrue(server.account(EMAIL)!!.confirmed)
    }

    @Test
    fun anExistingAccountSignsInWithAnEmailCode() {
        server.addAccount(EMAIL, "secret12")
        toSignIn()
        type("login-email", EMAIL)
        tap(L10n.loginSendVerificationCode)
        enterTheMailedCode()
        assertEquals(server.account(EMAIL)!!.id, main.supabaseAuth.currentUserId)
    }

    private companion object {
        const val EMAIL = "ana@mail.example"
    }
}
