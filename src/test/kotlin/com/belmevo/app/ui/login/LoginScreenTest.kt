/*
 * Drives the real LoginScreen under Robolectric, with each callback wired to a SupabaseAuth whose
 * requests go to a MockWebServer through the ServerOverride system property. Each test queues the
 * canned responses that its next click will consume, acts on the screen by text and test tag, and
 * then reads the recorded request back to check what was sent. It then polls auth for the
 * resulting session. Screen collects auth's OAuth pending and error flows, so the pending banner
 * follows auth's own state.
 */
package com.belmevo.app.ui.login

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.util.L10n
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A2-A5: the sign-in screen, its callbacks joined to SupabaseAuth as the chat view model joins them. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    /**
     * Kept as a plain field so that composeRules can wrap it; JUnit runs the chained rule, which
     * runs this one inside it.
     */
    private val compose = newComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    private val server = MockWebServer()
    private lateinit var auth: SupabaseAuth

    @Before
    fun setUp() {
        server.start()
        // Points ServerOverride at the mock server before auth and the screen are built.
        System.setProperty(ServerOverride.PROPERTY, server.url("/").toString())
        auth = SupabaseAuth(ApplicationProvider.getApplicationContext(), AccountSubscriptionStore())
        L10n.setLanguage("en")
        // Content is set once per test, so every test begins on the screen's first view. The code
        // test uses that view directly, while the password tests switch tabs first.
        compose.setContent { Screen() }
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerOverride.PROPERTY)
        server.shutdown()
    }

    @Composable
    private fun Screen() {
        val scope = rememberCoroutineScope()
        // Collected here so that changes to oauthPending recompose LoginScreen; the Google test
        // relies on this to see the pending text disappear.
        val pending by auth.oauthPending.collectAsState()
        val error by auth.oauthError.collectAsState()
        LoginScreen(
            onLogin = { email, password, done -> scope.launch { done(auth.signInWithEmail(email, password)) } },
            onSignUp = { email, password, done -> scope.launch { done(auth.signUpWithEmail(email, password)) } },
            onSendOtp = { email, signup, done -> scope.launch { done(auth.sendEmailOtp(email, signup)) } },
            onVerifyOtp = { email, code, done -> scope.launch { done(auth.verifyEmailOtp(email, code)) } },
            onOAuth = auth::beginOAuth,
            oauthPending = pending,
            oauthError = error,
            onCancelOAuth = auth::cancelOAuth,
            onExpireOAuth = auth::expireOAuthIfNeeded,
            form = LoginFormViewModel(),
        )
    }

    /**
     * A canned session with tokens, a one-hour expiry and a user whose id is uid, which the tests
     * later read back as currentUserId.
     */
    private fun session(uid: String) = MockResponse().setBody(
        JSONObject().put("access_token", "h.e30.$uid").put("refresh_token", "rt").put("expires_in", 3600)
            .put("user", JSONObject().put("id", uid).put("email", "$uid@mail.example")).toString(),
    )

    /**
     * Scrolls before clicking, because the target may sit below the visible part of the form.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /**
     * Calling waitForIdle inside the condition lets pending composition and coroutines settle on
     * each poll before auth is checked.
     */
    private fun waitFor(what: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); what() }

    @Test
    fun passwordSignInInstallsTheSessionAndAWrongPasswordShowsTheServersWords() {
        click(L10n.loginPasswordTab)
        // The spaces are typed on purpose: the request body is later asserted to hold the trimmed
        // address.
        compose.onNodeWithTag("login-email").performTextInput(" u1@mail.example ")
        compose.onNodeWithTag("login-password").performTextInput("wrong")
        // An invalid_credentials 400; its msg is the text the screen has to show verbatim.
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"error_code":"invalid_credentials","msg":"Invalid login credentials"}"""))
        click(L10n.signIn)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Invalid login credentials")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("u1@mail.example", JSONObject(server.takeRequest().body.readUtf8()).getString("email"))

        // The second tap reuses the fields already typed, and this time gets a session that auth
        // installs.
        server.enqueue(session("u1"))
        click(L10n.signIn)
        waitFor { auth.isLoggedIn }
        assertEquals("u1", auth.currentUserId)
    }

    @Test
    fun signUpThatNeedsConfirmationMovesToCodeEntryWithTheCooldownRunning() {
        click(L10n.loginPasswordTab)
        click(L10n.createAccount)
        compose.onNodeWithTag("login-email").performTextInput("new@mail.example")
        compose.onNodeWithTag("login-password").performTextInput("12345678")
        compose.onNodeWithTag("login-confirm-password").performTextInput("12345678")
        // A signup answer holding a user but no tokens, which is the case where the screen moves
        // on to code entry.
        server.enqueue(MockResponse().setBody("""{"id":"u9","email":"new@mail.example"}"""))
        click(L10n.createAccount)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(L10n.loginCodeSentTo("new@mail.example"))).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("/auth/v1/signup", server.takeRequest().path)
        compose.onNodeWithTag("login-otp").assertExists()
        // The countdown reads 60s, so the cooldown starts at its full length as the screen
        // switches to code entry.
        compose.onNodeWithText("${L10n.loginResendCodeIn} 60s").assertExists()
    }

    @Test
    fun emailCodeIsSentThenVerifiedAndResendWaitsForTheCooldown() {
        compose.onNodeWithTag("login-email").performTextInput("u2@mail.example")
        // An empty JSON object is enough of a reply for the code to count as sent.
        server.enqueue(MockResponse().setBody("{}"))
        click(L10n.loginSendVerificationCode)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("${L10n.loginResendCodeIn} 60s")).fetchSemanticsNodes().isNotEmpty() }
        val otp = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals("u2@mail.example", otp.getString("email"))
        // A plain sign-in by code does not create an account.
        assertEquals(false, otp.getBoolean("create_user"))

        // The letter is dropped from the typed code: the verify body asserted below carries only
        // 123456.
        compose.onNodeWithTag("login-otp").performTextInput("12a3456")
        server.enqueue(session("u2"))
        click(L10n.loginVerifySignIn)
        waitFor { auth.isLoggedIn }
        assertEquals("123456", JSONObject(server.takeRequest().body.readUtf8()).getString("token"))
    }

    @Test
    fun googleSignInOpensTheBrowserAndTheCallbackSignsIn() {
        // Tapping Google starts a VIEW intent, which Robolectric records as the next started
        // activity rather than opening a browser.
        click("Google")
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        val opened = app.nextStartedActivity
        assertEquals("android.intent.action.VIEW", opened.action)
        assertTrue(opened.data.toString().startsWith("https://service.example/login"))
        compose.onNodeWithText(L10n.oauthBrowserPending).assertExists()

        server.enqueue(session("u3"))
        // The callback goes straight to auth rather than through an activity, and the queued
        // session answers the request it makes.
        runBlocking { auth.signInWithOAuthCallback(Uri.parse("com.openclaw.belmevo.android://login-callback?code=c1")).getOrThrow() }
        assertEquals("u3", auth.currentUserId)
        // The pending text disappears once auth is signed in, so the screen follows oauthPending.
        compose.onNodeWithText(L10n.oauthBrowserPending).assertDoesNotExist()
    }
}
