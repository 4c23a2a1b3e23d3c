/*
 * Runs UnifiedWSManager against a MockWebServer that upgrades /ws to a WebSocket and answers any
 * other path with 404. The server side queues each opened socket in sockets and each text frame,
 * parsed as JSON, in frames. Tests take from these queues and use waitUntil to turn the main
 * looper until the manager's state flows change. setUp points ServerOverride at the server,
 * activates user-1 and builds the manager on an in-memory database. tearDown disconnects, drains
 * pending preference writes and clears the override.
 */
package com.belmevo.app.websocket

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.local.MediaCacheRepository
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.local.QuanemexDatabase
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.QuanemexCloudGooglePlayPurchaseVerifier
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.util.NetworkMonitor
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
import org.robolectric.Shadows.shadowOf

/** The socket job against a local gateway: auth, send and ack, redial with backoff, and kicks. */
@RunWith(RobolectricTestRunner::class)
class UnifiedWSManagerTest {
    private val server = MockWebServer()
    private val sockets = LinkedBlockingQueue<WebSocket>()
    private val frames = LinkedBlockingQueue<JSONObject>()
    private lateinit var dao: ChatMessageDao
    private lateinit var manager: UnifiedWSManager

    @Before
    fun setUp() {
        TestAndroidKeyStore.install()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/ws") {
                    MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) { sockets.add(webSocket) }
                        override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
                        // Answering the client's close with 1000 completes the close handshake
                        // from the server side.
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                    })
                } else {
                    MockResponse().setResponseCode(404)
                }
        }
        server.start()
        // The property is set before any client is built and cleared in tearDown, so it points at
        // this test's server only.
        System.setProperty(ServerOverride.PROPERTY, server.url("/").toString())
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = AccountSubscriptionStore()
        val auth = SupabaseAuth(context, store)
        val prefs = PreferencesManager(context, store)
        val keys = E2EKeyStore(context, store)
        val api = QuanemexCloudAPI(context, auth, prefs, keys, E2ECodec(keys) { false }, AgentWorkDeviceStore(context, store), MediaCacheRepository(context, store, auth))
        store.activate("user-1")
        runBlocking { prefs.setConnectionMode("cloud") } // the preference store outlives each test
        // The app's start posts its own singletons (RingManager builds the app's manager, which takes
        // over httpKickHook); let that run first so the hook is this test's manager's.
        shadowOf(Looper.getMainLooper()).idle()
        dao = Room.inMemoryDatabaseBuilder(context, QuanemexDatabase::class.java).build().chatMessageDao()
        manager = UnifiedWSManager(
            prefs,
            dao,
            SubscriptionRepository(auth, api, store, QuanemexCloudGooglePlayPurchaseVerifier(api), context),
            NetworkMonitor(context),
        )
    }

    @After
    fun tearDown() {
        manager.disconnect()
        drainPreferenceWrites(ApplicationProvider.getApplicationContext())
        System.clearProperty(ServerOverride.PROPERTY)
        server.shutdown()
    }

    /**
     * Idles the main looper before each check so that posted callbacks have run, then polls every
     * 10 ms. After 10 s it fails, naming what it waited for.
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /**
     * Frames of other types are polled and dropped on the way, so a later frame call only sees
     * frames that come after the one returned.
     */
    private fun frame(type: String): JSONObject {
        var found: JSONObject? = null
        waitUntil("$type frame") {
            var next = frames.poll()
            while (next != null && next.optString("type") != type) next = frames.poll()
            found = next
            found != null
        }
        return found!!
    }

    /** Dials, answers the auth frame with auth_ok and returns the server side of the socket. */
    private fun authenticate(token: String): WebSocket {
        val auth = frame("auth")
        assertEquals(token, auth.getString("token"))
        assertEquals("cloud", auth.getString("connectionMode"))
        assertEquals("android", auth.getString("platform"))
        assertTrue(auth.getString("deviceId").isNotEmpty())
        // take blocks until onOpen has queued the socket; the auth frame arrived on it, so the
        // socket is already there.
        val socket = sockets.take()
        // The test expects CONNECTED only after auth_ok; the first test then reads cloud back from
        // confirmedConnectionMode.
        socket.send(JSONObject().put("type", "auth_ok").put("connectionMode", "cloud").toString())
        waitUntil("connected") { manager.connectionState.value == ConnectionState.CONNECTED }
        return socket
    }

    /**
     * Returns null when the row has no status as well as when no row with that id exists under
     * mode cloud.
     */
    private fun sendStatus(id: String) = runBlocking { dao.getMessageById("cloud", id)?.sendStatus }

    @Test
    fun sendIsAckedAndAnUnackedOneGoesBackToSendingWhenTheSocketDropsThenRedials() {
        runBlocking {
            for (id in listOf("m1", "m2")) dao.insert(ChatMessage(messageId = id, role = "user", content = id, connectionMode = "cloud"))
        }
        manager.connect("token-1")
        val socket = authenticate("token-1")
        assertEquals("cloud", manager.confirmedConnectionMode.value)

        assertTrue(manager.sendText("m1", "main", "m1"))
        assertTrue(manager.sendText("m2", "main", "m2"))
        assertEquals("m1", frame("message").getString("msgId"))
        assertEquals("m2", frame("message").getString("msgId"))
        assertTrue(manager.isAIBusy("main"))
        // The ack names the client's id as localId, so only m1 stops being tracked while m2 waits.
        socket.send(JSONObject().put("type", "ack").put("localId", "m1").put("serverId", "s1").toString())
        waitUntil("ack of m1") { !manager.isTrackingSend("m1") }
        assertTrue(manager.isTrackingSend("m2"))

        // 1011 is the WebSocket server-error code, not a kick, so a redial is scheduled as attempt
        // 1 in RECONNECTING.
        socket.close(1011, "gateway restart")
        waitUntil("redial scheduled") { manager.connectionState.value == ConnectionState.RECONNECTING }
        assertEquals(1, manager.reconnectAttempt.value)
        // m2 was still tracked when the socket dropped, so its row goes back to sending. m1 was
        // acked and keeps a null status.
        waitUntil("m2 handed back") { sendStatus("m2") == "sending" }
        assertNull(sendStatus("m1"))

        // One second of looper time lets the first redial run here; a successful auth then resets
        // reconnectAttempt to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        authenticate("token-1")
        assertEquals(0, manager.reconnectAttempt.value)
    }

    @Test
    fun disconnectedSocketStaysDownWhenTheNetworkComesBack() {
        manager.connect("token-1")
        authenticate("token-1")
        manager.disconnect()
        val connectivity = ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork!!
        // After an explicit disconnect, a network-available callback and 5 s of looper time must
        // open no socket.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The real sleep gives a dial started on another thread time to reach the server before
        // sockets is checked.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sockets.isEmpty())
        assertEquals(ConnectionState.DISCONNECTED, manager.connectionState.value)
    }

    @Test
    fun endedSessionStopsRedialsUntilSignedOutAndInAgain() {
        manager.connect("token-1")
        // The manager reads close code 4011 as session_expired, as kickedReason then shows.
        authenticate("token-1").close(4011, "session expired")
        waitUntil("expiry") { manager.kickedReason.value == "session_expired" }
        // After expiry, neither reconnectNow nor a connect with the same token may dial. 60 s of
        // looper time covers any backoff, and the sleep lets a stray dial arrive.
        manager.reconnectNow()
        manager.connect("token-1")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sockets.isEmpty())
        assertEquals(ConnectionState.DISCONNECTED, manager.connectionState.value)

        // resetForSignOut clears kickedReason, and only after it does connect with a new token
        // dial again.
        manager.resetForSignOut()
        assertNull(manager.kickedReason.value)
        manager.connect("token-2")
        authenticate("token-2")

        // A kick through the shared static hook reaches this manager: it goes DISCONNECTED, and a
        // later sendText returns false.
        UnifiedWSManager.httpKickHook?.invoke("kicked")
        waitUntil("kick") { manager.kickedReason.value == "kicked" }
        assertEquals(ConnectionState.DISCONNECTED, manager.connectionState.value)
        assertFalse(manager.sendText("late", "main", "m3"))
    }
}
