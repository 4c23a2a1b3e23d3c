package com.belmevo.app.ui.kimi

import android.content.Context
import android.net.Uri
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
import com.belmevo.app.ui.codex.CodexFilePreviewState
import com.belmevo.app.ui.codex.CodexFilePreviewViewModel
import com.belmevo.app.ui.chat.ManagedAgentApprovals
import com.belmevo.app.ui.dsh.DshPaper
import com.belmevo.app.ui.dsh.DshStore
import com.belmevo.app.ui.pi.PiPaper
import com.belmevo.app.ui.pi.PiStore
import com.belmevo.stubs.server.Agent
import com.belmevo.stubs.server.StandInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * K1, P1 and D1 against the stand-in computer: pick the computer, start a session in a folder,
 * send a message and watch the agent's reply arrive.
 */
@RunWith(RobolectricTestRunner::class)
class ManagedAgentJobsTest {
    /**
     * The property is set as the field is initialised, before signIn builds the API, so all
     * requests go to this test's server.
     */
    private val server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * One account store is shared by auth, preferences, keys, devices and every agent store, so
     * the signed-in account reaches all of them.
     */
    private val accounts = AccountSubscriptionStore()
    private lateinit var api: QuanemexCloudAPI
    private lateinit var devices: AgentWorkDeviceStore
    private lateinit var display: AgentDisplayMode

