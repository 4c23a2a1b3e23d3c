package com.belmevo.app.ui.computer

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.ComputerPaperCache
import com.belmevo.app.data.local.MediaCacheRepository
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.local.dataStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.stubs.server.StandInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** CO1: chat with the Computer agent on the chosen computer, then find the conversation again. */
@RunWith(RobolectricTestRunner::class)
class ComputerJobsTest {
    private val server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun tearDown() {
        // The process-wide DataStore outlives the test: writes started on the main thread finish
        // before its looper goes away (else every later write hangs), then the stored mode goes.
        val cleared = CoroutineScope(Dispatchers.IO).async { context.dataStore.edit { it.clear() } }
        waitUntil("the preferences") { cleared.isCompleted }
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun chatWithTheComputerAgentAndReloadTheConversation() {
        TestAndroidKeyStore.install()
        val store = AccountSubscriptionStore()
        val auth = SupabaseAuth(context, store)
        val prefs = PreferencesManager(context, store)
        val keys = E2EKeyStore(context, store)
        val api = QuanemexCloudAPI(context, auth, prefs, keys, E2ECodec(keys) { false }, AgentWorkDeviceStore(context, store), MediaCacheRepository(context, store, auth))
        server.addAccount("ana@mail.example", "secret12")
        runBlocking { auth.signInWithEmail("ana@mail.example", "secret12").getOrThrow() }
        val model = ComputerViewModel(api, prefs, AgentDisplayMode(prefs, api, store), auth, ComputerPaperCache(context))

        model.selectComputer("computer-stand-in")
        // The screen's paper observation probes the chosen computer; here the probe is asked for.
        model.probe()
        waitUntil("the computer") { model.sourceDeviceId.value == "computer-stand-in" && model.online.value }
        assertTrue(model.send("hello there"))
        waitUntil("the conversation") { model.sessionId.value.isNotBlank() && !model.sending.value }
        model.loadSession(model.sessionId.value)
        waitUntil("the reply") { model.messages.value.any { it.role == "assistant" } }
        assertEquals("You said: \"hello there\" (2 words).", model.messages.value.last { it.role == "assistant" }.text)

        val id = model.sessionId.value
        model.newSession()
        model.reloadSessions()
        waitUntil("the session list") { model.sessions.value.any { it.id == id } }
    }
}
