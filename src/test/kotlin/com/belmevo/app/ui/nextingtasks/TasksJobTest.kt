/*
 * Drives the task store and the console inbox against the account that StandInAccount sets up.
 * Neither flow returns a result directly, so each test polls state flows with waitUntil. The first
 * test writes a task into the account's server-side task map and loads it through
 * QuanemexTaskStore. It then pauses the task and deletes it, and checks each step only once the
 * store has settled. The second test selects a computer, applies the account's end-to-end policy,
 * attaches a work session and sends a prompt. It then polls ConsoleInboxViewModel until the result
 * is listed and acknowledged.
 */
package com.belmevo.app.ui.nextingtasks

import com.belmevo.app.data.crypto.E2EAccountCoordinator
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.service.StandInAccount
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** T1 against the stand-in: a scheduled task paused and deleted; the quick console's inbox. */
@RunWith(RobolectricTestRunner::class)
class TasksJobTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own account, and tasks or
     * sessions from one test never reach the other.
     */
    private val cloud = StandInAccount()

    @After
    fun tearDown() = cloud.close()

    @Test
    fun aScheduledTaskIsPausedAndDeleted() {
        // The hosted agent makes tasks; the test puts one where it would.
        cloud.server.cloud.of(cloud.server.auth.account(StandInAccount.EMAIL)!!).tasks["t1"] = JsonParser.parseString(
            """{"id":"t1","name":"Water the plants","instructions":"remind me","enabled":true,"schedule":{"kind":"every","value":"1d"}}""",
        ).asJsonObject
        val store = QuanemexTaskStore(cloud.api, cloud.auth)
        // Loading runs asynchronously, so the test waits on loadState instead of relying on this
        // call having finished.
        store.refresh(force = true)
        cloud.waitUntil("the tasks") { store.loadState.value == QuanemexTaskLoadState.Loaded }
        // single() also fails the test unless exactly the one task written above was loaded.
        store.setEnabled(store.tasks.value.single(), false)
        // The wait needs the pending action gone as well as enabled false, so the assert below
        // reads the state after the pause has settled.
        cloud.waitUntil("the pause") { store.pendingActions.value.isEmpty() && store.task("t1")?.enabled == false }
        // A disabled task is expected to resolve to "paused".
        assertEquals("paused", store.task("t1")!!.resolvedState)
        var deleted = false
        // delete reports through a callback, and the test takes its Boolean as the outcome.
        store.delete(store.task("t1")!!) { deleted = it }
        cloud.waitUntil("the delete") { deleted }
        // After a successful delete the store is expected to count t1 as confirmed missing, not
        // just absent from the list.
        assertTrue(store.isConfirmedMissing("t1"))
    }

    @Test
    fun theQuickConsoleListsAnAgentsResultAndAcknowledgesIt() {
        // The assert guards the setup, because everything below needs this computer to be the
        // selected one.
        assertTrue(cloud.devices.selectComputer("computer-stand-in", cloud.store.state.value.account))
        runBlocking {
            // As the app does after sign-in: the account's end-to-end policy (off on the stand-in) applies.
            E2EAccountCoordinator(cloud.auth, cloud.prefs, cloud.keys, E2EPendingSendStore(cloud.context), cloud.api, cloud.store).activate()
            cloud.api.refreshWorkConnections()
            // Attaching with "new" is expected to create a session, and its id is where the prompt
            // is sent.
            val session = cloud.api.ccAttach("new", "/Users/ana/work").createdSessionId!!
            cloud.api.ccSend(session, "tidy the readme")
        }
        val vm = ConsoleInboxViewModel(cloud.api, cloud.auth, cloud.devices)
        cloud.waitUntil("the agent's result") {
            // Starts a refresh only when none is in flight, so each poll adds at most one request.
            if (!vm.state.value.loading) vm.refresh()
            vm.state.value.entries.isNotEmpty()
        }
        val entry = vm.state.value.entries.first()
        // The result is expected to come from the "cc" source, the kind of work ccSend started.
        assertEquals("cc", entry.work.source)
        vm.acknowledge(entry)
        // The acknowledgement is also asynchronous, so the test waits until the first entry's
        // state reads "acknowledged".
        cloud.waitUntil("the acknowledgement") { vm.state.value.entries.firstOrNull()?.state == "acknowledged" }
    }
}
