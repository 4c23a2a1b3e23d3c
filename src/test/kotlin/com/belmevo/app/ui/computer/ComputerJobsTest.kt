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
import com.belmevo.app.service.PushVisibilityReporter
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.computerfocus.ComputerFocusHintViewModel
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
    private val context = ApplicationProvider.getApplicationContext<Context>().also { TestAndroidKeyStore.install() }

    @After
    fun tearDown() {
        // The process-wide DataStore outlives the test: writes started on the main thread finish
        // before its looper goes away (else every later write hangs), then the stored mode goes.
        val cleared = CoroutineScope(Dispatchers.IO).async { context.dataStore.edit { it.clear() } }
        waitUntil("the preferences") { cleared.isCompleted }
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    /**
     * Polls done, idling the main looper on each pass so posted work and main-dispatcher
     * coroutines advance, and fails naming the wait after 15 seconds.
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private val accounts = AccountSubscriptionStore()
    private val auth = SupabaseAuth(context, accounts)
    private val prefs = PreferencesManager(context, accounts)
    private val devices = AgentWorkDeviceStore(context, accounts)
    private val keys = E2EKeyStore(context, accounts)
    /**
     * All stores, auth and the API share one AccountSubscriptionStore; the codec gets a lambda
     * that always returns false.
     */
    private val api = QuanemexCloudAPI(context, auth, prefs, keys, E2ECodec(keys) { false }, devices, MediaCacheRepository(context, accounts, auth))

    private fun signIn() {
        server.addAccount("ana@mail.example", "secret12")
        // runBlocking waits for the sign-in, and getOrThrow fails the test if it was refused.
        runBlocking { auth.signInWithEmail("ana@mail.example", "secret12").getOrThrow() }
    }

    private fun computerAgent(): ComputerViewModel {
        signIn()
        val model = ComputerViewModel(api, prefs, AgentDisplayMode(prefs, api, accounts), auth, ComputerPaperCache(context))
        model.selectComputer("computer-stand-in")
        // The screen's paper observation probes the chosen computer; here the probe is asked for.
        model.probe()
        waitUntil("the computer") { model.sourceDeviceId.value == "computer-stand-in" && model.online.value }
        return model
    }

    @Test
    fun chatWithTheComputerAgentAndReloadTheConversation() {
        val model = computerAgent()
        // send answers at once; the session id appears and sending clears only later, hence the
        // wait.
        assertTrue(model.send("hello there"))
        waitUntil("the conversation") { model.sessionId.value.isNotBlank() && !model.sending.value }
        // The reply is read from a reload of the session, not from the send.
        model.loadSession(model.sessionId.value)
        waitUntil("the reply") { model.messages.value.any { it.role == "assistant" } }
        // The expected reply quotes the text and counts its words: hello there gives 2.
        assertEquals("You said: \"hello there\" (2 words).", model.messages.value.last { it.role == "assistant" }.text)

        val id = model.sessionId.value
        // After starting a new session, the reloaded list must still hold the finished one.
        model.newSession()
        model.reloadSessions()
        waitUntil("the session list") { model.sessions.value.any { it.id == id } }
    }

    @Test
    fun theComputerAgentRunsACommandOnceApproved() {
        val model = computerAgent()
        assertTrue(model.send("run: ls"))
        waitUntil("the conversation") { model.sessionId.value.isNotBlank() && !model.sending.value }
        model.loadSession(model.sessionId.value)
        // The approval's reason is the command after run:, here ls.
        waitUntil("the approval") { model.pendingApproval.value?.reason == "ls" }
        // Answering settles the approval state, but the run shows only after another load.
        model.answerApproval("allowed-once")
        waitUntil("the answer") { model.approvalState.value is ComputerApprovalState.Settled }
        model.loadSession(model.sessionId.value)
        waitUntil("the run") { model.messages.value.any { it.text == "Ran: ls" } && model.pendingApproval.value == null }
    }

    @Test
    fun aLinkTaskIsFollowedAndApproved() {
        val model = computerAgent()
        assertTrue(model.send("delegate: tidy the logs"))
        waitUntil("the conversation") { model.sessionId.value.isNotBlank() && !model.sending.value }
        model.loadSession(model.sessionId.value)
        // The delegated task comes back as a message carrying link JSON, decoded into a Delegate
        // payload.
        waitUntil("the link") { model.messages.value.any { it.linkJson != null } }
        val link = model.decodeLink(model.messages.value.first { it.linkJson != null }.linkJson) as ComputerLinkPayload.Delegate
        // The follower reports on the task once it is in the visible set.
        model.linkFollower.setVisible(setOf(link.linkTaskId), emptyMap())
        waitUntil("the ask") { model.linkFollower.views.value[link.linkTaskId]?.status == "needs_human" }
        // approve runs as a coroutine on Main and is driven through the looper while the test also
        // waits for the task to reach completed.
        val answered = CoroutineScope(Dispatchers.Main).async { model.linkFollower.approve(link.linkTaskId, "allowed-once") }
        waitUntil("the task's end") { answered.isCompleted && model.linkFollower.views.value[link.linkTaskId]?.status == "completed" }
        assertEquals("Ran: tidy the logs", model.linkFollower.views.value[link.linkTaskId]?.card?.result)
        model.linkFollower.stopAll()
    }

    /** CO2: the hint offers the session the computer worked in last, and switching to it ends the hint. */
    @Test
    fun theFocusHintLeadsToTheComputersLastSession() {
        signIn()
        waitUntil("the account") { accounts.state.value.account.userId != null }
        // Selecting the computer takes the signed-in account, hence the wait above.
        assertTrue(devices.selectComputer("computer-stand-in", accounts.state.value.account))
        // A session is created through the API so the computer has a last session to offer.
        val created = CoroutineScope(Dispatchers.IO).async { api.createGrokSession("/work/project", "default", null, null) }
        waitUntil("the session") { created.isCompleted }
        val sessionId = runBlocking { created.await() }.sessionId
        val hints = ComputerFocusHintViewModel(api, accounts, devices, PushVisibilityReporter(context, api, accounts))
        // After onForeground, the test waits for a hint to head the queue.
        hints.onForeground()
        waitUntil("the hint") { hints.queue.value.current != null }
        val hint = hints.queue.value.current!!
        hints.beginConfirm(hint.id)
        // The switch target is the session just created, and finishing it with opened true removes
        // the hint from the queue.
        assertEquals(sessionId, hints.startSwitch(hint.id)?.sessionId)
        assertTrue(hints.finishSwitch(hint.id, opened = true))
        assertEquals(null, hints.queue.value.current)
    }
}
