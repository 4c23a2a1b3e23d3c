package com.belmevo.app.ui.kimi

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.data.crypto.E2EAccountCoordinator
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.MediaCacheRepository
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.local.dataStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.dsh.DshPaper
import com.belmevo.app.ui.dsh.DshStore
import com.belmevo.app.ui.pi.PiPaper
import com.belmevo.app.ui.pi.PiStore
import com.belmevo.stubs.server.StandInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * K1, P1 and D1 against the stand-in computer: pick the computer, start a session in a folder,
 * send a message and watch the agent's reply arrive.
 */
@RunWith(RobolectricTestRunner::class)
class ManagedAgentJobsTest {
    private val server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val accounts = AccountSubscriptionStore()
    private lateinit var api: QuanemexCloudAPI
    private lateinit var devices: AgentWorkDeviceStore
    private lateinit var display: AgentDisplayMode

    @Before
    fun signIn() {
        TestAndroidKeyStore.install()
        val auth = SupabaseAuth(context, accounts)
        val prefs = PreferencesManager(context, accounts)
        val keys = E2EKeyStore(context, accounts)
        devices = AgentWorkDeviceStore(context, accounts)
        api = QuanemexCloudAPI(context, auth, prefs, keys, E2ECodec(keys) { false }, devices, MediaCacheRepository(context, accounts, auth))
        server.addAccount("ana@mail.example", "secret12")
        runBlocking { auth.signInWithEmail("ana@mail.example", "secret12").getOrThrow() }
        waitUntil("the account") { accounts.state.value.account.userId != null }
        // As the app does after sign-in: the account's E2E policy (off on the stand-in) is applied.
        runBlocking { E2EAccountCoordinator(auth, prefs, keys, E2EPendingSendStore(context), api, accounts).activate() }
        assertTrue(devices.selectComputer("computer-stand-in", accounts.state.value.account))
        display = AgentDisplayMode(prefs, api, accounts)
    }

    @After
    fun tearDown() {
        // The process-wide DataStore outlives the test: the agent mode it stored must not reach the next one.
        val cleared = CoroutineScope(Dispatchers.IO).async { context.dataStore.edit { it.clear() } }
        waitUntil("the preferences") { cleared.isCompleted }
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun kimiCodeStartsASessionAndStreamsTheReply() {
        val store = KimiStore(api, accounts, E2EPendingSendStore(context), devices, display, context)
        store.enter()
        waitUntil("Kimi online") { store.state.value.online && store.state.value.catalogLoaded }
        store.open(null, "/work/project")
        waitUntil("the session") { store.state.value.sessionId.isNotBlank() && !store.state.value.busy }
        store.edit("hello kimi", store.state.value.draftScope)
        store.send(store.state.value.draftScope)
        waitUntil("the reply") {
            KimiPaper.rows(store.state.value.events, store.state.value.localInputs, store.state.value.receipts).any { it.text.contains("You said") }
        }
        assertEquals("", store.state.value.draft)
        assertTrue(store.state.value.sessions.any { it.optString("sessionId") == store.state.value.sessionId })
    }

    @Test
    fun piOpensASessionOnTheComputerAndAnswers() {
        val store = PiStore(api, accounts, E2EPendingSendStore(context), devices, display, context)
        store.enter()
        waitUntil("Pi online") { store.state.value.online && store.state.value.watchReady }
        store.prepareNew("/work/project")
        store.edit("hello pi", store.state.value.draftScope)
        store.send()
        waitUntil("the reply") { PiPaper.rows(store.state.value.transcriptMessages, store.state.value.events).any { it.text.contains("You said") } }
        assertTrue(store.state.value.sessionId.isNotBlank())
    }

    @Test
    fun deepSeekHarnessSendsIntoAProjectAndShowsTheReply() {
        val store = DshStore(api, accounts, E2EPendingSendStore(context), devices, display, context)
        store.enter()
        waitUntil("the harness") { store.state.value.online && store.state.value.catalogLoaded }
        store.open(null, "/work/project")
        waitUntil("the session") { store.state.value.canAct && !store.state.value.busy }
        store.draft("hello harness", store.state.value.draftScope)
        store.send(store.state.value.draftScope)
        waitUntil("the reply") { DshPaper.rows(store.state.value.events).any { it.text.contains("You said") } }
    }
}
