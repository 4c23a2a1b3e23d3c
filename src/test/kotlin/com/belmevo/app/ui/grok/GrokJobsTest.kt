package com.belmevo.app.ui.grok

import androidx.lifecycle.ViewModelStore
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.service.StandInAccount
import com.belmevo.app.ui.cc.AgentDisplayMode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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

    @Test
    fun aNewSessionInAFolderSendsAndShowsTheReply() = account.run {
        runBlocking { api.refreshWorkConnections() }
        val keys = E2EKeyStore(context, store)
        val vm = GrokChatViewModel(api, auth, AgentDisplayMode(prefs, api, store), keys, E2ECodec(keys) { false }, prefs, context)
            .also { viewModels.put("grok", it) }
        vm.enter()
        waitUntil("the bound computer") { vm.firstLoadDone.value }
        vm.openDraft("/work/grok-project")
        vm.send("hello grok")
        waitUntil("the reply") { vm.blocks.value.any { !it.isUser && it.text.contains("You said: \"hello grok\"") } }
        assertEquals("/work/grok-project", vm.open.value!!.cwd)
        // A refresh that a newer one overtakes is dropped (refreshSessions answers false), so wait for the list itself.
        vm.refresh()
        waitUntil("the session list") { vm.sessions.value.any { it.cwd == "/work/grok-project" && it.key == vm.open.value!!.key } }
    }
}
