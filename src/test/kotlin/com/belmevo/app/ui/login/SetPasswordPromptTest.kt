/*
 * Follows the set-password prompt end to end against a MockWebServer. A code sign-in through
 * verifyEmailOtp installs a session. SetPasswordPrompt, driven by SetPasswordViewModel, then
 * fetches the current user to decide whether to show itself, sends the new password by PUT and
 * closes. A final needsPasswordPrompt call checks the answer after the submit.
 */
package com.belmevo.app.ui.login

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.util.L10n
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A7: an account made with an email code is asked once to set an app password. */
@RunWith(RobolectricTestRunner::class)
class SetPasswordPromptTest {
    private val compose = newComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    private val server = MockWebServer()
    private lateinit var auth: SupabaseAuth

    @Before
    fun setUp() {
        server.start()
        System.setProperty(ServerOverride.PROPERTY, server.url("/").toString())
        auth = SupabaseAuth(ApplicationProvider.getApplicationContext(), AccountSubscriptionStore())
        L10n.setLanguage("en")
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerOverride.PROPERTY)
        server.shutdown()
    }

    // Signed up by code: no "email" identity and no app password yet.
    private fun user(uid: String) = JSONObject().put("id", uid).put("email", "$uid@mail.example").put("identities", JSONArray())

    @Test
    fun aCodeOnlyAccountIsAskedForAPasswordOnceAndSetsIt() {
        server.enqueue(MockResponse().setBody(
            JSONObject().put("access_token", "h.e30.u2").put("refresh_token", "rt").put("expires_in", 3600).put("user", user("u2")).toString(),
        ))
        runBlocking { auth.verifyEmailOtp("u2@mail.example", "123456").getOrThrow() }
        // Takes the sign-in's request off the server, so the next takeRequest returns the prompt's
        // own fetch.
        server.takeRequest()
        // The prompt's fetch gets the same user with no identities, which qualifies it to be
        // shown.
        server.enqueue(MockResponse().setBody(user("u2").toString()))
        compose.setContent { SetPasswordPrompt(SetPasswordViewModel(auth)) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(L10n.setPasswordExplain)).fetchSemanticsNodes().isNotEmpty() }
        // The prompt made its decision from a GET of the current user.
        assertEquals("/auth/v1/user", server.takeRequest().path)

        compose.onNodeWithTag("set-password").performTextInput("longpassword")
        compose.onNodeWithTag("set-password-confirm").performTextInput("longpassword")
        server.enqueue(MockResponse().setBody(user("u2").toString()))
        compose.onNode(hasText(L10n.setPasswordSubmit) and hasClickAction()).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(L10n.setPasswordExplain)).fetchSemanticsNodes().isEmpty() }
        val put = server.takeRequest()
        assertEquals("PUT", put.method)
        assertEquals("longpassword", JSONObject(put.body.readUtf8()).getString("password"))
        // Dismissed for this account: it isn't asked again.
        server.enqueue(MockResponse().setBody(user("u2").toString()))
        // The user queued for this check still has no email identity and no app password, so the
        // false answer rests on the dismissal recorded by the submit.
        assertFalse(runBlocking { auth.needsPasswordPrompt() })
    }
}