    @Before
    fun signIn() {
        // Installed first, because the key store built next depends on it.
        TestAndroidKeyStore.install()
        val auth = SupabaseAuth(context, accounts)
        val prefs = PreferencesManager(context, accounts)
        val keys = E2EKeyStore(context, accounts)
        devices = AgentWorkDeviceStore(context, accounts)
        api = QuanemexCloudAPI(context, auth, prefs, keys, E2ECodec(keys) { false }, devices, MediaCacheRepository(context, accounts, auth))
        server.addAccount("ana@mail.example", "secret12")
        runBlocking { auth.signInWithEmail("ana@mail.example", "secret12").getOrThrow() }
        // The sign-in result can return before the account state holds a user id, and
        // selectComputer below reads that account.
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
        // Cleared so that the next test's server sets its own address.
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    /**
     * Polls done every 20 ms for up to 20 seconds, then fails with IllegalStateException naming
     * what it was waiting for.
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // Under Robolectric, callbacks posted to the main looper run only when it is idled.
            // Without this, store state that updates on the main thread would never change.
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * Opening a null session in a folder starts a new session there. This waits both for the
     * catalog and for the new session's id to be set and no longer busy.
     */
    private fun openKimi(folder: String = "/work/project"): KimiStore {
        val store = KimiStore(api, accounts, E2EPendingSendStore(context), devices, display, context)
        store.enter()
        waitUntil("Kimi online") { store.state.value.online && store.state.value.catalogLoaded }
        store.open(null, folder)
        waitUntil("the session") { store.state.value.sessionId.isNotBlank() && !store.state.value.busy }
        return store
    }

    private fun KimiStore.say(text: String) {
        // edit and send use the same draft scope, so send picks up the text just edited.
        edit(text, state.value.draftScope)
        send(state.value.draftScope)
    }

    /**
     * Looks through local inputs and receipts as well as events, so a sent message counts even
     * before the computer echoes it.
     */
    private fun KimiStore.shows(text: String) =
        KimiPaper.rows(state.value.events, state.value.localInputs, state.value.receipts).any { it.text.contains(text) }

    /**
     * Pi waits for its watch as well as for being online. It starts with prepareNew rather than
     * open, and its send takes no scope.
     */
    private fun PiStore.openWithOneExchange(): PiStore {
        enter()
        waitUntil("Pi online") { state.value.online && state.value.watchReady }
        prepareNew("/work/project")
        edit("hello pi", state.value.draftScope)
        send()
        waitUntil("the reply") { PiPaper.rows(state.value.transcriptMessages, state.value.events).any { it.text.contains("You said") } }
        return this
    }

    @Test
    fun kimiCodeStartsASessionAndStreamsTheReply() {
        val store = openKimi()
        store.say("hello kimi")
        waitUntil("the reply") { store.shows("You said") }
        // An accepted send empties the draft, and the new session appears in the store's session
        // list.
        assertEquals("", store.state.value.draft)
        assertTrue(store.state.value.sessions.any { it.optString("sessionId") == store.state.value.sessionId })
    }

    @Test
    fun piOpensASessionOnTheComputerAndAnswers() {
        val store = PiStore(api, accounts, E2EPendingSendStore(context), devices, display, context).openWithOneExchange()
        assertTrue(store.state.value.sessionId.isNotBlank())
    }

    @Test
    fun piKeepsTheShownMessagesWhenItReconnects() {
        val store = PiStore(api, accounts, E2EPendingSendStore(context), devices, display, context).openWithOneExchange()
        // Waits until the turn has settled with no active operation before reconnecting, so the
        // check below sees the messages as they were.
        waitUntil("the settled turn") { store.state.value.activeOperationId == null && store.state.value.messages.any { it.toString().contains("hello pi") } }
        // A reconnect with the same owner fetches no history, so the shown messages must stay.
        store.reconnect()
        waitUntil("the reconnect") { store.state.value.online }
        assertTrue(store.state.value.messages.any { it.toString().contains("hello pi") })
    }

    /** The harness with a new session open in a project, [text] sent into it. */
    private fun harnessSending(text: String): DshStore {
        val store = DshStore(api, accounts, E2EPendingSendStore(context), devices, display, context)
        store.enter()
        waitUntil("the harness") { store.state.value.online && store.state.value.catalogLoaded }
        store.open(null, "/work/project")
        waitUntil("the session") { store.state.value.canAct && !store.state.value.busy }
        store.draft(text, store.state.value.draftScope)
        store.send(store.state.value.draftScope)
        return store
    }

    @Test
    fun deepSeekHarnessSendsIntoAProjectAndShowsTheReply() {
        val store = harnessSending("hello harness")
        waitUntil("the reply") { DshPaper.rows(store.state.value.events).any { it.text.contains("You said") } }
    }

    @Test
    fun kimiAsksLeaveAndRunsOnceAllowed() {
        val store = openKimi()
        store.say("run: ls")
        waitUntil("the request") { store.state.value.controls.isNotEmpty() }
        val id = store.state.value.controls.single().optString("requestId")
        // The answer is sent under the control's requestId. The test then expects the run's output
        // and an empty controls list.
        store.perform("respond", JSONObject().put("controlRequestId", id).put("answer", ManagedAgentApprovals.acpAnswer("allow")))
        waitUntil("the run") { store.shows("Ran: ls") && store.state.value.activeOperationId == null }
        assertTrue(store.state.value.controls.isEmpty())
    }

    @Test
    fun kimiStopsARunWaitingForLeave() {
        val store = openKimi()
        store.say("run: make")
        waitUntil("the request") { store.state.value.controls.isNotEmpty() && store.state.value.activeOperationId != null }
        // Cancelled while the command is still waiting for leave; the agent reports it never ran,
        // and no error is set.
        store.perform("cancel")
        waitUntil("the stop") { store.shows("Stopped before running: make") && store.state.value.activeOperationId == null }
        assertEquals(null, store.state.value.error)
    }

    @Test
    fun kimiSendsAnAttachedFile() {
        val store = openKimi()
        val file = File(context.cacheDir, "notes.txt").apply { writeText("two lines\nof notes") }
        // attach finishes in the background, so the test waits for the attachment to be listed
        // before sending.
        store.attach(Uri.fromFile(file), store.state.value.draftScope)
        waitUntil("the attachment") { store.state.value.attachments.size == 1 }
        store.say("see the file")
        waitUntil("the reply") { store.shows("Received 1 attachment(s)") }
        // Sending consumes the attachment list.
        assertTrue(store.state.value.attachments.isEmpty())
        file.delete()
    }

    @Test
    fun piChoosesTheSessionModel() {
        val store = PiStore(api, accounts, E2EPendingSendStore(context), devices, display, context).openWithOneExchange()
        // A model choice names the provider and model id; the test waits until the configuration
        // reports that model's id.
        store.perform("config", JSONObject().put("configuration", JSONObject().put("kind", "model").put("provider", "stand-in").put("modelId", Agent.MODEL)))
        waitUntil("the model") { store.state.value.configuration.optJSONObject("model")?.optString("id") == Agent.MODEL }
        assertEquals(null, store.state.value.error)
    }

    @Test
    fun piArchiveReadsTheSessionsMessages() {
        val store = PiStore(api, accounts, E2EPendingSendStore(context), devices, display, context).openWithOneExchange()
        // archive is a suspend call, so it runs on IO while waitUntil keeps the main looper going,
        // and is awaited only once it has finished.
        val page = CoroutineScope(Dispatchers.IO).async { store.archive(store.state.value.sessionId) }
        waitUntil("the archive") { page.isCompleted }
        val entries = runBlocking { page.await() }.getJSONArray("entries")
        // Two entries, the user's message and then the reply, so index 1 holds "You said".
        assertEquals(2, entries.length())
        assertTrue(entries.getJSONObject(1).getJSONObject("message").toString().contains("You said"))
    }

    @Test
    fun kimiPreviewsAFileInItsFolder() {
        // The folder is real on this machine, so the session opened in it can serve the README for
        // the preview.
        val folder = File(context.cacheDir, "project").apply { mkdirs() }
        File(folder, "README.md").writeText("# Notes\nkept here")
        val store = openKimi(folder.path)
        val pending = E2EPendingSendStore(context)
        // The preview view model takes a store for each engine, so OpenCode, Pi and the harness
        // get stores here even though only Kimi is used.
        val preview = CodexFilePreviewViewModel(context, api, MediaCacheRepository(context, accounts, SupabaseAuth(context, accounts)), accounts, store,
            OpenCodeStore(api, accounts, pending, devices, display, context), PiStore(api, accounts, pending, devices, display, context),
            DshStore(api, accounts, pending, devices, display, context))
        // The engine "kimi" and the session id select which store serves the file.
        preview.load("README.md", folder.path, "kimi", store.state.value.sessionId)
        waitUntil("the preview") { preview.state.value is CodexFilePreviewState.Loaded || preview.state.value is CodexFilePreviewState.Error }
        // The cast fails the test if loading ended in Error.
        val file = (preview.state.value as CodexFilePreviewState.Loaded).preview.localPath
        assertEquals("# Notes\nkept here", File(file!!).readText())
        folder.deleteRecursively()
    }

    @Test
    fun theHarnessRunsACommandOnceAllowed() {
        val store = harnessSending("run: make test")
        waitUntil("the request") { store.state.value.controls.isNotEmpty() }
        val id = store.state.value.controls.single().optString("requestId")
        // respond is dispatched on Main, and its body runs only as waitUntil idles the main
        // looper; its Boolean result is read after it completes.
        val answered = CoroutineScope(Dispatchers.Main).async { store.respond(id, ManagedAgentApprovals.acpAnswer("allow"), store.controlScope) }
        waitUntil("the run") { answered.isCompleted && DshPaper.rows(store.state.value.events).any { it.text.contains("Ran: make test") } }
        assertTrue(runBlocking { answered.await() })
    }

    /** D1: the harness's running turn (here waiting for leave to run a command) is stopped. */
    @Test
    fun theHarnessStopsARunningTurn() {
        val store = harnessSending("run: make")
        // The stop is offered only once a turn is running; cancelling its active operation then
        // removes the offer.
        waitUntil("the stop offered") { store.state.value.canStop }
        store.cancel(store.state.value.activeOperationId, store.controlScope)
        waitUntil("the stop") { DshPaper.rows(store.state.value.events).any { it.text.contains("Stopped before running: make") } && !store.state.value.canStop }
    }
}
