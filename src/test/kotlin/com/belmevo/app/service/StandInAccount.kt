package com.belmevo.app.service

import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.TestAndroidKeyStore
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
import com.belmevo.app.util.NetworkMonitor
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.UnifiedWSManager
import com.belmevo.app.websocket.drainPreferenceWrites
import com.belmevo.stubs.server.StandInServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * A signed-in account on the stand-in server with the app's own cloud API and websocket. [paid]
 * puts the account on a paid plan in the stand-in (tests only), which the hosted agent needs.
 */
class StandInAccount(paid: Boolean = false) {
    val server: StandInServer = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
    val context: Context = ApplicationProvider.getApplicationContext()
    val store = AccountSubscriptionStore()
    val auth: SupabaseAuth
    val prefs: PreferencesManager
    val api: QuanemexCloudAPI
    val devices: AgentWorkDeviceStore
    val keys: E2EKeyStore
    private val token: String
    private var ws: UnifiedWSManager? = null

    init {
        TestAndroidKeyStore.install()
        // The app's preferences store is one per process and outlives a test: start from empty.
        drainPreferenceWrites(context, clear = true)
        auth = SupabaseAuth(context, store)
        prefs = PreferencesManager(context, store)
        keys = E2EKeyStore(context, store)
        devices = AgentWorkDeviceStore(context, store)
        api = QuanemexCloudAPI(context, auth, prefs, keys, E2ECodec(keys) { false }, devices, MediaCacheRepository(context, store, auth))
        server.addAccount(EMAIL, PASSWORD)
        if (paid) server.auth.account(EMAIL)!!.apply { plan = "plus_monthly"; planStatus = "active" }
        token = runBlocking { auth.signInWithEmail(EMAIL, PASSWORD).getOrThrow() }
        waitUntil("the account") { store.state.value.account.userId != null }
    }

    /** The app's websocket, connected in the hosted ("cloud") mode or, with [relay], in My OpenClaw. */
    fun connect(relay: Boolean): UnifiedWSManager {
        // The preference store outlives each test: a mode left by an earlier one is set back.
        runBlocking { if (relay) ConnectionPairingManager(api, prefs).autoConnect(hermes = false) else prefs.setConnectionMode("cloud") }
        val dao = Room.inMemoryDatabaseBuilder(context, QuanemexDatabase::class.java).allowMainThreadQueries().build().chatMessageDao()
        val manager = UnifiedWSManager(prefs, dao, SubscriptionRepository(auth, api, store, QuanemexCloudGooglePlayPurchaseVerifier(api), context), NetworkMonitor(context))
        ws = manager
        manager.setAuth(auth)
        manager.connect(token)
        waitUntil("the websocket") { manager.connectionState.value == ConnectionState.CONNECTED && manager.confirmedConnectionMode.value.isNotEmpty() }
        return manager
    }

    fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    fun close() {
        ws?.disconnect()
        drainPreferenceWrites(context)
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    companion object {
        const val EMAIL = "ana@mail.example"
        const val PASSWORD = "secret12"
    }
}
