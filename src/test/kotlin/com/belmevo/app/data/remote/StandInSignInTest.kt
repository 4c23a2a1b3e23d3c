/*
 * Runs email sign-up, code confirmation, sign-out and password sign-in against StandInServer. The
 * auth client reaches that server because its base URL is put in the ServerOverride property
 * before the client is built. The same user id has to survive the round trip, and the account
 * store has to follow the signed-in user.
 */
package com.belmevo.app.data.remote

import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.stubs.server.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A2/A3: an account is created with the mailed code, then signs in with its password, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StandInSignInTest {
    /**
     * The property is set while this field initialises, which comes before the auth client below
     * is constructed.
     */
    private val server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
    private val accounts = AccountSubscriptionStore()
    private val auth = SupabaseAuth(ApplicationProvider.getApplicationContext(), accounts)

    @After
    fun tearDown() {
        // Cleared before the server stops, so later tests do not inherit this address.
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    @Test
    fun signUpConfirmedByCodeThenPasswordSignIn() = runBlocking {
        val email = "ana@mail.example"
        // Sign-up alone does not sign in; it answers check_email and waits for the mailed code.
        assertEquals("check_email", auth.signUpWithEmail(email, "secret12").getOrThrow())
        assertFalse(auth.isLoggedIn)
        // The code is read back from the server, and verifying it is the step that signs the user
        // in.
        auth.verifyEmailOtp(email, server.emailCode(email)!!).getOrThrow()
        val uid = auth.currentUserId
        assertEquals(email, auth.fetchUser().getOrThrow().getString("email"))

        auth.signOutThisDevice()
        assertFalse(auth.isLoggedIn)
        // A wrong password fails with an AuthHttpException whose error code is
        // invalid_credentials.
        val wrong = auth.signInWithEmail(email, "not-it").exceptionOrNull()
        assertEquals("invalid_credentials", (wrong as AuthHttpException).errorCode)
        auth.signInWithEmail(email, "secret12").getOrThrow()
        assertTrue(auth.isLoggedIn)
        // After the second sign-in the subscription store is switched to the same user id that
        // sign-up produced.
        assertEquals(uid, accounts.state.value.account.userId)
    }
}
