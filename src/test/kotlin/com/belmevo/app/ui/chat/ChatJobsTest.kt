/*
 * Drives the main chat's view model end to end against the test server: relay sends with quotes
 * and attachments, the offline outbox, hosted read-only mode and checkout, sessions, agents and
 * the Mac agent rail. Each test gets a ChatViewModel wired by hand from the app's real stores over
 * an in-memory Room database, signed in before the view model exists. The test thread never blocks
 * the main looper: waitUntil idles Robolectric's main looper between polls, and await runs
 * suspending calls on another dispatcher while that loop spins. tearDown clears the view model
 * store and flushes preferences before the server stops.
 */
package com.belmevo.app.ui.chat

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.accessory.AccessoryIntentRouter
import com.belmevo.app.audio.OfflineFileStt
import com.belmevo.app.audio.SttUploader
import com.belmevo.app.ble.BleManager
import com.belmevo.app.ble.DeviceFeedback
import com.belmevo.app.connection.ConnectionGate
import com.belmevo.app.data.crypto.E2EAccountCoordinator
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.local.AccountIsolationPurge
import com.belmevo.app.data.local.AccountVoiceVault
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.DictionaryStore
import com.belmevo.app.data.local.MediaCacheRepository
import com.belmevo.app.data.local.MediaQuotaStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.local.QuanemexDatabase
import com.belmevo.app.data.remote.ConnectionPairingManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.QuanemexCloudGooglePlayPurchaseVerifier
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.service.FirebaseConfiguration
import com.belmevo.app.service.NotificationPromptManager
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.components.EngineModelStore
import com.belmevo.app.ui.connectedapps.ConnectedAppsStore
import com.belmevo.app.ui.cursor.CursorReliableDelivery
import com.belmevo.app.ui.cursor.CursorSessionStore
import com.belmevo.app.ui.dsh.DshStore
import com.belmevo.app.ui.nextingtasks.QuanemexTaskStore
import com.belmevo.app.ui.remote.RemoteControlApi
import com.belmevo.app.ui.remote.RemoteHostCoverRepository
import com.belmevo.app.ui.remote.RemoteRoomLink
import com.belmevo.app.ui.settings.SettingsLastKnownCache
import com.belmevo.app.ui.share.ShareHandoffStore
import com.belmevo.app.util.NetworkMonitor
import com.belmevo.app.voice.PhoneMicrophoneOwner
import com.belmevo.app.voice.VoiceCaptureManager
import com.belmevo.app.websocket.UnifiedWSManager
import com.belmevo.stubs.server.Computers
import com.belmevo.stubs.server.StandInServer
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The main chat's jobs against the stand-in server, through a ChatViewModel built from the app's
 * own classes as the Hilt graph (AppModule and the @Inject constructors) builds it, signed in.
 */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    /**
     * Started and its URL set as a system property at construction, before openSignedIn builds any
     * client; tearDown clears the property and stops the server.
     */
    private val server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A store of its own, so tearDown can clear the chat view model as a screen's store would.
     */
    private val viewModels = ViewModelStore()
    private lateinit var chat: ChatViewModel

    @Before
    fun openSignedIn() {
        // Installed before any key store below is constructed.
        TestAndroidKeyStore.install()
        server.addAccount(EMAIL, "secret12")
        val accounts = AccountSubscriptionStore()
        val auth = SupabaseAuth(context, accounts)
        val prefs = PreferencesManager(context, accounts)
        val keys = E2EKeyStore(context, accounts)
        val codec = E2ECodec(keys) { false }
        val workDevices = AgentWorkDeviceStore(context, accounts)
        val mediaCache = MediaCacheRepository(context, accounts, auth)
        val api = QuanemexCloudAPI(context, auth, prefs, keys, codec, workDevices, mediaCache)
        // allowMainThreadQueries lets DAO calls made while the main looper runs pass Room's
        // main-thread check.
        val db = Room.inMemoryDatabaseBuilder(context, QuanemexDatabase::class.java).allowMainThreadQueries().build()
        val network = NetworkMonitor(context)
        val subscriptions = SubscriptionRepository(auth, api, accounts, QuanemexCloudGooglePlayPurchaseVerifier(api), context)
        val ws = UnifiedWSManager(prefs, db.chatMessageDao(), subscriptions, network)
        val display = AgentDisplayMode(prefs, api, accounts)
        val pending = E2EPendingSendStore(context)
        val cursorSessions = CursorSessionStore(context)
        val cursorDelivery = CursorReliableDelivery(api, cursorSessions, prefs, keys, db.voiceRecordingDao(), accounts, network)
        val vault = AccountVoiceVault(context)
        val stt = SttUploader(auth, OfflineFileStt(context))
        // The same display, pending store, work device store, socket manager and delivery
        // instances go into voice, DSH and routing, so they share one state.
        val voice = VoiceCaptureManager(
            context, accounts, stt, db.voiceRecordingDao(), vault, api, codec, keys, display,
            DshStore(api, accounts, pending, workDevices, display, context), ws, cursorDelivery,
            AccessoryIntentRouter(display, prefs, accounts, ws), PhoneMicrophoneOwner(),
        )
        val e2e = E2EAccountCoordinator(auth, prefs, keys, pending, api, accounts)
        val connectedApps = ConnectedAppsStore(api, auth, accounts, context)
        val purge = AccountIsolationPurge(
            context, prefs, db.chatMessageDao(), db.voiceRecordingDao(), vault, cursorSessions, e2e,
            BleManager(context, api, ws, stt, voice, auth, DeviceFeedback(context)), display, DictionaryStore(context), api,
            mediaCache, MediaQuotaStore(context, accounts), accounts,
            NotificationPromptManager(context, prefs, api, auth, accounts, FirebaseConfiguration(context)),
            RemoteHostCoverRepository(context, accounts), RemoteRoomLink(RemoteControlApi(auth, prefs, accounts), accounts),
            cursorDelivery, voice, EngineModelStore(context, api), connectedApps, ShareHandoffStore(accounts),
            SettingsLastKnownCache(context),
        )
        // Signed in before the factory runs, so the ChatViewModel is constructed with the account
        // already in place.
        runBlocking { auth.signInWithEmail(EMAIL, "secret12").getOrThrow() }
        val factory = viewModelFactory {
            initializer {
                ChatViewModel(
                    display, context, auth, ws, db.chatMessageDao(), prefs, voice, api, ConnectionGate(api, ws, display, subscriptions),
                    subscriptions, e2e, cursorSessions, purge, network, QuanemexTaskStore(api, auth), connectedApps,
                )
            }
        }
        // Created through the provider so viewModels owns it and its clear() in tearDown reaches
        // it.
        chat = ViewModelProvider(viewModels, factory)[ChatViewModel::class.java]
    }

    @After
    fun tearDown() {
        // Cleared as the screen's store clears it: its process-wide lifecycle observer goes and its socket closes.
        viewModels.clear()
        // The preferences store is one per process and writes in turn, each on its caller's thread: one more
        // write, awaited with the main looper running, lets those still owed to the main thread finish first.
        await("the preferences") { chat.preferencesManager.run { setConnectionMode(connectionMode.first()) } }
        System.clearProperty(ServerOverride.PROPERTY)
        // Stopped last, after the view model's socket has closed and the preferences have drained.
        server.stop()
    }

    /**
     * Polls done, failing after 20 s with the name of what was awaited.
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // Runs every task queued on the main looper; without it, main-thread coroutines and
            // state updates never run and done could not turn true.
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // The short sleep lets IO threads and the server move on between polls.
            Thread.sleep(10)
        }
    }

    /** The mode picker's switch; the socket already up from the start counts only once it has redialled. */
    private fun switchMode(mode: String) {
        // On Main, as the picker calls it; sendReady then waits for the redialled socket.
        await("the switch to $mode", Dispatchers.Main) { selectConnectionMode(mode, chat) }
        waitUntil("the $mode connection") { chat.sendReady(mode) }
    }

    /** My OpenClaw: the account gets its relay as the connection guide makes it, then the chat switches to it. */
    private fun openRelay() {
        // autoConnect runs on IO while waitUntil keeps the main looper turning.
        await("the relay") { ConnectionPairingManager(chat.cloudApi, chat.preferencesManager).autoConnect(hermes = false) }
        switchMode("myopenclaw")
    }

    /** Paid in the stand-in by the test alone: the plan unlocks the hosted agent. */
    private fun pay() {
        // Sets the plan straight on the server's account record; refreshSubscription pulls it and
        // isEntitled turns true.
        server.account(EMAIL)!!.apply { plan = "plus_monthly"; planStatus = "active" }
        chat.refreshSubscription()
        waitUntil("the plan") { chat.subscriptionState.value.isEntitled }
    }

    /** Runs a suspending call (off the main thread unless [on] says otherwise) while the main looper keeps running. */
    private fun <T> await(what: String, on: CoroutineDispatcher = Dispatchers.IO, call: suspend () -> T): T {
        // async starts at once on the given dispatcher, so the call runs while waitUntil idles the
        // main looper.
        val result = CoroutineScope(on).async { call() }
        waitUntil(what) { result.isCompleted }
        // The call has finished, so runBlocking only collects the result, rethrowing the call's
        // exception if it failed.
        return runBlocking { result.await() }
    }

    /**
     * The newest assistant message's text, or null before any reply.
     */
    private fun reply(): String? = chat.messages.value.lastOrNull { it.role == "assistant" }?.content

    @Test
    fun relayChatSendsAQuoteAndAnAttachmentAndShowsTheStreamedReply() {
        openRelay()
        val file = Uri.parse("content://com.other.files/docs/notes.txt")
        // The content resolver shadow serves these bytes for the made-up Uri, so the attachment
        // reader sees a file holding meeting notes.
        shadowOf(context.contentResolver).registerInputStream(file, ByteArrayInputStream("meeting notes".toByteArray()))
        // Returns a job; the file is in pendingAttachments only once that job completes.
        val picked = chat.addAttachmentFromUri(file, ChatViewModel.MAX_ATTACHMENTS)
        waitUntil("the picked file") { picked.isCompleted }
        val name = chat.pendingAttachments.value.single().filename
        chat.setQuotedText("at noon")
        assertTrue(chat.sendMessage("see file"))
        // The reply wait starts as soon as the send is accepted.
        assertTrue(chat.isWaitingForReply.value)
        waitUntil("the reply") { reply() != null && !chat.isWaitingForReply.value }
        // The quote goes ahead of the text as a "> " block with a blank line between; the echo
        // counts 5 words: >, at, noon, see, file.
        assertEquals("You said: \"> at noon\n\nsee file\" (5 words). Received 1 attachment(s): $name.", reply())
        // Exactly one user message and one reply, nothing else added.
        assertEquals(listOf("user", "assistant"), chat.messages.value.map { it.role })
    }

    @Test
    fun offlineSendsWaitInTheOutboxUntilTheSocketIsBack() {
        openRelay()
        // Out of reach: nothing listens there, so the app's own redials fail until it is put back.
        System.setProperty(ServerOverride.PROPERTY, "http://127.0.0.1:1")
        // Drops the open socket, so its redials now go to the dead address.
        chat.wsManager.disconnect()
        assertTrue(chat.sendMessage("while away"))
        assertTrue(chat.sendMessage("never mind"))
        // Both sends are kept as waiting and shown: two messages, two unsent ids.
        waitUntil("two waiting sends") { chat.getUnsentWaitingIds().value.size == 2 && chat.messages.value.size == 2 }
        // Deleting a waiting send removes it and puts its text back in the composer draft.
        chat.deleteFailedMessage(chat.messages.value.single { it.content == "never mind" }.messageId)
        waitUntil("the deleted send back in the composer") { chat.messages.value.size == 1 && chat.inputDraft.value == "never mind" }
        System.setProperty(ServerOverride.PROPERTY, server.baseUrl)
        // Redials at once to the real address, and the remaining waiting send goes out.
        chat.wsManager.reconnectNow()
        // The newest reply answers while away.
        waitUntil("the reply") { reply() == "You said: \"while away\" (2 words)." }
        // The outbox is empty once its send is answered.
        assertTrue(chat.getUnsentWaitingIds().value.isEmpty())
    }

    @Test
    fun hostedModeIsReadOnlyUntilPaidAndItsBannerOpensCheckout() {
        switchMode("cloud")
        // With no paid plan, the hosted socket reports read-only.
        waitUntil("the read-only answer") { chat.wsManager.isReadOnly.value }
        // locksCloudComposer takes the read-only flag; with it true and no plan, the composer is
        // locked.
        assertTrue(chat.subscriptionState.value.locksCloudComposer(true))
        // The read-only banner's subscribe action opens the stand-in's checkout, which never completes.
        val checkout = CoroutineScope(Dispatchers.Unconfined).async { chat.openBillingUrl.first() }
        chat.subscribeTapped()
        waitUntil("the checkout link") { checkout.isCompleted }
        assertTrue(runBlocking { checkout.await() }.contains("/billing/checkout?plan=plus_monthly"))
        // Opening checkout alone grants nothing.
        assertFalse(chat.subscriptionState.value.isEntitled)
        pay()
        // Paying lifts the lock even with the read-only flag still passed as true.
        assertFalse(chat.subscriptionState.value.locksCloudComposer(true))
        // The socket must redial before it is writable.
        chat.wsManager.reconnectNow()
        waitUntil("the writable connection") { chat.sendReady("cloud") && !chat.wsManager.isReadOnly.value }
    }

    @Test
    fun sessionsAreListedSwitchedAndDeletedAndEachKeepsItsOwnHistory() {
        // Paid first, so the hosted socket comes up writable.
        pay()
        switchMode("cloud")
        waitUntil("the writable connection") { !chat.wsManager.isReadOnly.value }
        chat.sendMessage("first words")
        waitUntil("the first reply") { reply() == "You said: \"first words\" (2 words)." }
        // Each session's key is read after its send; startNewSession gives a different key and an
        // empty message list.
        val first = chat.activeSessionKey.value
        chat.startNewSession()
        waitUntil("an empty new session") { chat.messages.value.isEmpty() }
        chat.sendMessage("second")
        waitUntil("the second reply") { reply() == "You said: \"second\" (1 words)." }
        val second = chat.activeSessionKey.value
        assertNotEquals(first, second)
        // The refresh must report success before chatSessions is read.
        assertTrue(await("the session list") { chat.refreshChatSessionsAndWait() })
        assertEquals(setOf(first, second), chat.wsManager.chatSessions.value.map { it.key }.toSet())

        chat.switchToChatSession(first)
        // Switching back loads the first session's own history, its reply included.
        waitUntil("the first session's history") { reply() == "You said: \"first words\" (2 words)." }
        // The delete is expected to return null; the refreshed list then holds only the first
        // session.
        assertNull(await("the delete") { chat.deleteChatSession(second) })
        assertTrue(await("the session list") { chat.refreshChatSessionsAndWait() })
        assertEquals(listOf(first), chat.wsManager.chatSessions.value.map { it.key })
    }

    @Test
    fun newRelaySessionsEachSendUnderTheirOwnKey() {
        openRelay()
        // A new session from the start, so the first send already goes under a fresh session's
        // key.
        chat.startNewSession()
        assertTrue(chat.sendMessage("first words"))
        // Read straight after sendMessage returns.
        val first = chat.activeSessionKey.value
        waitUntil("the first reply") { reply() == "You said: \"first words\" (2 words)." }
        chat.startNewSession()
        waitUntil("an empty new session") { chat.messages.value.isEmpty() }
        assertTrue(chat.sendMessage("second"))
        val second = chat.activeSessionKey.value
        waitUntil("the second reply") { reply() == "You said: \"second\" (1 words)." }
        assertNotEquals(first, second)
        // Only the second session's user message shows after the second switch.
        assertEquals(listOf("second"), chat.messages.value.filter { it.role == "user" }.map { it.content })
        assertTrue(await("the session list") { chat.refreshChatSessionsAndWait() })
        // Both keys are on the server's list, so each send made its own session there.
        assertEquals(setOf(first, second), chat.wsManager.chatSessions.value.map { it.key }.toSet())
    }

    @Test
    fun aHostedReadOnlyAnswerDoesNotLockTheRelayItSwitchesTo() {
        switchMode("cloud")
        waitUntil("the read-only answer") { chat.wsManager.isReadOnly.value }
        // The connection guide makes the relay and picks its mode; the socket has not redialled yet.
        await("the relay") { ConnectionPairingManager(chat.cloudApi, chat.preferencesManager).autoConnect(hermes = false) }
        // The lock is judged with the socket's own read-only flag, still true from the hosted
        // answer; in relay mode it must not lock.
        waitUntil("the relay mode and no lock") {
            chat.connectionMode.value == "myopenclaw" && !chat.subscriptionState.value.locksCloudComposer(chat.wsManager.isReadOnly.value)
        }
        // The socket still confirms cloud, as it has not redialled.
        assertEquals("cloud", chat.wsManager.confirmedConnectionMode.value)
    }

    @Test
    fun agentsAreCreatedPickedAndDeleted() {
        openRelay()
        chat.fetchModelsAndAgents()
        waitUntil("the model list") { chat.availableModels.value.isNotEmpty() && chat.currentModelId.value != null }
        // With one model on offer, it becomes the current one.
        assertEquals(chat.availableModels.value.single().id, chat.currentModelId.value)
        // The agent id is the label as a slug: Trip Planner becomes trip-planner.
        chat.createAgent("Trip Planner", "plans trips", "")
        waitUntil("the new agent") { chat.currentAgentId.value == "trip-planner" }
        assertTrue(chat.availableAgents.value.any { it.id == "trip-planner" && it.label == "Trip Planner" })
        chat.deleteAgent("trip-planner")
        // Deleting the current agent falls back to main.
        waitUntil("the agent gone") { chat.currentAgentId.value == "main" }
        // The gateway refuses a second agent under a live slug, so this only works once it is gone there.
        chat.createAgent("Trip Planner", "", "")
        waitUntil("the agent made again") { chat.currentAgentId.value == "trip-planner" }
    }

    @Test
    fun macAgentRailPicksTheComputerAndAnAgentAndSyncsItsDisplay() {
        switchMode("cloud")
        // The rail is put in the foreground for this test and back out at its end.
        chat.setRailForeground(true)
        waitUntil("the computer on the rail") {
            // The computer from Computers.ID must be chosen and its tiles loaded.
            chat.railPhase.value == AgentRailComputerPhase.Chosen(Computers.ID) && chat.railTiles.value.isNotEmpty()
        }
        assertEquals(Computers.NAME, chat.railComputerName.value)
        chat.togglePreferredMacAgent(PreferredMacAgentId.CODEX)
        // Non-null once a computer is chosen and an agent preferred; it carries both.
        val extra = chat.macAgentExtra()!!
        // codex heads the preferred list after its toggle.
        assertEquals("codex", extra.getJSONArray("preferredAgents").getString(0))
        assertEquals(Computers.ID, extra.getJSONObject("agentComputerTarget").getString("deviceId"))
        chat.agentDisplay.update { it.copy(sortMode = "remaining") }
        // The display change must reach synced status with the new sort mode.
        waitUntil("the synced display") { chat.agentDisplay.state.value.status == "synced" && chat.agentDisplay.state.value.preferences.sortMode == "remaining" }
        chat.setRailForeground(false)
    }

    private companion object {
        const val EMAIL = "ana@mail.example"
    }
}
