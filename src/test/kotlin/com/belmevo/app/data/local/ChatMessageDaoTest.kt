/*
 * Tests the chat message DAO against an in-memory Room database built for each test instance and
 * closed after each test. One test checks the newest-window and keysBefore paging queries on rows
 * with tied timestamps plus a row from a second session. The other checks that
 * acknowledgeIfCurrent re-keys a pending row only when its guard lambda returns true.
 */
package com.belmevo.app.data.local

import androidx.room.Room
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.websocket.MessageAttachment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Chat history in Room: paging windows and the send acknowledgement. */
@RunWith(RobolectricTestRunner::class)
class ChatMessageDaoTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts from an empty
     * database.
     */
    private val db = Room.inMemoryDatabaseBuilder(
        RuntimeEnvironment.getApplication(), QuanemexDatabase::class.java,
    ).build()
    private val dao = db.chatMessageDao()

    @After fun close() = db.close()

    /**
     * The content equals the id, and the session defaults to "main".
     */
    private fun row(id: String, ts: Long, session: String = "main") =
        ChatMessage(messageId = id, role = "user", content = id, timestamp = ts, sessionKey = session)

    @Test
    fun newestWindowKeepsTheLatestRowsOfOneSessionInOrder() = runBlocking {
        // Rows "c" and "b" share timestamp 2 and are inserted out of id order to exercise the
        // tiebreak, and "x" belongs to another session.
        dao.insertAll(listOf(row("a", 1), row("c", 2), row("b", 2), row("d", 3), row("x", 9, "other")))
        // Main holds four rows and the limit is 3, so the oldest row, "a" at timestamp 1, drops
        // out, and the window comes back oldest first.
        val window = dao.newestWindow("cloud", "main", 3).first()
        // Equal timestamps are ordered by messageId; the other session never leaks in.
        assertEquals(listOf("b", "c", "d"), window.map { it.messageId })
        // The cursor is timestamp 3 with id "d", and the limit is 2: the earlier rows are a, b and
        // c, and going newest first gives c and then b.
        assertEquals(listOf("c", "b"), dao.keysBefore("cloud", "main", 3, "d", 2).map { it.messageId })
        // Row "a" at timestamp 1 is the oldest row in main, so nothing comes before it.
        assertFalse(dao.hasRowsBefore("cloud", "main", 1, "a"))
    }

    @Test
    fun acknowledgementReKeysThePendingRowOnlyWhileCurrent() = runBlocking {
        val staged = MessageAttachment.encodeList(
            listOf(MessageAttachment("https://m/1", "image/png", "p.png", localPath = "/tmp/p.png")),
        )
        dao.insert(row("local-1", 5).copy(sendStatus = "sending", attachmentsJson = staged))

        // When the guard returns false, nothing changes, and the row stays "sending" under its
        // local id.
        assertFalse(dao.acknowledgeIfCurrent("local-1", "srv-1", "cloud", "main", true) { false })
        assertEquals("sending", dao.getMessage("cloud", "main", "local-1")?.sendStatus)

        // When the guard returns true, the row moves to the server id, its status is cleared,
        // targetDelivered is set, and the staged attachment loses its localPath.
        assertTrue(dao.acknowledgeIfCurrent("local-1", "srv-1", "cloud", "main", true) { true })
        assertNull(dao.getMessage("cloud", "main", "local-1"))
        val acked = dao.getMessage("cloud", "main", "srv-1")!!
        assertNull(acked.sendStatus)
        assertTrue(acked.targetDelivered)
        assertNull(MessageAttachment.decodeList(acked.attachmentsJson).single().localPath)
        // A row of another session is never acknowledged.
        assertFalse(dao.acknowledgeIfCurrent("srv-1", "srv-2", "cloud", "other", false) { true })
    }
}
