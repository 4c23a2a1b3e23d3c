/*
 * Runs RemoteFileTaskEngine over a temporary directory, both through its published task list and
 * through the transfer sheet. The state helper waits up to five seconds for one task to reach a
 * wanted state, so each user action is checked only after the engine has applied it. The second
 * test attaches a sender that accepts every frame, opens the sheet, and only then declares host
 * capability V2, to see the sheet react to capabilities that arrive late.
 */
package com.belmevo.app.ui.remote.files

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belmevo.app.ui.login.composeRules
import com.belmevo.app.ui.login.newComposeRule
import com.belmevo.app.util.L10n
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** R7: pause, resume, cancel, retry and clearing of transfer tasks. */
@RunWith(RobolectricTestRunner::class)
class RemoteFileTasksTest {
    private val compose = newComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    /**
     * JUnit builds a new test object for each test, so each test gets its own temporary directory
     * and no files carry over.
     */
    private val dir = Files.createTempDirectory("remote-files").toFile()
    private val engine = RemoteFileTaskEngine(
        RemoteFileDirectoryTarget(File(dir, "downloads"), File(dir, "parts")),
        RemoteFileTransferEngine(RemoteFileTransferRole.Controller, RemoteFileTransferStorage.directory(File(dir, "downloads"), File(dir, "legacy"))),
    )

    private fun state(id: UUID, wanted: (RemoteFileTaskState?) -> Boolean) = runBlocking {
        // A null state means the task is no longer in the list, and this is how clearing is
        // checked.
        withTimeout(5_000) { engine.tasks.first { tasks -> wanted(tasks.firstOrNull { it.id == id }?.state) } }
    }

    @Test
    fun tasksFollowTheUsersActions() = runBlocking {
        val file = File(dir, "notes.txt").apply { writeText("hello") }
        // The request with an absolute destination path waits to run, while the one with the
        // relative "Desktop" path fails at once with Forbidden.
        val (kept, refused) = engine.upload(
            listOf(
                RemoteFileUploadRequest(RemoteFileLocalFile(file), "/Users/me/Desktop"),
                RemoteFileUploadRequest(RemoteFileLocalFile(file), "Desktop"),
            ),
        )
        state(kept) { it == RemoteFileTaskState.Waiting }
        state(refused) { it == RemoteFileTaskState.Failed(RemoteFileFailure.Forbidden) }

        engine.pause(kept)
        state(kept) { it == RemoteFileTaskState.Paused }
        engine.resume(kept)
        state(kept) { it == RemoteFileTaskState.Waiting }
        // Cancel is applied to a task that was paused and then resumed, and retry brings the
        // refused task back to Waiting.
        engine.cancel(kept)
        state(kept) { it == RemoteFileTaskState.Cancelled }
        engine.retry(refused)
        state(refused) { it == RemoteFileTaskState.Waiting }

        // Clearing removes the cancelled task but keeps the retried one, because that task is
        // waiting again.
        engine.clearFinished()
        state(kept) { it == null }
        assertEquals(listOf(refused), engine.tasks.value.map { it.id })
    }

    @Test
    fun theSheetOffersPausingOnceTheChannelNegotiatesAfterItOpened() {
        L10n.setLanguage("en")
        engine.attach(object : RemoteFileSender {
            // The sender reports every frame as sent, so the engine treats the channel as open
            // without any host behind it.
            override suspend fun send(frame: ByteArray) = true
        })
        compose.setContent { RemoteFileTransferSheet(engine, RemoteFileSheetLink(true, true), { _, _ -> emptyList() }, {}) }
        compose.onNodeWithText(L10n.RemoteFiles.transfersTab).performClick()
        compose.waitForIdle()
        // Before any capability is declared, the sheet shows no pause-all control.
        assertEquals(0, compose.onAllNodes(hasText(L10n.RemoteFiles.pauseAll)).fetchSemanticsNodes().size)
        // The host declares version 2 only now, while the sheet is open.
        engine.hostFeatures(listOf(RemoteFileTransferCapability.V2))
        // Waiting here until the engine has recorded capabilities means that if the button never
        // appears, the fault lies with the sheet and not the engine.
        runBlocking { withTimeout(5_000) { engine.capabilities.first { it != null } } }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(L10n.RemoteFiles.pauseAll)).fetchSemanticsNodes().isNotEmpty() }
    }
}
