/*
 * Runs CursorConnectionViewModel, wired as the app wires it, against the server of a
 * StandInAccount. It covers task creation and listing, permissions, cancel, pin and archive,
 * review and merge, and the computer's binding. Building vm first makes an E2E key store and
 * activates the account's E2E policy. It then makes a CursorSessionStore, an in-memory Room voice
 * recording DAO and the CursorReliableDelivery that the view model and tearDown share. Most tests
 * begin with newTask. Every step waits on the view model's flows, because its calls return before
 * the server answers.
 */
package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModelStore
import androidx.room.Room
import com.belmevo.app.data.crypto.E2EAccountCoordinator
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.local.QuanemexDatabase
import com.belmevo.app.service.CursorOngoingNotifier
import com.belmevo.app.service.StandInAccount
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.util.NetworkMonitor
import com.belmevo.stubs.server.bridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Cursor jobs against the stand-in server, through the view model the Cursor screens use. */
@RunWith(RobolectricTestRunner::class)
class CursorJobsTest {
    /**
     * Its api, auth, store, prefs and context feed everything vm builds, and account.close in
     * tearDown ends the whole setup.
     */
    private val account = StandInAccount()
    private val viewModels = ViewModelStore()
    /**
     * Assigned while vm is built, so the view model and tearDown hold the same delivery.
     */
    private lateinit var delivery: CursorReliableDelivery
    private val vm = account.run {
        val keys = E2EKeyStore(context, store)
        // As the chat screen does after sign-in: the account's E2E policy (off on the stand-in server).
        onMain { E2EAccountCoordinator(auth, prefs, keys, E2EPendingSendStore(context), api, store).activate() }
        // This local store shadows the account's store. this.store still names the account's
        // store, so the delivery and the view model each receive both stores.
        val store = CursorSessionStore(context)
        // allowMainThreadQueries lets the DAO be used from the main thread. Only the voice
        // recording DAO is handed on.
        val dao = Room.inMemoryDatabaseBuilder(context, QuanemexDatabase::class.java).allowMainThreadQueries().build().voiceRecordingDao()
        delivery = CursorReliableDelivery(api, store, prefs, keys, dao, this.store, NetworkMonitor(context))
        // Putting it in the ViewModelStore means clear in tearDown calls its onCleared, as a real
        // owner would.
        CursorConnectionViewModel(
            context, api, AgentDisplayMode(prefs, api, this.store), keys, prefs, store, delivery,
            CursorOngoingNotifier(context), this.store,
        ).also { viewModels.put("cursor", it) }
    }

    /**
     * Leaves and clears the view model as its screen and owner do (leaving puts the display mode back, else the
     * stored Cursor mode opens the next test's chat in Cursor) and stops the delivery's checks.
     */
    @After
    fun tearDown() {
        // The steps run in order. The view model leaves and is cleared, then the delivery's checks
        // are paused, and the account closes last.
        vm.exit()
        viewModels.clear()
        onMain { delivery.pauseForAccountReset() }
        account.close()
    }

    /** Runs a suspending call of the view model on the main thread, as the screens do, and waits for it. */
    private fun <T> onMain(call: suspend () -> T): T {
        // async on Dispatchers.Main starts the call on the main thread. waitUntil polls until it
        // completes, so runBlocking only collects the result, and await rethrows any failure.
        val result = CoroutineScope(Dispatchers.Main).async { call() }
        account.waitUntil("the call") { result.isCompleted }
        return runBlocking { result.await() }
    }

    private fun replied(text: String) =
        vm.state.value?.transcript.orEmpty().any { it.kind == "assistant" && it.text.contains(text) }

    /** Starts a new task from the start page (as the chat screen does) and waits for its reply. */
    private fun newTask(prompt: String): CursorSession {
        vm.enter()
        // Creation is allowed only once canCreateTask is true. requestNewTask and enterNew set the
        // workspace of a task that does not exist yet, and send creates it. The server's You said
        // reply shows the prompt arrived.
        account.waitUntil("the ready bridge") { vm.canCreateTask.value }
        vm.requestNewTask()
        vm.enterNew("/work/cursor-project")
        assertTrue(onMain { vm.send(prompt) })
        account.waitUntil("the reply") { replied("You said: \"$prompt\"") }
        return vm.selected.value!!
    }

