/*
 * Runs a MockWebServer as the app's cloud, points the app at it through a process-wide system
 * property, builds real auth, preference and API objects on top of it, and signs in before
 * returning. The dispatcher records each request, asks the caller's routes first, and only then
 * falls back to a built-in password sign-in reply or a 404. Callers must call start before
 * touching auth, prefs or api, and must call stop afterwards, which drains preference writes,
 * removes the override and shuts the server down.
 */
package com.belmevo.app.ui.settings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.MediaCacheRepository
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.drainPreferenceWrites
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * A signed-in account against a local cloud: [routes] answer "METHOD /path" (query included) and
 * every request is kept in [requests] as "METHOD /path body".
 */
class SettingsTestCloud(private val routes: (String, String) -> MockResponse?) {
    val server = MockWebServer()
    /**
     * Copy-on-write, because the dispatcher appends from the server's thread while the test reads
     * on its own thread.
     */
    val requests = CopyOnWriteArrayList<String>()
    val context: Context = ApplicationProvider.getApplicationContext()
    val store = AccountSubscriptionStore()
    /**
     * Assigned only in start; reading these lateinit fields earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var auth: SupabaseAuth
    lateinit var prefs: PreferencesManager
    lateinit var api: QuanemexCloudAPI

    fun start(): SettingsTestCloud {
        TestAndroidKeyStore.install()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The recorded body is a buffer that reading consumes, so it is read once here and
                // the same text is both logged and passed to routes.
                val body = request.body.readUtf8()
                val key = "${request.method} ${request.path}"
                requests += "$key $body"
                // A null from routes falls through to the defaults, so a test only answers the
                // paths it cares about; the password grant gets the session below, which lets the
                // sign-in in start succeed.
                return routes(key, body) ?: when (key) {
                    "POST /auth/v1/token?grant_type=password" -> json(session())
                    else -> MockResponse().setResponseCode(404).setBody("{}")
                }
            }
        }
        server.start()
        // Set before the clients below are created, and cleared in stop because a system property
        // outlives the test.
        System.setProperty(ServerOverride.PROPERTY, server.url("/").toString())
        // Fixed to English so that tests comparing localized text behave the same on every
        // machine.
        L10n.setLanguage("en")
        auth = SupabaseAuth(context, store)
        prefs = PreferencesManager(context, store)
        val keys = E2EKeyStore(context, store)
        api = QuanemexCloudAPI(context, auth, prefs, keys, E2ECodec(keys) { false }, AgentWorkDeviceStore(context, store), MediaCacheRepository(context, store, auth))
        // runBlocking waits for the sign-in, and getOrThrow makes start fail if the reply could
        // not be used as a session.
        runBlocking { auth.signInWithEmail("u1@mail.example", "pw").getOrThrow() }
        return this
    }

    fun stop() {
        // Pending preference writes are flushed while the context and the server are still up.
        drainPreferenceWrites(context)
        System.clearProperty(ServerOverride.PROPERTY)
        server.shutdown()
    }

    companion object {
        /**
         * Any value's toString becomes the body, sent with a JSON content type.
         */
        fun json(body: Any): MockResponse = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

        /**
         * The smallest sign-in reply that is accepted: access and refresh tokens, a one-hour
         * expiry given in seconds, and a user with id u1.
         */
        fun session(): JSONObject = JSONObject().put("access_token", "h.e30.t").put("refresh_token", "r").put("expires_in", 3600)
            .put("user", JSONObject().put("id", "u1").put("email", "u1@mail.example"))
    }
}
