/*
 * Drives the Claude Code view models for sessions, the session list, the slash palette and cloud
 * skills against a StandInServer. They use the same auth, preference, key and API objects the app
 * builds, wired by hand in signIn. Each test starts a session by sending text and waiting for the
 * server's echoed reply, then exercises one job. The jobs are listing and renaming, attachments,
 * permissions and questions, terminal prompts, the phone's location tool, slash commands, and
 * end-to-end protection. Suspending calls go through await, which runs them on the IO dispatcher
 * while waitUntil keeps idling the main looper, so work posted to the main thread can finish. The
 * view models a test makes are tracked, and their scopes are cancelled in tearDown.
 */
package com.belmevo.app.ui.cc

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.accessory.QuanemexAccessoryManager
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EAccountCoordinator
import com.belmevo.app.data.crypto.E2ECrypto
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.crypto.E2EProtectedFrameException
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.MediaCacheRepository
import com.belmevo.app.data.local.NewSessionConfigStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.startProviders
import com.belmevo.app.ui.chat.PendingAttachment
import com.belmevo.app.ui.components.EngineModelStore
import com.belmevo.app.util.NetworkMonitor
import com.belmevo.stubs.server.StandInServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Claude Code jobs against the stand-in server, through the view models the cc screens use. */
@RunWith(RobolectricTestRunner::class)
class CCJobsTest {
    /**
     * Started per test instance at construction. The property must be set before QuanemexCloudAPI
     * is created in signIn.
     */
    private val server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A single subscription store shared by every object below, so they all see the same signed-in
     * account.
     */
    private val store = AccountSubscriptionStore()
    private lateinit var auth: SupabaseAuth
    private lateinit var prefs: PreferencesManager
    private lateinit var keys: E2EKeyStore
    private lateinit var workDevices: AgentWorkDeviceStore
    private lateinit var api: QuanemexCloudAPI
    private lateinit var display: AgentDisplayMode
    private lateinit var presence: CcPresenceStore
    /** The view models a test made: their work stops with it. */
    private val models = mutableListOf<ViewModel>()
    /**
     * Returns the receiver unchanged so it chains after a constructor, and records the model for
     * tearDown.
     */
    private fun <T : ViewModel> T.owned(): T = also { models += it }

    @Before
    fun signIn() {
        // Installed before the key store below is built.
        TestAndroidKeyStore.install()
        // The app starts and comes to the foreground (an activity of it shows): presence polls and bridge
        // reads run only then.
        startProviders(context)
        // setup() takes the bare activity through create, start and resume, so the app has a
        // visible activity.
        Robolectric.buildActivity(Activity::class.java).setup()
        auth = SupabaseAuth(context, store)
        prefs = PreferencesManager(context, store)
        keys = E2EKeyStore(context, store)
        workDevices = AgentWorkDeviceStore(context, store)
        api = QuanemexCloudAPI(context, auth, prefs, keys, E2ECodec(keys) { false }, workDevices, MediaCacheRepository(context, store, auth))
        server.addAccount("ana@mail.example", "secret12")
        // Sign-in, policy activation and the work-connection refresh run in this order inside one
        // off-main block.
        await {
            auth.signInWithEmail("ana@mail.example", "secret12").getOrThrow()
            // As the chat screen does after sign-in: the account's E2E policy (off on the stand-in server).
            E2EAccountCoordinator(auth, prefs, keys, E2EPendingSendStore(context), api, store).activate()
            api.refreshWorkConnections()
        }
        // Built only after sign-in, so the display mode and presence store start with an account
        // already signed in.
        display = AgentDisplayMode(prefs, api, store)
        presence = CcPresenceStore(api, auth, display, NetworkMonitor(context))
    }