    @Test
    fun aNewTaskIsCreatedListedAndOpened() {
        val task = newTask("hello cursor")
        // forceRefreshAndWait must report success. The list then holds only this task, with the
        // workspace given at creation.
        assertTrue(onMain { vm.forceRefreshAndWait() })
        val listed = vm.sessions.value.single()
        assertEquals("/work/cursor-project", listed.workspace)
        vm.showSessions()
        vm.select(listed)
        account.waitUntil("the history of the listed task") { replied("You said: \"hello cursor\"") }
        assertEquals(task.workspace, vm.selected.value!!.workspace)
    }

    @Test
    fun aPermissionRequestIsAnsweredAndTheTurnGoesOn() {
        newTask("hi")
        // run: ls makes the server ask permission. Answering with optionId allow lets the command
        // run and must leave no control behind.
        assertTrue(onMain { vm.send("run: ls") })
        account.waitUntil("the permission request") { vm.state.value?.controls.orEmpty().isNotEmpty() }
        val request = vm.state.value!!.controls.single()
        assertEquals("Run ls", request.title)
        vm.respond(request, JSONObject().put("optionId", "allow"))
        account.waitUntil("the allowed run") { replied("Ran: ls") }
        assertTrue(vm.state.value!!.controls.isEmpty())
    }

    @Test
    fun cancelStopsTheRunningTurn() {
        newTask("hi")
        assertTrue(onMain { vm.send("run: build") })
        // The control raised by run: build shows the turn is running. cancel must bring the phase
        // to IDLE without a Ran: build reply.
        account.waitUntil("the running turn") { vm.state.value?.controls.orEmpty().isNotEmpty() }
        vm.cancel()
        account.waitUntil("the stopped turn") { vm.state.value?.phase == CursorSessionPhase.IDLE }
        assertTrue(!replied("Ran: build"))
    }

    @Test
    fun aSessionIsPinnedArchivedAndItsRequestShownInTheInbox() {
        val task = newTask("hi")
        // Pin and archive each reach the server and come back through the session list. The inbox
        // is read after refresh, and the archived session's request must appear in it with its
        // title.
        vm.mutateSidebar(task, pin = true)
        account.waitUntil("the pinned row") { vm.sessions.value.any { it.id == task.id && it.pinned } }
        vm.mutateSidebar(task, archive = true)
        account.waitUntil("the archived row") { vm.sessions.value.any { it.id == task.id && it.archived } }
        assertTrue(onMain { vm.send("run: ls") })
        account.waitUntil("the permission request") { vm.state.value?.controls.orEmpty().isNotEmpty() }
        vm.refresh()
        account.waitUntil("the inbox") { vm.requests.value.any { it.sessionId == task.id && it.title == "Run ls" } }
    }

    @Test
    fun changesAreReviewedAndMerged() {
        newTask("hi")
        vm.requestReview()
        // The merge starts only once the review has a confirmationToken. It is finished when
        // mergingReview is false and no pull request number remains, and it must leave no error.
        account.waitUntil("the review") { vm.state.value?.review?.confirmationToken != null }
        vm.mergeReview(vm.state.value!!.review!!)
        account.waitUntil("the merged review") { !vm.mergingReview.value && vm.state.value?.review?.pullRequestNumber == null }
        assertEquals(null, vm.error.value)
    }

    @Test
    fun theStatusFollowsTheBindingOfTheComputer() {
        // Unbinding the cursor mode makes the phase BRIDGE_MISSING and blocks task creation. Once
        // the bridge on the server has an active row, a refresh must find the bridge ready, allow
        // creation and set everBound.
        onMain { account.api.unbindMode("cursor") }
        vm.enter()
        account.waitUntil("the missing bridge") { vm.phase.value == CursorConnectionPhase.BRIDGE_MISSING }
        assertTrue(!vm.canCreateTask.value)
        // The computer runs the pairing command the app shows, and the next check finds it bound.
        val bridge = account.server.run { cloud.of(account(StandInAccount.EMAIL)!!) }.bridge("cursor")
        bridge.active = bridge.row("bridge-cursor-2")
        vm.refresh()
        account.waitUntil("the bound computer") { vm.phase.value.isReady && vm.canCreateTask.value && vm.everBound.value }
    }
}
