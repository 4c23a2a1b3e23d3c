/*
 * Starts PushNotificationService as Robolectric sets it up, signs it in against a StandInServer,
 * and feeds it RemoteMessages built from string pairs. It then reads the shadow
 * NotificationManager to see what was shown. The first test covers dropping other accounts'
 * pushes, the deep-link route on the content intent, withdrawal by event id, and token
 * registration. The second turns protection on through E2EAccountCoordinator and checks that a
 * push sealed by the server's computer is shown decrypted. The server URL is published as a system
 * property when the test class is constructed, and cleared with the server's stop after each test.
 */
package com.belmevo.app.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.QuanemexApplication
import com.belmevo.app.data.crypto.E2EAccountCoordinator
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.MediaCacheRepository
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.stubs.server.StandInServer
import com.belmevo.stubs.server.bridge
import com.belmevo.stubs.server.computer
import com.belmevo.stubs.server.newId
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * PN1 with the push service started as Android starts it: a push for the signed-in account is
 * shown and opens its conversation, one for another account is dropped, a withdraw takes it back,
 * and an unconfigured Firebase registers no token.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = QuanemexApplication::class)
class PushJobTest {
    /**
     * Started at construction, so each test gets its own server. The property points the app's
     * clients at it and must be set before any client is built.
     */
    private val server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun tearDown() {
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    /**
     * Each pair becomes a string extra in the Bundle, which RemoteMessage exposes as the push's
     * data map. A repeated key overwrites the earlier value.
     */
    private fun push(vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })

    @Test
    fun aPushIsShownOpensItsConversationAndIsWithdrawn() {
        // Installed before setupService, which creates the service and runs its onCreate.
        TestAndroidKeyStore.install()
        val service = Robolectric.setupService(PushNotificationService::class.java)
        server.addAccount("ana@mail.example", "secret12")
        runBlocking { service.auth.signInWithEmail("ana@mail.example", "secret12").getOrThrow() }
        val user = service.auth.currentUserId!!
        // A 64-character id, the same length as the digests PushWithdrawPolicy accepts as
        // well-formed.
        val event = "e".repeat(64)
        // This push names another account id, so it must be dropped. single() below fails if it
        // had produced a notification as well.
        service.onMessageReceived(push("accountId" to "someone-else", "source" to "relay", "sessionId" to "main", "title" to "Other"))
        service.onMessageReceived(
            push("accountId" to user, "source" to "relay", "sessionId" to "main", "title" to "Agent", "body" to "Done", "eventId" to event),
        )
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        val shown = manager.allNotifications.single()
        assertEquals("Agent", shown.extras.getString(Notification.EXTRA_TITLE))
        val open = shadowOf(shown.contentIntent).savedIntent
        // The tap target must carry the same route that PushSessionPolicy builds for this relay
        // session and user, so opening the notification lands in that conversation.
        assertEquals(PushSessionPolicy.route(null, "relay", "main", user), open.getStringExtra(PushNotificationService.EXTRA_DEEP_LINK_ROUTE))

        // The withdraw names the event id that the shown push carried, for the same account, so
        // the shown notification is removed.
        service.onMessageReceived(push("type" to "notification_withdraw", "accountId" to user, "eventIds" to event))
        assertTrue(manager.activeNotifications.isEmpty())
        // Firebase has no settings in this build: registration is skipped, nothing is sent.
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // The notification permission is granted first, so Firebase lacking settings is the only
        // reason the server's token list stays empty.
        runBlocking { service.notificationPrompts.registerTokenIfNeeded() }
        assertTrue(server.cloud.of(server.auth.account("ana@mail.example")!!).pushTokens.isEmpty())
    }

    @Test
    fun withProtectionOnAPushPreviewSealedByTheComputerShowsDecrypted() {
        TestAndroidKeyStore.install()
        val service = Robolectric.setupService(PushNotificationService::class.java)
        server.addAccount("ana@mail.example", "secret12")
        runBlocking {
            service.auth.signInWithEmail("ana@mail.example", "secret12").getOrThrow()
            val keys = service.e2eKeyStore
            // Built from the service's own auth, preferences, keys and accounts, so the policy
            // update acts on the same account state the service reads.
            val api = QuanemexCloudAPI(context, service.auth, service.preferencesManager, keys, E2ECodec(keys) { true },
                AgentWorkDeviceStore(context, service.accounts), MediaCacheRepository(context, service.accounts, service.auth))
            E2EAccountCoordinator(service.auth, service.preferencesManager, keys, E2EPendingSendStore(context), api, service.accounts).updatePolicy(true)
        }
        val user = server.cloud.of(server.auth.account("ana@mail.example")!!)
        // A session on the server's codex bridge, with one turn sent to it. The reply echoes the
        // turn's text.
        val session = user.bridge("codex").session(newId(), "/tmp")
        user.bridge("codex").turn(session, newId(), "ship it")
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to ten seconds, until the session is idle with at least two
        // entries. check throws "no reply" once the deadline passes.
        while (session.status != "idle" || session.entries.size < 2) check(System.currentTimeMillis() < end) { "no reply" }.also { Thread.sleep(20) }
        // The push data the server's computer would send for this session. Its pairs are spread
        // into the message unchanged.
        val data = user.computer.push("codex", session)
        service.onMessageReceived(push(*data.toList().toTypedArray()))
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The shown text is the reply in the clear, which proves the service opened the sealed
        // preview and did not show it raw.
        assertEquals("You said: \"ship it\" (2 words).", shown.extras.getString(Notification.EXTRA_TEXT))
    }
}
