package com.belmevo.app.ui.login

import com.belmevo.app.offMain
import com.belmevo.app.waitForApp
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.MainActivity
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.remote.NativeOAuthPolicy
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.ui.chat.ChatViewModel
import com.belmevo.app.ui.settings.SettingsViewModel
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.stubs.server.StandInServer
import com.belmevo.stubs.server.nowIso
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/**
 * Account jobs from the app's launch: an account made on the sign-in screen and a sign-in by e-mail code (A3, A4),
 * a Google sign-in whose callback comes back to the app (A5), a revoked device's overlay with its appeal and
 * re-login (A8), a sign-out in settings and the sign-in after it, and a required update (A9).
 */
@RunWith(RobolectricTestRunner::class)
class AccountGateJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // Before the compose rule first runs the main looper, where the application builds its stores.
    init { TestAndroidKeyStore.install() }

    private val server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
    private var scenario: ActivityScenario<MainActivity>? = null
    private var controller: ActivityController<MainActivity>? = null
    private lateinit var main: MainActivity

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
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

    private fun off(block: suspend () -> Unit) = compose.offMain(block)

    private fun waitUntil(done: () -> Boolean) = compose.waitForApp(done)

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

    // Launched and signed in as the sign-in screen does it, through the chat view model.
    private fun signIn(): ChatViewModel {
        server.addAccount(EMAIL, "secret12")
        launch()
        // A run after the intro guide, so signing out leads to the sign-in screen.
        off { main.prefs.setOnboardingDone(true) }
        val chat = ViewModelProvider(main)[ChatViewModel::class.java]
        var signedIn: Result<String>? = null
        chat.login(EMAIL, "secret12") { signedIn = it }
        waitUntil { signedIn != null }
        signedIn!!.getOrThrow()
        return chat
    }

    @Test
    fun aRevokedDeviceAppealsAndSignsInAgainFromACleanSignIn() {
        val chat = signIn()
        waitUntil { chat.wsManager.connectionState.value == ConnectionState.CONNECTED }
        val account = server.account(EMAIL)!!
        val device = runBlocking { main.prefs.deviceId.first() }!!
        // Revoked from another of the account's devices, as its settings revoke one.
        server.cloud.of(account).devices[device]!!.addProperty("revokedAt", nowIso())
        server.sockets.kick(account, device, "kicked")
        waitUntil { shows(L10n.kickedTitle) }

        tap(L10n.appeal)
        waitUntil { shows(L10n.appealSubmitted) }
        assertTrue(server.cloud.of(account).docs.keys.any { it.startsWith("appeal:") })
        tap(L10n.backToLogin)
        waitUntil { !main.supabaseAuth.isLoggedIn && shows(L10n.loginPasswordTab) }
        assertFalse(shows(L10n.kickedTitle))
        // The phone signs in again and is served.
        signInOnTheForm()
        waitUntil { chat.wsManager.connectionState.value == ConnectionState.CONNECTED }
        assertNull(chat.wsManager.kickedReason.value)
    }

    private fun signInOnTheForm() {
        tap(L10n.loginPasswordTab)
        type("login-email", EMAIL)
        type("login-password", "secret12")
        tap(L10n.signIn)
    }

    @Test
    fun signOutInSettingsLandsOnTheSignInScreenAndASignInFollows() {
        signIn()
        ViewModelProvider(main)[SettingsViewModel::class.java].logout()
        // The sign-out keeps the phone's onboarding flag: the sign-in screen, never the intro guide.
        waitUntil { !main.supabaseAuth.isLoggedIn && shows(L10n.loginPasswordTab) }
        assertFalse(shows(L10n.guideGetStarted))
        signInOnTheForm()
        waitUntil { main.supabaseAuth.isLoggedIn }
    }

    @Test
    fun theBrowsersSignInCallbackReachesTheAppAndSignsIn() {
        L10n.setLanguage("en")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller!!.get()
        compose.mainClock.autoAdvance = false
        off { main.prefs.setOnboardingDone(true) }
        tap("Google")
        val site = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity.data!!
        // The website has the provider sign the user in, and gets a one-time code back ...
        val authorize = Request.Builder().url(ServerOverride.url(site.getQueryParameter("oauth_url")!!)).build()
        val answer = OkHttpClient.Builder().followRedirects(false).build().newCall(authorize).execute()
        val code = Uri.parse(answer.header("Location")).getQueryParameter("code")
        // ... which it hands to the app, whose one activity takes the link.
        controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${NativeOAuthPolicy.callbackScheme}://login-callback?code=$code")))
        waitUntil { main.supabaseAuth.isLoggedIn }
        assertEquals(server.account("google-user@stand-in.example")!!.id, main.supabaseAuth.currentUserId)
    }

    @Test
    fun anAppBelowTheMinimumMustUpdateFirst() {
        server.minimumApp = "9.0.0"
        server.latestApp = "9.0.0"
        // The check asks as the signed-in account: a run that starts signed out checks at the sign-in.
        signIn()
        waitUntil { shows("Version 9.0.0 is available") }
        // Required: no way past it but the store.
        assertFalse(shows(L10n.nowSkip))
        tap("Update")
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals("android.intent.action.VIEW", opened.action)
    }

    private companion object {
        const val EMAIL = "ana@mail.example"
    }
}