    @After
    fun tearDown() {
        // Guarded because reading an uninitialised lateinit throws, which happens if signIn failed
        // before presence was set.
        if (::presence.isInitialized) presence.observe(this, false)
        // Nothing clears these models through a ViewModelStore here, so their scopes are cancelled
        // by hand to stop the work they launched.
        models.forEach { it.viewModelScope.cancel() }
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    /**
     * Each round idles the main looper before testing done again, so posted work and state updates
     * run. After 15 seconds, check fails naming the wait.
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Runs [block] off the main thread while the main looper keeps running (runBlocking here would block it). */
    private fun <T> await(block: suspend () -> T): T {
        // async on IO, so the block's own main-thread dispatches can run while this thread keeps
        // idling the looper.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        waitUntil("the call") { result.isCompleted }
        // The deferred has already completed, so runBlocking returns at once and rethrows any
        // exception the block threw.
        return runBlocking { result.await() }
    }

    /**
     * A fresh session view model per call. The codec gets a lambda that reads
     * prefs.e2eProtectionRequired when called, so a policy turned on after construction is seen.
     */
    private fun session() = CCSessionViewModel(
        context, api, E2ECodec(keys) { prefs.e2eProtectionRequired }, keys, display, presence, QuanemexAccessoryManager(context, api),
        EngineModelStore(context, api), NewSessionConfigStore(context), workDevices,
    ).owned()

    /**
     * True once an assistant block holds the server's echo of text, in the form You said: "text".
     */
    private fun replied(vm: CCSessionViewModel, text: String) =
        vm.blocks.value.any { it.kind == CCBlockKind.Assistant && it.text.contains("You said: \"$text\"") }

    /** A session started in [cwd] by typing into the agent's terminal; returns it once it replied. */
    private fun startedSession(cwd: String, text: String): CCSessionViewModel = session().also { vm ->
        vm.start("new", cwd)
        // Waiting for the echo of the first message means the session exists and has replied
        // before the caller uses it.
        vm.send(text)
        waitUntil("the new session's reply") { replied(vm, text) }
    }

    @Test
    fun cc2ASessionStartedInAChosenFolderIsListedRenamedAndRefreshed() {
        // The list refreshes from the cloud once the `__sessions__` stream says it changed.
        val sync = CCSessionListSync(api).apply { begin() }
        // The finally ends the sync even when an assertion fails, so its stream does not outlive
        // the test.
        try {
            val list = ClaudeCodeViewModel(api, sync, presence).owned()
            val parent = Files.createTempDirectory("cc2").toFile().apply { resolve("cc-project").mkdirs() }
            // The parent holds exactly one folder, so listDir's single entry is the project
            // folder. Its path comes from the app's own listing, in the form the session list
            // reports.
            val folder = await { list.listDir(parent.path) }.entries.single().path
            startedSession(folder, "set up the project")
            // Waiting for tick to move past 0 ties the refresh to the stream's change report.
            waitUntil("the session list's change") { sync.tick.value > 0 }
            list.refresh()
            waitUntil("the listed session") { list.sessions.value.any { it.cwd == folder } }
            val listed = list.sessions.value.first { it.cwd == folder }
            // renameSession returns a Result, and getOrThrow turns a failure into the test's
            // error.
            val renamed = await { list.renameSession(listed, "Project setup") }.getOrThrow()
            assertEquals("Project setup", renamed.displayName)
            // A second refresh reads the name back from the server, so the rename must have been
            // stored, not only applied to the returned copy.
            list.refresh()
            waitUntil("the refresh") { !list.loading.value }
            assertEquals("Project setup", list.sessions.value.single { it.cwd == folder }.displayName)
        } finally {
            sync.end()
        }
    }

    @Test
    fun cc3AMessageWithAnAttachmentIsSentAndTheReplyStreams() {
        val cwd = Files.createTempDirectory("cc3").toString()
        val vm = startedSession(cwd, "hello")
        val photo = PendingAttachment(filename = "photo.png", mediaType = "image/png", bytes = byteArrayOf(1, 2, 3), uploading = false)
        // The reply echoes the message text, so finding it in an assistant block proves the send
        // and the stream both arrived.
        vm.sendMessage("what is in it", listOf(photo))
        waitUntil("the streamed reply") { vm.blocks.value.any { it.kind == CCBlockKind.Assistant && it.text.contains("what is in it") } }
        // No block may be marked failed, which covers the send that carried the attachment.
        assertTrue(vm.blocks.value.none { it.failed })
    }

    @Test
    fun cc4APermissionIsDeniedAQuestionAnsweredAndATurnInterrupted() {
        val vm = startedSession(Files.createTempDirectory("cc4").toString(), "hi")
        // Text starting with run: makes the server ask permission for the Bash tool. ask:, prompt:
        // and device: in later tests select its other replies.
        vm.send("run: rm -rf build")
        waitUntil("the permission request") { vm.pendingQuestion.value?.toolName == "Bash" }
        // Denying must clear the pending question, and the turn ends with a reply starting
        // Denied:.
        vm.answerPermission(false)
        waitUntil("the denied turn's reply") { vm.blocks.value.any { it.kind == CCBlockKind.Assistant && it.text.startsWith("Denied:") } }
        assertNull(vm.pendingQuestion.value)
        vm.send("ask: Which branch?")
        waitUntil("the question") { vm.pendingQuestion.value?.questions?.isNotEmpty() == true }
        // Answers are keyed by the question text.
        vm.answerQuestion(mapOf("Which branch?" to "no"))
        waitUntil("the answered turn's reply") { vm.blocks.value.any { it.kind == CCBlockKind.Assistant && it.text.contains("Answered: no") } }
        vm.send("run: deploy")
        waitUntil("the second permission request") { vm.pendingQuestion.value?.toolName == "Bash" }
        // Interrupting while a permission request is open must end the turn without any error
        // notice.
        vm.interruptTurn()
        waitUntil("the interrupted turn") { vm.turnWasInterrupted.value }
        // A failed answer would have put the question back with a notice.
        assertNull(vm.transientError.value)
    }

    @Test
    fun cc5TheTerminalsPromptIsAnsweredFromThePhone() {
        val vm = startedSession(Files.createTempDirectory("cc5").toString(), "list the files")
        vm.send("prompt: Trust this folder?")
        waitUntil("the terminal's prompt") { vm.pendingTermPrompt.value?.title == "Trust this folder?" }
        // Option index 1 is the one reported back as No.
        vm.answerTermPrompt(1)
        waitUntil("the chosen option's reply") { vm.blocks.value.any { it.kind == CCBlockKind.Assistant && it.text.contains("Chose: No") } }
        assertNull(vm.pendingTermPrompt.value)
        assertNull(vm.transientError.value)
    }

    @Test
    fun cc6ThePhonesLocationToolRunsForTheAgent() {
        // Permission, an enabled GPS provider and a simulated fix are all set before the session
        // starts, so the tool has a position to report. The expected reply carries the same 48.85,
        // 2.35.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = context.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.85; longitude = 2.35; time = 1_000 })
        val vm = startedSession(Files.createTempDirectory("cc6").toString(), "hi")
        vm.send("device: location_current")
        waitUntil("the tool's result in the reply") {
            vm.blocks.value.any { it.kind == CCBlockKind.Assistant && it.text.contains("location_current returned: Current location: 48.85, 2.35") }
        }
    }

    @Test
    fun cc7TheSlashPaletteAndCloudSkillsLoadForTheFolder() {
        val cwd = Files.createTempDirectory("cc7").toFile()
        // A command file under the folder's .claude/commands. The palette must list it by file
        // name without the .md extension.
        File(cwd, ".claude/commands").apply { mkdirs() }.resolve("review.md").writeText("Review the open diff\n")
        val palette = SlashCommandViewModel(api).owned()
        palette.load("cc", cwd.path, forceRefresh = true)
        // The wait also stops on an error, so a failed load shows up as a wrong command list
        // rather than a timeout.
        waitUntil("the palette") { palette.catalog.value.commands.isNotEmpty() || palette.error.value != null }
        assertEquals(listOf("review"), palette.catalog.value.commands.map { it.name })
        val skills = CCCloudSkillsViewModel(api).owned()
        skills.load(cwd.path)
        // Waits until loading has finished with commands present. error must then be null.
        waitUntil("the cloud skills") { !skills.loading.value && skills.catalog.value.commands.isNotEmpty() }
        assertNull(skills.error.value)
    }

    @Test
    fun cc8WithProtectionOnASessionStartsAnswersAndIsListedOpened() {
        // The policy is turned on before the session starts, so both sends and the list refresh
        // happen with protection on.
        await { E2EAccountCoordinator(auth, prefs, keys, E2EPendingSendStore(context), api, store).updatePolicy(true) }
        val folder = Files.createTempDirectory("cc8").toString()
        val vm = startedSession(folder, "sealed hello")
        vm.send("and again")
        waitUntil("the second reply") { replied(vm, "and again") }
        val list = ClaudeCodeViewModel(api, CCSessionListSync(api), presence).owned()
        list.refresh()
        waitUntil("the listed session") { list.sessions.value.any { it.cwd == folder } }
        // The listed name is the first message, read back through the protected list.
        assertEquals("sealed hello", list.sessions.value.single { it.cwd == folder }.displayName)
    }

    @Test
    fun cc9ASealedFieldThatHoldsNoEnvelopeIsRefused() {
        // A wrapped content key for cc session s9 at version 1 is accepted first, so seal and
        // openInbound find a key for s9.
        keys.acceptWrappedSessionKey("cc", "s9", E2ECrypto.wrapCEK(E2ECrypto.generateCEK(), keys.publicKeyB64(), "s9"), 1)
        val frame = JSONObject().put("type", "cc_term_output").put("sessionId", "s9").put("termId", "t9").put("data", "ls\n")
        // Only the data field is listed for sealing, encoded as text.
        val sealed = E2EProtectedFrame.seal(frame, mapOf("data" to E2EProtectedFrame.Encoding.TEXT), "s9", "cc", 1, "epoch-1", keys)
        // The untouched frame opens to the plain text, so the later failure comes only from the
        // swapped field.
        assertEquals("ls\n", E2EProtectedFrame.openInbound(sealed, "cc", keys, true).getString("data"))
        // The same frame with its sealed text swapped for a plain object, proof kept.
        sealed.put("data", JSONObject().put("text", "ls\n"))
        // openInbound with true must throw rather than accept a plain value in a field the frame's
        // proof covers.
        assertThrows(E2EProtectedFrameException::class.java) { E2EProtectedFrame.openInbound(sealed, "cc", keys, true) }
    }

    @Test
    fun cc10AnEmptySnapshotIsTakenWithoutMovingTheRecordedPeerRevision() {
        // Read before the snapshot arrives, so the asserts below can show that both values stay
        // unchanged.
        val revision = keys.minimumPeerRevision("cc")
        val epoch = keys.bridgeEpoch("cc")
        // A snapshot with no session has nothing to prove against, so it carries no proof.
        val empty = JSONObject().put("type", "cc_snapshot").put("sessions", JSONArray())
            .put("e2eAadVersion", 2).put("e2eFrameId", "f10").put("e2eSenderDeviceId", "bridge-10").put("e2eSequence", 1)
            .put("e2eBridgeEpoch", epoch ?: "epoch-10").put("e2ePeerRevision", revision + 5).put("e2eFrameProof", JSONObject())
        assertEquals(0, E2EProtectedFrame.openInbound(empty, "cc", keys, true).getJSONArray("sessions").length())
        // An unproved frame's higher claimed revision must not raise the recorded minimum.
        assertEquals(revision, keys.minimumPeerRevision("cc"))
        assertEquals(epoch, keys.bridgeEpoch("cc"))
    }
}
