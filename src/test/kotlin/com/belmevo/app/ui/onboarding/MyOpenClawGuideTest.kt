/*
 * Runs the pairing guide against a MockWebServer that answers sign-in, pairing-bind and
 * ensure-relay. The ensure-relay route always fails, so automatic connection must show its error
 * and leave the guide usable. setUp points ServerOverride at the mock, signs in, and builds the
 * cloud API, the socket manager and ConnectionGuideViewModel from real parts. The test then pairs
 * by a typed code and expects the connection mode to be stored and the relay mode activated on the
 * socket. Finally it signs out and expects the same view model to show the pairing page again.
 * tearDown disconnects, clears preferences and the override, and stops the server.
 */
package com.belmevo.app.ui.onboarding

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.MediaCacheRepository
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.local.QuanemexDatabase
import com.belmevo.app.data.remote.ConnectionPairingManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.QuanemexCloudGooglePlayPurchaseVerifier
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.ui.login.composeRules
import com.belmevo.app.ui.login.newComposeRule
import com.belmevo.app.util.L10n
import com.belmevo.app.util.NetworkMonitor
import com.belmevo.app.websocket.UnifiedWSManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A11: pair your own OpenClaw by a code from the computer, or connect the account's relay automatically; a new account starts afresh. */
@RunWith(RobolectricTestRunner::class)
class MyOpenClawGuideTest {
    /**
     * The compose rule is built once and wrapped by composeRules, and that wrapper is what JUnit
     * applies.
     */
    private val compose = newComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    private val server = MockWebServer()
    /**
     * Every code the bind route receives, in order, so the test can check how the typed code was
     * normalised.
     */
    private val bound = mutableListOf<String>()
    private lateinit var prefs: PreferencesManager
    private lateinit var ws: UnifiedWSManager
    private lateinit var model: ConnectionGuideViewModel
    private lateinit var auth: SupabaseAuth

    @Before
    fun setUp() {
        // The dispatcher routes on the exact path including the query, and any other request gets
        // a 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/auth/v1/token?grant_type=password" -> MockResponse().setBody(
                    JSONObject().put("access_token", "h.e30.t").put("refresh_token", "r").put("expires_in", 3600)
                        .put("user", JSONObject().put("id", "u1").put("email", "u1@mail.example")).toString(),
                )
                "/api/v1/pairing/bind" -> {
                    // Records the code from the request body before answering.
                    bound += JSONObject(request.body.readUtf8()).getString("code")
                    // A successful bind returns relay connection details.
                    MockResponse().setBody("""{"ok":true,"wsUrl":"wss://relay.example/ws","token":"tk","subdomain":"mine"}""")
                }
                "/api/v1/instances/me/ensure-relay" -> MockResponse().setResponseCode(500).setBody("""{"error":"relay_offline"}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        // The server must be started before its url() can be read for the override.
        server.start()
        // Set before sign-in and before any client is built, so the requests below go to the mock
        // dispatcher.
        System.setProperty(ServerOverride.PROPERTY, server.url("/").toString())
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = AccountSubscriptionStore()
        auth = SupabaseAuth(context, store)
        // Sign-in must succeed for the authenticated pairing calls; getOrThrow fails setUp
        // otherwise.
        runBlocking { auth.signInWithEmail("u1@mail.example", "pw").getOrThrow() }
        prefs = PreferencesManager(context, store)
        val keys = E2EKeyStore(context, store)
        // The end-to-end codec is given a lambda that returns false.
        val api = QuanemexCloudAPI(context, auth, prefs, keys, E2ECodec(keys) { false }, AgentWorkDeviceStore(context, store), MediaCacheRepository(context, store, auth))
        // The socket manager gets an in-memory Room database, so no chat data persists between
        // runs.
        ws = UnifiedWSManager(
            prefs,
            Room.inMemoryDatabaseBuilder(context, QuanemexDatabase::class.java).build().chatMessageDao(),
            SubscriptionRepository(auth, api, store, QuanemexCloudGooglePlayPurchaseVerifier(api), context),
            NetworkMonitor(context),
        )
        // The view model is kept in a field because the test reuses the same instance after
        // sign-out.
        model = ConnectionGuideViewModel(ConnectionPairingManager(api, prefs), ws)
        L10n.setLanguage("en")
    }

    @After
    fun tearDown() {
        // Disconnecting first stops the socket before its preferences are cleared.
        ws.disconnect()
        // The app's DataStore outlives the test in this JVM: leave no paired mode for the next class.
        runBlocking { prefs.clear() }
        // Clearing the property keeps later test classes from reaching a server that is being shut
        // down.
        System.clearProperty(ServerOverride.PROPERTY)
        server.shutdown()
    }

    @Test
    fun aPairingCodeBindsTheRelayAndSwitchesToIt() {
        var finished = false
        // onFinish only sets a flag, and onQuanemexAI does nothing.
        compose.setContent { MyOpenClawGuideScreen(onFinish = { finished = true }, onQuanemexAI = {}, viewModel = model) }
        // Auto-connect failing leaves the guide open with the error.
        compose.onNodeWithTag("ocg-auto-connect").performClick()
        // The 500 body's error code is expected to appear on screen, and waitUntil allows it up to
        // 10 seconds.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("relay_offline", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        compose.onNode(hasText(L10n.ocgEnterPairingCode) and hasClickAction()).performScrollTo().performClick()
        compose.onNodeWithTag("ocg-pair-code").performTextInput("12 34 56")
        // performScrollTo above is needed because the pairing entry may be off screen.
        compose.onNode(hasText(L10n.ocgPairDialogPair) and hasClickAction()).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(L10n.ocgPairedSuccess)).fetchSemanticsNodes().isNotEmpty() }
        // Exactly one bind, and the spaces typed in "12 34 56" were stripped to "123456".
        assertEquals(listOf("123456"), bound)
        // Pairing stores the connection mode in preferences, which tearDown clears.
        assertEquals("myopenclaw", runBlocking { prefs.connectionMode.first() })
        // The returned relay details turned the "relay" mode on in the socket manager.
        assertTrue("relay" in ws.activatedModes.value)
        compose.onNode(hasText(L10n.ocgContinueBtn) and hasClickAction()).performClick()
        // The continue button calls onFinish synchronously, so the flag is already set here.
        assertTrue(finished)

        // The view model outlives a sign-out; after it the guide is the pairing page again, not the success.
        runBlocking { auth.signOutThisDevice() }
        // The view model reacts to the sign-out on its own, so the test waits for the success text
        // to disappear.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(L10n.ocgPairedSuccess)).fetchSemanticsNodes().isEmpty() }
        // The automatic-connection button is back, which means the guide is on its pairing page.
        compose.onNodeWithTag("ocg-auto-connect").assertExists()
    }
}
