package com.belmevo.app.ui.remote.files

import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

/** R7: pause, resume, cancel, retry and clearing of transfer tasks. */
class RemoteFileTasksTest {
    private val dir = Files.createTempDirectory("remote-files").toFile()
    private val engine = RemoteFileTaskEngine(
        RemoteFileDirectoryTarget(File(dir, "downloads"), File(dir, "parts")),
        RemoteFileTransferEngine(RemoteFileTransferRole.Controller, RemoteFileTransferStorage.directory(File(dir, "downloads"), File(dir, "legacy"))),
    )

    private fun state(id: UUID, wanted: (RemoteFileTaskState?) -> Boolean) = runBlocking {
        withTimeout(5_000) { engine.tasks.first { tasks -> wanted(tasks.firstOrNull { it.id == id }?.state) } }
    }

    @Test
    fun tasksFollowTheUsersActions() = runBlocking {
        val file = File(dir, "notes.txt").apply { writeText("hello") }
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
        engine.cancel(kept)
        state(kept) { it == RemoteFileTaskState.Cancelled }
        engine.retry(refused)
        state(refused) { it == RemoteFileTaskState.Waiting }

        engine.clearFinished()
        state(kept) { it == null }
        assertEquals(listOf(refused), engine.tasks.value.map { it.id })
    }
}
