/*
 * Runs whole Codex jobs under Robolectric against a local server from StandInServer: each test
 * signs an account in, builds CodexConnectionViewModel and CodexSessionViewModel from the shared
 * stores, drives them as the screens would, and polls their state flows until the expected result
 * shows up. The server starts and its base URL is set as the ServerOverride property in a field
 * initializer, so it is in place before signIn builds any client. signIn wires the stores in
 * dependency order; waitUntil steps the main looper while it polls; tearDown exits each
 * connection, then clears the view models, the property and the server.
 */
package com.belmevo.app.ui.codex

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.accessory.QuanemexAccessoryManager
import com.belmevo.app.data.crypto.E2EAccountCoordinator
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.MediaCacheRepository
import com.belmevo.app.data.local.NewSessionConfigStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.model.CodexSidebarAction
import com.belmevo.app.data.model.EngineModelOption
import com.belmevo.app.data.model.EngineServiceTier
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.startProviders
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.components.EngineModelStore
import com.belmevo.app.ui.dsh.DshStore
import com.belmevo.app.ui.kimi.KimiStore
import com.belmevo.app.ui.kimi.OpenCodeStore
import com.belmevo.app.ui.pi.PiStore
import com.belmevo.app.ui.session.modelSwitchSheetApplyServiceTier
import com.belmevo.app.util.NetworkMonitor
import com.belmevo.stubs.server.StandInServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Codex jobs against the stand-in server, through the view models the Codex screens use. */
@RunWith(RobolectricTestRunner::class)
class CodexJobsTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server and its
     * own account data.
     */
    private val server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * This one subscription store is passed to every store and to the API built below, so they all
     * share it.
     */
    private val store = AccountSubscriptionStore()
    private lateinit var auth: SupabaseAuth
    private lateinit var prefs: PreferencesManager
    private lateinit var keys: E2EKeyStore
    private lateinit var workDevices: AgentWorkDeviceStore
    private lateinit var api: QuanemexCloudAPI
    private lateinit var display: AgentDisplayMode
    /**
     * The same presence store goes both to each CodexSessionListSync and to the connection view
     * model.
     */
    private val presence = CodexDesktopPresenceStore()
    /** The view models of this test, cleared after it as the screens' owners clear them. */
    private val viewModels = ViewModelStore()
    /**
     * Kept so that tearDown can call exit() on each connection before the view models are cleared.
     */
    private val connections = mutableListOf<CodexConnectionViewModel>()

    /**
     * The key is built from the current count, so the third view model is stored as "vm2"; each
     * key is new, so no earlier view model is replaced.
     */
    private fun <T : ViewModel> T.owned(): T = also { viewModels.put("vm${viewModels.keys().size}", it) }

    @Before
    fun signIn() {
        // Installed before any E2EKeyStore is created, so the key stores below use the test
        // keystore.
        TestAndroidKeyStore.install()
        // The app starts and comes to the foreground (an activity of it shows): presence polls run only then.
        startProviders(context)
        Robolectric.buildActivity(android.app.Activity::class.java).setup()
        // The order matters: the API takes auth, prefs, keys and workDevices, so they must exist
        // first.
        auth = SupabaseAuth(context, store)
        prefs = PreferencesManager(context, store)
        keys = E2EKeyStore(context, store)
        workDevices = AgentWorkDeviceStore(context, store)
        // The API's codec gets a lambda that always returns false, while session() builds its
        // codec from prefs.e2eProtectionRequired.
        api = QuanemexCloudAPI(context, auth, prefs, keys, E2ECodec(keys) { false }, workDevices, MediaCacheRepository(context, store, auth))
        // The account must exist on the server before the sign-in below.
        server.addAccount("ana@mail.example", "secret12")
        runBlocking {
            // getOrThrow makes the whole setup fail if the sign-in fails.
            auth.signInWithEmail("ana@mail.example", "secret12").getOrThrow()
            // The account's end-to-end policy (off on the server), as the chat applies it after sign-in.
            E2EAccountCoordinator(auth, prefs, keys, E2EPendingSendStore(context), api, store).activate()
            // Runs after the policy is applied, so the work connections are read for the signed-in
            // account.
            api.refreshWorkConnections()
        }
        // Built last because it needs the API and prefs of the signed-in account.
        display = AgentDisplayMode(prefs, api, store)
    }

    @After
    fun tearDown() {
        // Connections are exited while their view models still exist; clearing comes next.
        connections.forEach { it.exit() }
        viewModels.clear()
        // Cleared so that a later test instance sets its own server's URL.
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    /**
     * Polls done against a 15-second wall-clock deadline and throws IllegalStateException naming
     * what, for example "timed out waiting for the bridge".
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            // The main looper's clock moves on with the wait, so timers on the main thread fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // The real sleep gives background threads time to move on between polls.
            Thread.sleep(20)
        }
    }

    /**
     * Each connection gets a new CodexSessionListSync, a new NetworkMonitor and a new
     * CodexEntryBus, but shares presence and the signed-in stores.
     */
    private fun connection() = CodexConnectionViewModel(
        api, auth, CodexSessionListSync(api, presence), display, NetworkMonitor(context), presence, prefs, keys,
        CodexEntryBus(), context, E2EPendingSendStore(context),
    ).owned().also { connections += it }

    /**
     * The codec here reads prefs.e2eProtectionRequired, so the tests that turn protection on
     * change how this view model seals its sends.
     */
    private fun session() = CodexSessionViewModel(
        context, api, E2ECodec(keys) { prefs.e2eProtectionRequired }, keys, E2EPendingSendStore(context), display,
        QuanemexAccessoryManager(context, api), EngineModelStore(context, api), NewSessionConfigStore(context), NetworkMonitor(context),
    ).owned()

    /**
     * True once any assistant block contains the text anywhere, not only as the whole block.
     */
    private fun answered(vm: CodexSessionViewModel, text: String) =
        vm.blocks.value.any { it.kind == CodexBlockKind.Assistant && it.text.contains(text) }

    /**
     * The server answers with the sent text in this echo form, so replied(vm, "hello") looks for
     * You said: "hello".
     */
    private fun replied(vm: CodexSessionViewModel, text: String) = answered(vm, "You said: \"$text\"")

    /** Sends [text] once the composer's send button is enabled (not while the session settings are read). */
    private fun send(vm: CodexSessionViewModel, text: String) {
        waitUntil("the send button") { !vm.modelSettings.state.value.blocksSend }
        vm.send(text)
    }

    /** A new task in [cwd], opened as the sidebar's new-session button opens it; returned once it replied. */
    private fun startedTask(connect: CodexConnectionViewModel, cwd: String, text: String): CodexSessionViewModel {
        // openNewSession must set openSession first; its key starts the session view model, and !!
        // fails the test if it is not set.
        connect.openNewSession(cwd)
        return session().also { vm ->
            vm.start(connect.openSession.value!!.key, cwd)
            send(vm, text)
            waitUntil("the new task's reply") { replied(vm, text) }
        }
    }

    @Test
    fun cx1WithProtectionOnThePhoneRegistersItsKeyBeforeTheInstallerAndTheMacIsRemoved() {
        // The takeover's approval and rejection are the screen's job (CodexScreenJobTest).
        runBlocking { prefs.setE2eEnabled(true) }
        val vm = connection()
        vm.enter()
        // Waits for the paired computer before checking the installer's registration.
        waitUntil("the paired computer") { vm.bridgeInfo.value?.active != null }
        waitUntil("the installer's registration") { vm.e2eInstallReady.value }
        assertFalse(vm.e2eInstallError.value)
        // Exactly one "codex" device key must be registered on the server.
        assertEquals(1, runBlocking { api.getDeviceKeys("codex") }.getJSONArray("keys").length())
        vm.removeDevice()
        waitUntil("the removal") { vm.bridgeInfo.value?.active == null }
    }

    @Test
    fun cx2TheSidebarListsSearchesRenamesAndArchivesATask() {
        val connect = connection()
        connect.enter()
        waitUntil("the bridge") { connect.bridgeOnline.value }
        // A subfolder named "codex-project" is made inside the temp directory, so the sidebar
        // folder title can be checked against that last path segment.
        val folder = Files.createTempDirectory("cx2").resolve("codex-project").toFile().apply { mkdirs() }.path
        startedTask(connect, folder, "plan the release")
        connect.refreshSidebar()
        waitUntil("the listed task") { connect.sessions.value.any { it.cwd == folder } }
        val listed = connect.sessions.value.first { it.cwd == folder }
        // An empty filter string is passed, so the section for this folder is built from the full
        // list.
        assertEquals("codex-project", makeCodexSidebarSections(connect.sessions.value, "").folders.first { it.projectPath == folder }.title)
        var search: CodexRemoteSearchOutcome? = null
        // searchComputer suspends, so it runs in the view model's scope and its result is polled
        // for.
        connect.viewModelScope.launch { search = connect.searchComputer(listed.key) }
        waitUntil("the search on the computer") { search != null }
        assertTrue(search!!.succeeded)
        // renameSession returns a Result; getOrThrow fails the test on a failed rename.
        val renamed = runBlocking { connect.renameSession(listed, "Release plan") }.getOrThrow()
        assertEquals("Release plan", renamed.codexSidebarTitle)
        runBlocking { connect.mutateSession(renamed, CodexSidebarAction.Archive) }.getOrThrow()
        // The archive shows up only after the list is refreshed, so it is polled for in the
        // archived section.
        waitUntil("the archived row") { makeCodexSidebarSections(connect.sessions.value, "").archived.any { it.key == listed.key } }
    }

    @Test
    fun cx3ATaskIsStartedFollowedUpQueuedAndInterrupted() {
        val connect = connection()
        connect.enter()
        waitUntil("the bridge") { connect.bridgeOnline.value }
        val vm = startedTask(connect, Files.createTempDirectory("cx3").toString(), "hello")
        val id = vm.currentSessionId.value
        // A real session id must have replaced the "new" placeholder once the first reply came in.
        assertTrue(id != "new" && id.isNotBlank())
        send(vm, "and again")
        waitUntil("the follow-up reply") { replied(vm, "and again") }
        // The follow-up must stay in the same session rather than start another.
        assertEquals(id, vm.currentSessionId.value)
        assertTrue(vm.blocks.value.none { it.failed })
        // A send while the turn waits on an approval is queued; interrupting the turn lets it run.
        send(vm, "approve: make")
        // The turn now waits on an approval request, which keeps it running.
        waitUntil("the waiting turn") { vm.controls.value.requests.isNotEmpty() }
        send(vm, "after the stop")
        // The send made during that wait lands in the queue instead of being sent.
        waitUntil("the queued send") { vm.queue.value.isNotEmpty() }
        vm.interruptTurn()
        waitUntil("the queued send's reply") { replied(vm, "after the stop") }
    }

    @Test
    fun cx4AnApprovalAFormAndAQuestionAreAnswered() {
        val connect = connection()
        connect.enter()
        waitUntil("the bridge") { connect.bridgeOnline.value }
        val vm = startedTask(connect, Files.createTempDirectory("cx4").toString(), "hello")
        send(vm, "approve: ls")
        waitUntil("the approval request") { vm.controls.value.requests.isNotEmpty() }
        // single() also checks that exactly one request is open.
        vm.answerPermission(vm.controls.value.requests.single().controlRequestId, true)
        waitUntil("the approved reply") { answered(vm, "Approved: ls") }
        waitUntil("the closed request") { vm.controls.value.requests.isEmpty() }
        // An MCP form and a question are answered too.
        send(vm, "form: who ships")
        waitUntil("the form") { vm.controls.value.requests.isNotEmpty() }
        vm.answerMcpForm(vm.controls.value.requests.single().controlRequestId, mapOf("name" to "Ana"))
        waitUntil("the answered form") { answered(vm, "Answered: Ana") }
        waitUntil("the closed form") { vm.controls.value.requests.isEmpty() }
        send(vm, "ask: ship today")
        waitUntil("the question") { vm.controls.value.requests.isNotEmpty() }
        // The answer is keyed by the question text, with a list of the chosen answers.
        vm.answerQuestion(vm.controls.value.requests.single().controlRequestId, mapOf("ship today" to listOf("yes")))
        waitUntil("the answered question") { answered(vm, "Answered: yes") }
    }

    @Test
    fun cx5TheSessionModelIsChangedAndTheThreadGoalPaused() {
        val connect = connection()
        connect.enter()
        waitUntil("the bridge") { connect.bridgeOnline.value }
        val vm = startedTask(connect, Files.createTempDirectory("cx5").toString(), "hello")
        val settings = vm.modelSettings
        settings.open(vm.currentSessionId.value)
        waitUntil("the session settings") {
            // The settings must be fresh, not changing, and have a catalog before a selection is
            // picked from them.
            settings.state.value.fresh && !settings.state.value.changing && settings.state.value.catalog.isNotEmpty()
        }
        // Only the effort differs from the current selection, so the assertion below shows the
        // change was applied.
        val other = settings.state.value.settings!!.selection.copy(effort = "high")
        settings.change(other)
        // A message appears once the change is settled, and the next assertion checks its text.
        waitUntil("the confirmed change") { !settings.state.value.changing && settings.state.value.message != null }
        assertEquals(other, settings.state.value.settings!!.selection)
        assertEquals("Updated for the next turn", settings.state.value.message)
        // The agent sets the thread goal; the phone pauses it.
        send(vm, "goal: ship the release")
        // The goal comes from the agent's reply, so it is polled for in the threadGoal state.
        waitUntil("the thread goal") { vm.threadGoal.state.value.goal?.objective == "ship the release" }
        vm.threadGoal.perform("pause")
        waitUntil("the paused goal") { vm.threadGoal.state.value.goal?.status == "paused" }
    }

    @Test
    fun cx6AFileIsPreviewedAndASubAgentsTranscriptRead() {
        val connect = connection()
        connect.enter()
        waitUntil("the bridge") { connect.bridgeOnline.value }
        val cwd = Files.createTempDirectory("cx6").toFile()
        // The file is written before the task starts, so it is already in the task's folder.
        File(cwd, "notes.md").writeText("# Notes\nShip it.\n")
        val vm = startedTask(connect, cwd.path, "read the notes")
        val devices = workDevices
        val pending = E2EPendingSendStore(context)
        // The preview view model takes the media cache and the KimiStore, OpenCodeStore, PiStore
        // and DshStore, all built from the same shared stores.
        val preview = CodexFilePreviewViewModel(
            context, api, MediaCacheRepository(context, store, auth), store,
            KimiStore(api, store, pending, devices, display, context), OpenCodeStore(api, store, pending, devices, display, context),
            PiStore(api, store, pending, devices, display, context), DshStore(api, store, pending, devices, display, context),
        ).owned()
        preview.load("notes.md", cwd.path, "codex", vm.currentSessionId.value)
        // Error ends the wait too, so a failed load shows up as the cast failing on the next line
        // rather than as a 15-second timeout.
        waitUntil("the preview") { preview.state.value is CodexFilePreviewState.Loaded || preview.state.value is CodexFilePreviewState.Error }
        val loaded = preview.state.value as CodexFilePreviewState.Loaded
        assertEquals("notes.md", loaded.preview.name)
        // The preview is read from its local copy, which must match the written file byte for
        // byte.
        assertEquals("# Notes\nShip it.\n", File(loaded.preview.localPath!!).readText())
        // A sub-agent's transcript opens from its row in the turn.
        send(vm, "delegate: sum up the notes")
        waitUntil("the sub-agent") { vm.blocks.value.any { it.subagent?.status == "completed" } }
        // The first block that has a subagent gives the thread id whose transcript is read.
        val child = vm.blocks.value.firstNotNullOf { it.subagent }.agentThreadId
        var transcript: CCTranscriptSlice? = null
        // loadSubagentTranscript suspends, so it runs in the view model's scope and its result is
        // polled for.
        vm.viewModelScope.launch { transcript = vm.loadSubagentTranscript(child, null, 80) }
        waitUntil("the sub-agent's transcript") { transcript != null }
        // The sub-agent's transcript must hold the server's echo of the delegated text.
        assertTrue(transcript!!.entries.any { it.text.orEmpty().contains("You said: \"sum up the notes\"") })
    }

    @Test
    fun cx7ASecondMessageSentWhileTheNewTaskIsCreatedComesBackToTheComposer() {
        val connect = connection()
        connect.enter()
        waitUntil("the bridge") { connect.bridgeOnline.value }
        val folder = Files.createTempDirectory("cx7").toString()
        connect.openNewSession(folder)
        val vm = session()
        vm.start(connect.openSession.value!!.key, folder)
        val restored = mutableListOf<String>()
        // Collecting starts before any send, so no restored draft is missed.
        vm.viewModelScope.launch { vm.draftRestores.collect { restored += it } }
        send(vm, "first")
        // The first task is still being created, so the second message is handed back, not dropped.
        assertFalse(vm.modelSettings.state.value.blocksSend)
        vm.send("second")
        // The second message must come back through draftRestores while the first task still gets
        // its reply.
        waitUntil("the second message back in the composer") { "second" in restored }
        waitUntil("the first task's reply") { replied(vm, "first") }
    }

    @Test
    fun cx9WithProtectionOnATaskIsCreatedAnsweredAndListedOpened() {
        // The account policy is turned on before the connection view model is built.
        runBlocking { E2EAccountCoordinator(auth, prefs, keys, E2EPendingSendStore(context), api, store).updatePolicy(true) }
        val connect = connection()
        connect.enter()
        waitUntil("the bridge") { connect.bridgeOnline.value }
        val folder = Files.createTempDirectory("cx9").toString()
        val vm = startedTask(connect, folder, "sealed plan")
        send(vm, "and again")
        waitUntil("the follow-up reply") { replied(vm, "and again") }
        connect.refreshSidebar()
        // The listed title must equal the first message, "sealed plan", with protection on.
        waitUntil("the listed task") { connect.sessions.value.any { it.cwd == folder && it.codexSidebarTitle == "sealed plan" } }
    }

    @Test
    fun cx10AServiceTierPickedInTheModelSheetChangesTheRunningTask() {
        val connect = connection()
        connect.enter()
        waitUntil("the bridge") { connect.bridgeOnline.value }
        val vm = startedTask(connect, Files.createTempDirectory("cx10").toString(), "hello")
        val settings = vm.modelSettings
        settings.open(vm.currentSessionId.value)
        waitUntil("the session settings") { settings.state.value.fresh && !settings.state.value.changing }
        val model = settings.state.value.settings!!.selection.model
        // A single model option that offers only the "flex" tier, so "flex" is the only tier that
        // can be applied.
        val options = listOf(EngineModelOption(model, null, "Echo", null, listOf(EngineServiceTier("flex", "Flex", null))))
        // The tier is applied through the same function the model switch sheet calls, with the
        // open settings and the session's new-session config.
        modelSwitchSheetApplyServiceTier(
            false, false, vm.newSessionConfig, options, "Echo", vm.newSessionConfig.codexEffort(), true,
            settings.state.value, settings, model, false, mutableStateOf(""), mutableStateOf(""), "flex",
        )
        // The assertion waits until the settings are no longer changing.
        waitUntil("the settled change") { !settings.state.value.changing }
        assertEquals("flex", settings.state.value.settings!!.selection.serviceTier)
    }
}
