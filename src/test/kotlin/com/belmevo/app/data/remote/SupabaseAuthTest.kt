/*
 * Scripts an auth host with MockWebServer, reached through the ServerOverride property, and checks
 * how the auth client installs, refreshes, switches and drops sessions. Each test enqueues
 * responses before a call and takes requests after it, so the tests depend on the exact number and
 * order of requests the client makes. The session helper builds a token response whose access
 * token ends in a tag and whose refresh token is rt- plus that tag, so tests can tell sessions
 * apart by suffix. The account store and the stored-account list are checked alongside the client.
 */
package com.belmevo.app.data.remote

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in and account session against a scripted auth host (reached through [ServerOverride]). */
@RunWith(RobolectricTestRunner::class)
class SupabaseAuthTest {
    private val server = MockWebServer()
    private val accounts = AccountSubscriptionStore()
    /**
     * Built in setUp only after the property points at the started server.
     */
    private lateinit var auth: SupabaseAuth

    @Before
    fun setUp() {
        server.start()
        System.setProperty(ServerOverride.PROPERTY, server.url("/").toString())
        auth = SupabaseAuth(ApplicationProvider.getApplicationContext(), accounts)
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerOverride.PROPERTY)
        server.shutdown()
    }

    /**
     * Only the middle part carries real JSON: an unpadded base64url payload holding just the aal
     * claim.
     */
    private fun jwt(aal: String) = "h." +
        Base64.getUrlEncoder().withoutPadding().encodeToString("""{"aal":"$aal"}""".toByteArray()) + ".s"

    /**
     * With totp = true the user gets one verified TOTP factor f1; together with the default aal1
     * token, this makes sign-in stop for a second step.
     */
    private fun session(uid: String, token: String, expiresIn: Long = 3600, aal: String = "aal1", totp: Boolean = false) =
        MockResponse().setBody(
            JSONObject()
                .put("access_token", "${jwt(aal)}.$token").put("refresh_token", "rt-$token").put("expires_in", expiresIn)
                .put("user", JSONObject().put("id", uid).put("email", "$uid@mail.example").put("factors", JSONArray().apply {
                    if (totp) put(JSONObject().put("id", "f1").put("factor_type", "totp").put("status", "verified"))
                })).toString(),
        )

    /**
     * Takes the sign-in request off the queue, so later takeRequest calls see only the request
     * under test.
     */
    private fun signIn(uid: String, token: String, expiresIn: Long = 3600) = runBlocking {
        server.enqueue(session(uid, token, expiresIn))
        auth.signInWithEmail("$uid@mail.example", "pw").getOrThrow().also { server.takeRequest() }
    }

    @Test
    fun passwordSignInInstallsTheSessionForTheAccount() = runBlocking {
        server.enqueue(session("u1", "a"))
        val token = auth.signInWithEmail("u1@mail.example", "secret").getOrThrow()
        val request = server.takeRequest()
        // Password sign-in goes to the token endpoint with grant_type=password and carries an
        // X-Forwarded-Host header.
        assertEquals("/auth/v1/token?grant_type=password", request.path)
        assertEquals("auth.service.example", request.getHeader("X-Forwarded-Host"))
        assertEquals("secret", JSONObject(request.body.readUtf8()).getString("password"))
        assertEquals(token, auth.accessToken)
        assertEquals("u1", auth.currentUserId)
        assertEquals("u1", accounts.state.value.account.userId)
        assertEquals(listOf("u1"), auth.storedAccounts().map { it.uid })
    }

    @Test
    fun tokenIsRefreshedOnlyNearExpiryAndADeadRefreshSignsOut() = runBlocking {
        val fresh = signIn("u1", "a")
        // A one-hour token is handed out unchanged, and the request count stays at the single
        // sign-in.
        assertEquals(fresh, auth.getValidToken().getOrThrow())
        assertEquals(1, server.requestCount)

        // A 30-second lifetime counts as near expiry, so the next getValidToken refreshes using
        // rt-b.
        signIn("u1", "b", expiresIn = 30)
        server.enqueue(session("u1", "c"))
        val renewed = auth.getValidToken().getOrThrow()
        val refresh = server.takeRequest()
        assertEquals("/auth/v1/token?grant_type=refresh_token", refresh.path)
        assertEquals("rt-b", JSONObject(refresh.body.readUtf8()).getString("refresh_token"))
        assertTrue(renewed.endsWith(".c"))
        // The renewed token is kept, so asking again returns the same value.
        assertEquals(renewed, auth.getValidToken().getOrThrow())

        signIn("u1", "d", expiresIn = 30)
        // A 400 with refresh_token_not_found is a dead refresh: the call fails and the account is
        // signed out and removed from the store and the stored list.
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"error_code":"refresh_token_not_found"}"""))
        assertTrue(auth.getValidToken().isFailure)
        assertFalse(auth.isLoggedIn)
        assertNull(accounts.state.value.account.userId)
        assertTrue(auth.storedAccounts().isEmpty())
    }

    @Test
    fun aTokenIsHandedOutOnlyForTheCurrentAccount() = runBlocking {
        signIn("u1", "a")
        // Captures the account that token requests are bound to, before switching users.
        val first = auth.requestAccount
        signIn("u2", "b")
        // A request bound to u1 fails with CancellationException once u2 is current, rather than
        // receiving u2's token.
        assertTrue(auth.getValidTokenForAccount(first).exceptionOrNull() is CancellationException)
        assertTrue(auth.getValidTokenForAccount(auth.requestAccount).getOrThrow().endsWith(".b"))
        assertEquals(setOf("u1", "u2"), auth.storedAccounts().map { it.uid }.toSet())
    }

    @Test
    fun anAccountWithTotpWaitsForItsCode() = runBlocking {
        server.enqueue(session("u1", "a", totp = true))
        // With a verified TOTP factor, password sign-in fails with MfaSignInRequiredException. It
        // leaves a candidate in mfaSignIn while the user stays signed out.
        assertTrue(auth.signInWithEmail("u1@mail.example", "pw").exceptionOrNull() is MfaSignInRequiredException)
        server.takeRequest()
        val candidate = auth.mfaSignIn.value!!
        assertFalse(auth.isLoggedIn)

        // Completing MFA makes two requests in order: a challenge for factor f1 that returns id
        // c1, then a verify call that returns the aal2 session.
        server.enqueue(MockResponse().setBody("""{"id":"c1"}"""))
        server.enqueue(session("u1", "b", aal = "aal2", totp = true))
        auth.completeMfaSignIn("123456").getOrThrow()
        val challenge = server.takeRequest()
        val verify = server.takeRequest()
        assertEquals("/auth/v1/factors/f1/challenge", challenge.path)
        // The verify call is authorised with the candidate's aal1 access token.
        assertEquals("Bearer ${candidate.accessToken}", verify.getHeader("Authorization"))
        assertEquals("c1", JSONObject(verify.body.readUtf8()).getString("challenge_id"))
        assertTrue(auth.isLoggedIn)
        assertNull(auth.mfaSignIn.value)
    }

    @Test
    fun oauthCallbackCodeIsExchangedWithTheVerifierOfItsChallenge() = runBlocking {
        val site = Uri.parse(auth.beginOAuth("google").getOrThrow())
        val challenge = Uri.parse(site.getQueryParameter("oauth_url")).getQueryParameter("code_challenge")
        // beginOAuth marks an OAuth sign-in as pending until the callback is handled.
        assertTrue(auth.oauthPending.value)
        server.enqueue(session("u1", "a"))
        auth.signInWithOAuthCallback(Uri.parse("com.openclaw.belmevo.android://login-callback?code=abc")).getOrThrow()
        val body = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals("abc", body.getString("auth_code"))
        // The exchange sends the verifier whose challenge was placed in the website URL, which
        // shows the same verifier was kept.
        assertEquals(challenge, NativeOAuthPolicy.challenge(body.getString("code_verifier")))
        assertFalse(auth.oauthPending.value)
        assertEquals("u1", auth.currentUserId)
    }

    @Test
    fun signOutForgetsTheAccountAndKeepsTheNotice() = runBlocking {
        signIn("u1", "a")
        server.enqueue(MockResponse().setResponseCode(204))
        // Sign-out calls logout with scope=local and keeps the given notice in signOutNotice after
        // the session is gone.
        auth.signOutThisDevice("bye")
        assertEquals("/auth/v1/logout?scope=local", server.takeRequest().path)
        assertFalse(auth.isLoggedIn)
        assertNull(auth.currentUserIdFlow.value)
        assertEquals("bye", auth.signOutNotice.value)
        assertTrue(auth.storedAccounts().isEmpty())
    }
}
