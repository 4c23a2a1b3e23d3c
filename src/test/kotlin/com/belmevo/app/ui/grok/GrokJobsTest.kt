package com.belmevo.app.ui.grok

import android.os.Looper
import androidx.lifecycle.ViewModelStore
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.service.StandInAccount
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.stubs.server.Agent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The Grok job against the stand-in server, through the view model GrokChatScreen uses. */
@RunWith(RobolectricTestRunner::class)
class GrokJobsTest {
    private val account = StandInAccount()
    private val viewModels = ViewModelStore()

    /**
     * Leaves and clears the view model as its screen and owner do, so none of its work outlives the test (leaving
     * puts the display mode back, else the stored Grok mode opens the next test's chat in Grok).
     */
    @After
    fun tearDown() {
        (viewModels["grok"] as GrokChatViewModel?)?.exit()
        viewModels.clear()
        account.close()
    }

    /** The view model as GrokChatScreen gets it, entered and bound to the stand-in computer. */
    private fun enteredViewModel(): GrokChatViewModel = account.run {
        runBlocking { api.refreshWorkConnections() }
        val keys = E2EKeyStore(context, store)
        GrokChatViewModel(api, auth, AgentDisplayMode(prefs, api, store), keys, E2ECodec(keys) { false }, prefs, context)
            .also { viewModels.put("grok", it) }
            .also { vm -> vm.enter(); waitUntil("the bound computer") { vm.firstLoadDone.value } }
    }

    /** Waits as [StandInAccount.waitUntil] does, but lets the main thread's clock run, so its `delay`s fire. */
    private fun waitWithClock(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    private fun GrokChatViewModel.replied(text: String) = blocks.value.any { !it.isUser && it.text.contains(text) }

    /** Opens a new session in a folder and sends [prompt] in it. */
    private fun GrokChatViewModel.newSession(prompt: String) {
        openDraft("/work/grok-project")
        send(prompt)
        account.waitUntil("the sent turn") { open.value?.key?.let { !GrokNewSessionPolicy.isDraft(it) } == true && blocks.value.any { it.isUser } }
    }

    @Test
    fun aNewSessionInAFolderSendsAndShowsTheReply() = account.run {
        val vm = enteredViewModel()
        vm.openDraft("/work/grok-project")
        vm.send("hello grok")
        waitUntil("the reply") { vm.replied("You said: \"hello grok\"") }
        assertEquals("/work/grok-project", vm.open.value!!.cwd)
        // A refresh that a newer one overtakes is dropped (refreshSessions answers false), so wait for the list itself.
        vm.refresh()
        waitUntil("the session list") { vm.sessions.value.any { it.cwd == "/work/grok-project" && it.key == vm.open.value!!.key } }
    }

    @Test
    fun aSessionIsRenamedAndMarkedSeenWhenOpened() = account.run {
        val vm = enteredViewModel()
        vm.newSession("hi")
        waitUntil("the reply") { vm.replied("You said: \"hi\"") }
        val key = vm.open.value!!.key
        vm.refresh()
        waitUntil("the unread turn") { vm.sessions.value.any { it.key == key && it.hasUnreadTurn } }
        val renamed = runBlocking { vm.renameSession(vm.sessions.value.first { it.key == key }, "Renamed") }.getOrThrow()
        assertEquals("Renamed", renamed.displayName)
        assertEquals("Renamed", vm.open.value!!.displayName)
        vm.openSession(renamed)
        waitUntil("the seen session") { vm.sessions.value.any { it.key == key && !it.hasUnreadTurn } }
    }

    @Test
    fun aPermissionIsAnsweredTheModeModelAndEffortSetAndATurnCancelled() = account.run {
        val vm = enteredViewModel()
        vm.setDraftModel(Agent.MODEL)
        vm.setDraftEffort("high")
        vm.setDraftPermissionMode("ask")
        vm.newSession("run: ls")
        waitUntil("the permission prompt") { vm.pending.value?.title == "Run ls" }
        vm.answerPending(allow = true)
        waitWithClock("the allowed run") { vm.replied("Ran: ls") }
        vm.refresh()
        waitUntil("the session's settings") { vm.sessions.value.any { it.key == vm.open.value!!.key && it.effort == "high" && it.model == Agent.MODEL } }
        vm.setPermissionMode("always-approve")
        waitUntil("the switched mode") { vm.permissionSwitching.value == null && vm.composerPermission(vm.open.value) == "always-approve" }
        vm.send("run: build")
        waitUntil("the running turn") { vm.isWorking.value }
        vm.cancelTurn()
        waitUntil("the stopped turn") { !vm.isWorking.value }
        assertEquals(null, vm.pending.value)
    }
}
