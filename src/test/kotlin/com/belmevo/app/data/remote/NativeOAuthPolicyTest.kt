/*
 * Checks the native sign-in policy. It builds a website URL that embeds a provider OAuth URL
 * carrying the PKCE challenge of a new verifier. It accepts a callback on the app's own scheme
 * only while it is fresh and carries exactly one code. Each refusal is an
 * IllegalArgumentException, and a provider error comes through as the exception message.
 */
package com.belmevo.app.data.remote

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A5: Google/Apple sign-in hands back a one-time code through the app's callback scheme. */
@RunWith(RobolectricTestRunner::class)
class NativeOAuthPolicyTest {
    /**
     * Issue time in milliseconds; code() compares the current time it is given against this plus
     * lifetimeMs.
     */
    private val issued = 1_000_000L

    @Test
    fun websiteCarriesThePkceChallengeOfTheVerifier() {
        val verifier = NativeOAuthPolicy.newVerifier()
        val site = Uri.parse(NativeOAuthPolicy.websiteURL("google", verifier))
        // The provider URL travels inside the website URL as its oauth_url query parameter, so it
        // has to be parsed a second time.
        val oauth = Uri.parse(site.getQueryParameter("oauth_url"))
        assertEquals("auth.service.example", oauth.host)
        assertEquals(NativeOAuthPolicy.challenge(verifier), oauth.getQueryParameter("code_challenge"))
        // A provider outside the known set throws instead of producing a URL.
        assertThrows(IllegalArgumentException::class.java) { NativeOAuthPolicy.websiteURL("github", verifier) }
    }

    @Test
    fun callbackGivesItsCodeOnlyWhileFreshAndUnambiguous() {
        val ok = "com.openclaw.belmevo.android://login-callback?code=abc"
        assertTrue(NativeOAuthPolicy.isCallback(ok))
        // One second after issue is well inside the lifetime, so the code is returned.
        assertEquals("abc", NativeOAuthPolicy.code(ok, issued, issued + 1_000))
        // An https URL with the same host and query is not a callback; only the app's scheme
        // counts.
        assertFalse(NativeOAuthPolicy.isCallback("https://login-callback?code=abc"))
        // expired, repeated keys, tokens in place of a code, a provider error
        assertThrows(IllegalArgumentException::class.java) { NativeOAuthPolicy.code(ok, issued, issued + NativeOAuthPolicy.lifetimeMs) }
        // A second code parameter makes the callback ambiguous, and it is refused.
        assertThrows(IllegalArgumentException::class.java) { NativeOAuthPolicy.code("$ok&code=x", issued, issued) }
        assertThrows(IllegalArgumentException::class.java) {
            NativeOAuthPolicy.code("com.openclaw.belmevo.android://login-callback?access_token=t", issued, issued)
        }
        val denied = assertThrows(IllegalArgumentException::class.java) {
            NativeOAuthPolicy.code("com.openclaw.belmevo.android://login-callback?error=access_denied", issued, issued)
        }
        // The provider's error value becomes the exception message.
        assertEquals("access_denied", denied.message)
    }
}
