/*
 * Plain JUnit checks, with no Robolectric runner or compose rule, of the pure rules under the
 * sign-in form: LoginFormPolicy's cooldown, validation and messages, LoginOtpFailure's
 * classification, LoginFormViewModel's attempt tokens and SetPasswordPolicy's prompt decision.
 * Each test feeds fixed inputs straight into these objects and compares the result, so none of
 * them touches a server or the UI.
 */
package com.belmevo.app.ui.login

import com.belmevo.app.data.remote.AuthHttpException
import com.belmevo.app.util.L10n
import java.io.IOException
import java.net.SocketTimeoutException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the sign-in form rests on: resend cooldown, error wording, attempts, the password prompt. */
class LoginRulesTest {
    @Test
    fun resendCooldownRoundsUpToWholeSeconds() {
        // Times are in milliseconds: 70_000 - 10_000 = 60_000 ms gives exactly 60, a single
        // remaining millisecond still counts as a whole second, and nothing left gives 0.
        assertEquals(60, LoginFormPolicy.resendSecondsLeft(availableAt = 70_000, now = 10_000))
        assertEquals(1, LoginFormPolicy.resendSecondsLeft(availableAt = 10_001, now = 10_000))
        assertEquals(0, LoginFormPolicy.resendSecondsLeft(availableAt = 10_000, now = 10_000))
    }

    @Test
    fun otpFailuresAreClassifiedInOrder() {
        // An IOException carries no status or error code, and it maps to NETWORK.
        assertEquals(LoginOtpFailure.NETWORK, LoginOtpFailure.from(IOException(), verifying = true))
        // A rate-limit code wins over a 5xx status.
        assertEquals(LoginOtpFailure.RATE_LIMITED, LoginOtpFailure.classify(503, "over_email_send_rate_limit", false, false))
        // An otp_expired 403 while verifying counts as a wrong code, and an email_address_invalid
        // 400 while sending counts as a bad address.
        assertEquals(LoginOtpFailure.INVALID_CODE, LoginOtpFailure.classify(403, "otp_expired", false, verifying = true))
        assertEquals(LoginOtpFailure.INVALID_EMAIL, LoginOtpFailure.classify(400, "email_address_invalid", false, verifying = false))
        // With neither a status nor an error code, the result falls back to SERVER.
        assertEquals(LoginOtpFailure.SERVER, LoginOtpFailure.classify(null, null, false, verifying = false))
    }

    @Test
    fun failureMessagesPutTimeoutsFirstAndShowTheServersWordsFor4xx() {
        // SocketTimeoutException is a subclass of IOException, yet it gets its own timed-out text.
        assertEquals(L10n.authTimedOut, LoginFormPolicy.requestFailureMessage(SocketTimeoutException(), verifying = false))
        // The 400's msg is passed through word for word. The 429 below gets the localized
        // rate-limit text instead of its "slow down" body.
        assertEquals("Invalid login credentials",
            LoginFormPolicy.passwordFailureMessage(AuthHttpException(400, "invalid_credentials", "Invalid login credentials")))
        assertEquals(L10n.loginRateLimited, LoginFormPolicy.passwordFailureMessage(AuthHttpException(429, null, "slow down")))
    }

    @Test
    fun signUpNeedsAValidEmailAndTwoMatchingPasswordsOfEightCharacters() {
        // Spaces around the email are tolerated. Seven characters, a one-digit mismatch, or an
        // address without @ each block sign-up.
        assertTrue(LoginFormPolicy.canSignUp(" a@b.co ", "12345678", "12345678"))
        assertFalse(LoginFormPolicy.canSignUp("a@b.co", "1234567", "1234567"))
        assertFalse(LoginFormPolicy.canSignUp("a@b.co", "12345678", "12345679"))
        assertFalse(LoginFormPolicy.canSignUp("ab.co", "12345678", "12345678"))
    }

    @Test
    fun aResultOfAnOlderAttemptIsDroppedAndResetInvalidatesTheOneInFlight() {
        // begin hands out a token only while no attempt is in flight, so the second begin returns
        // null. reset voids the first token, so its late finish is refused. A fresh attempt then
        // finishes and clears isLoading.
        val form = LoginFormViewModel()
        val first = form.begin()!!
        assertNull(form.begin())
        form.reset()
        assertFalse(form.finish(first))
        val second = form.begin()!!
        assertTrue(form.finish(second))
        assertFalse(form.isLoading)
    }

    @Test
    fun thePasswordPromptIsForAccountsWithoutAnEmailPassword() {
        // Builds a user with one identity per given provider and with
        // user_metadata.has_app_password set as asked.
        fun user(vararg providers: String, hasPassword: Boolean = false) = JSONObject()
            .put("identities", JSONArray(providers.map { JSONObject().put("provider", it) }))
            .put("user_metadata", JSONObject().put("has_app_password", hasPassword))
        // A Google-only user is prompted, and so is a bare empty object. An email identity, a
        // password already set, or an earlier dismissal each stop the prompt.
        assertTrue(SetPasswordPolicy.needsPrompt(user("google"), dismissed = false))
        assertTrue(SetPasswordPolicy.needsPrompt(JSONObject(), dismissed = false))
        assertFalse(SetPasswordPolicy.needsPrompt(user("email"), dismissed = false))
        assertFalse(SetPasswordPolicy.needsPrompt(user("google", hasPassword = true), dismissed = false))
        assertFalse(SetPasswordPolicy.needsPrompt(user("google"), dismissed = true))
        // Two matching eight-character passwords still can't be submitted while a request is
        // loading.
        assertFalse(SetPasswordPolicy.canSubmit("12345678", "12345678", loading = true))
    }
}
