/*
 * Tests MfaSignInChallenge against a sign-in that SupabaseAuth parks when the session comes back
 * at aal1 for a user with a verified TOTP factor. parkedSignIn produces that state. The
 * challenge's callbacks are wired to auth's complete, recovery-adoption and cancel methods, and
 * api() builds QuanemexCloudAPI on the same context, store and auth. The MockWebServer serves the
 * queued responses in order, so each test queues them in the order the challenge makes its
 * requests.
 */
package com.belmevo.app.ui.login

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.MediaCacheRepository
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.MfaSignInRequiredException
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.ui.settings.TwoFactorCopy
import com.belmevo.app.ui.settings.TwoFactorError
import com.belmevo.app.util.L10n
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A6: the TOTP challenge of a sign-in, and recovery with a backup code. */
@RunWith(RobolectricTestRunner::class)
class MfaSignInChallengeTest {
    private val compose = newComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    private val server = MockWebServer()
    private val store = AccountSubscriptionStore()
    private lateinit var context: Context
    private lateinit var auth: SupabaseAuth

    @Before
    fun setUp() {
        server.start()
        System.setProperty(ServerOverride.PROPERTY, server.url("/").toString())
        context = ApplicationProvider.getApplicationContext()
        auth = SupabaseAuth(context, store)
        L10n.setLanguage("en")
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerOverride.PROPERTY)
        server.shutdown()
    }

    /**
     * The access token has three dot-separated parts, like a JWT; the middle part is the unpadded
     * URL-safe Base64 of a JSON payload holding only aal. With a TOTP user, aal1 leaves the
     * sign-in parked, and aal2 completes it.
     */
    private fun session(uid: String, aal: String, totp: Boolean, providers: List<String> = listOf("email")) = MockResponse().setBody(
        JSONObject()
            .put("access_token", "h." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"aal":"$aal"}""".toByteArray()) + ".$uid")
            .put("refresh_token", "rt").put("expires_in", 3600)
            .put("user", user(uid, totp, providers)).toString(),
    )

    private fun user(uid: String, totp: Boolean, providers: List<String>) = JSONObject().put("id", uid).put("email", "$uid@mail.example")
        .put("identities", JSONArray(providers.map { JSONObject().put("provider", it) }))
        .put("factors", JSONArray().apply {
            // With totp set, the user gets one verified TOTP factor with id f1; otherwise factors
            // is an empty array.
            if (totp) put(JSONObject().put("id", "f1").put("factor_type", "totp").put("status", "verified"))
        })

    /**
     * An aal1 session for a TOTP user makes signInWithEmail fail with MfaSignInRequiredException
     * and leaves the candidate in auth.mfaSignIn. Its request is taken off the server so that
     * later takeRequest calls see only the challenge's own traffic.
     */
    private fun parkedSignIn() = runBlocking {
        server.enqueue(session("u1", "aal1", totp = true))
        assertTrue(auth.signInWithEmail("u1@mail.example", "pw").exceptionOrNull() is MfaSignInRequiredException)
        server.takeRequest()
        auth.mfaSignIn.value!!
    }

    private fun api() = PreferencesManager(context, store).let { prefs ->
        val keys = E2EKeyStore(context, store)
        // Called after parkedSignIn in both tests, so the auth it wraps already holds the parked
        // candidate.
        QuanemexCloudAPI(context, auth, prefs, keys, E2ECodec(keys) { false }, AgentWorkDeviceStore(context, store), MediaCacheRepository(context, store, auth))
    }

    @Test
    fun aWrongCodeIsClearedWithItsErrorAndTheRightOneSignsIn() {
        val candidate = parkedSignIn()
        val api = api()
        compose.setContent {
            MfaSignInChallenge(candidate, api, onSubmitCode = auth::completeMfaSignIn, onRecovered = {}, onCancel = auth::cancelMfaSignIn)
        }
        // Each code attempt uses two responses: a challenge reply, then the verify reply. Here the
        // verify reply is a 422 mfa_verification_failed.
        server.enqueue(MockResponse().setBody("""{"id":"c1"}"""))
        server.enqueue(MockResponse().setResponseCode(422).setBody("""{"error_code":"mfa_verification_failed"}"""))
        // There is no submit click: typing the six digits is enough to start the challenge and the
        // verify.
        compose.onNodeWithTag("mfa-code").performTextInput("111111")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(TwoFactorCopy.message(TwoFactorError.InvalidCode))).fetchSemanticsNodes().isNotEmpty() }
        // After the rejected code the sign-in stays parked, and no session is installed.
        assertFalse(auth.isLoggedIn)

        // The retry gets a new challenge, c2, and an aal2 session that completes the sign-in.
        server.enqueue(MockResponse().setBody("""{"id":"c2"}"""))
        server.enqueue(session("u1", "aal2", totp = true))
        // Had the wrong code not been cleared, this input would make the field read 111111123456
        // instead of 123456.
        compose.onNodeWithTag("mfa-code").performTextInput("123456")
        compose.waitUntil(10_000) { compose.waitForIdle(); auth.isLoggedIn }
        // Completing the sign-in also clears the parked candidate.
        assertEquals(null, auth.mfaSignIn.value)
    }

    @Test
    fun aBackupCodeRecoversTheParkedSignIn() {
        val candidate = parkedSignIn()
        val api = api()
        compose.setContent {
            MfaSignInChallenge(candidate, api, onSubmitCode = auth::completeMfaSignIn,
                onRecovered = { auth.adoptMfaSignInAfterRecovery(it) }, onCancel = auth::cancelMfaSignIn)
        }
        // Switches the challenge from TOTP entry to backup-code entry.
        compose.onNodeWithText(L10n.TwoFactor.useRecoveryCode).performClick()
        compose.onNodeWithTag("mfa-recovery-code").performTextInput("ABCDE-12345")
        // Only the recover reply is queued, with no session after it, so the login has to come
        // through onRecovered handing its value to adoptMfaSignInAfterRecovery.
        server.enqueue(MockResponse().setBody("""{"computersTurnedOff":1}"""))
        compose.onNode(hasText(L10n.TwoFactor.recoverySignIn) and hasClickAction()).performClick()
        compose.waitUntil(10_000) { compose.waitForIdle(); auth.isLoggedIn }
        val recover = server.takeRequest()
        assertEquals("/api/v1/account/mfa/recover", recover.path)
        // The recovery request authenticates with the parked candidate's access token, because no
        // full session exists yet.
        assertEquals("Bearer ${candidate.accessToken}", recover.getHeader("Authorization"))
        assertEquals("ABCDE-12345", JSONObject(recover.body.readUtf8()).getString("code"))
    }
}
