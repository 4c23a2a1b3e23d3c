/*
 * Drives the ring manager's offline-recording path. Each test writes a sealed, acked record into
 * the ring store for the signed-in owner, waits for it to appear in the offline list, then sends
 * or discards it. It then watches the store, the voice-recording table and the socket. Records are
 * laced frames, each preceded by a length byte. Sending silence stores a voice recording but
 * leaves the record pending. Speech reaches the agent and leaves the list. A protocol-3 record
 * becomes a draft that a callback places into a composer.
 */
package com.belmevo.app.ring

import androidx.room.Room
import com.belmevo.app.data.local.QuanemexDatabase
import com.belmevo.app.service.StandInAccount
import com.belmevo.app.voice.spokenOpusFrames
import com.belmevo.app.websocket.UnifiedWSManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * DV2: recordings the ring left on the phone, as the home screen's offline list sends or discards
 * them: speech reaches the current agent, a protocol-3 recording becomes a draft in the chosen
 * conversation's composer.
 */
@RunWith(RobolectricTestRunner::class)
class RingOfflineRecordingTest {
    private val account = StandInAccount()
    private val db = Room.inMemoryDatabaseBuilder(account.context, QuanemexDatabase::class.java).allowMainThreadQueries().build()
    private lateinit var socket: UnifiedWSManager
    /**
     * The socket the ring is built with is also kept in socket, so a test can collect agent
     * replies from that same connection.
     */
    private val ring: RingManager = ringManager(account, db, account.connect(relay = true).also { socket = it })
    /**
     * Every store call below is keyed by this owner.
     */
    private val owner = account.auth.currentUserId!!
    /** One laced 20 ms Opus frame of silence, as the ring records it. */
    private val silence = byteArrayOf(3, 0xF8.toByte(), 0xFF.toByte(), 0xFE.toByte())

    @After
    fun tearDown() = account.close()

    /** A sealed record the ring has acked: what the offline list shows. */
    private fun keep(id: RecordingId, record: ByteArray) {
        // The record is split into 256-byte chunks, and the last chunk may be shorter; a 4-byte
        // silence record is one chunk.
        val chunks = record.toList().chunked(256) { it.toByteArray() }
        // Each chunk carries its index, its byte offset (index times 256) and the CRC-32 of its
        // own bytes.
        chunks.forEachIndexed { i, data -> ring.store.putChunk(owner, RingProtocol.AudioChunk(id, i.toLong(), i * 256L, data, RingProtocol.crc32(data))) }
        // The seal states the total size, the chunk count and the CRC-32 of the whole record, so
        // it has to agree with the chunks just written.
        val seal = RingRecordStore.Seal(record.size.toLong(), chunks.size.toLong(), RingProtocol.crc32(record), RingProtocol.SealReason.RELEASE)
        ring.store.recordSeal(owner, id, seal, 1_700_000_000, 1)
        ring.store.markAcked(owner, id, 2)
        // refreshOffline runs inside the wait, so each poll rereads the store.
        account.waitUntil("the offline list") { ring.refreshOffline(); ring.offline.value.any { it.id == id } }
    }

    @Test
    fun discardedRecordingLeavesTheList() {
        // Ids are 32 characters long, and the last digit keeps each test's recording separate.
        val id = RecordingId("0".repeat(31) + "1")
        keep(id, silence)
        // Discarding through the view model marks the record deleted, drops its complete bytes and
        // sets no draft error.
        RingViewModel(ring, account.prefs, account.auth).discard(ring.offline.value.single())
        account.waitUntil("the discard") { ring.offline.value.isEmpty() }
        assertEquals("deleted", ring.store.meta(owner, id)?.state)
        assertNull(ring.store.complete(owner, id))
        assertNull(ring.draftError.value)
    }

    @Test
    fun sentRecordingIsKeptInTheVoiceHistoryAndStaysOfflineUntilTranscribed() {
        val id = RecordingId("0".repeat(31) + "2")
        keep(id, silence + silence)
        ring.sendOffline(id)
        // Silence gives no transcript, so nothing is sent to the agent.
        val dao = db.voiceRecordingDao()
        // Both conditions are polled: the voice row exists, and the record is back to pending
        // because no transcript came out.
        account.waitUntil("the delivery") { runBlocking { dao.getById(id.uuid) } != null && ring.store.meta(owner, id)?.state == "pending" }
        // Two 20 ms frames give the stored 40 ms.
        assertEquals(40L, runBlocking { dao.getById(id.uuid) }!!.durationMs)
        // The complete record is still in the store after the failed delivery.
        assertNotNull(ring.store.complete(owner, id))
        account.waitUntil("the offline list") { ring.offline.value.any { it.id == id } }
    }

    @Test
    fun spokenRecordingReachesTheCurrentAgent() {
        val replies = CopyOnWriteArrayList<String>()
        // Unconfined runs the collector at once on this thread until it first suspends, so it is
        // already listening before the send.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { socket.agentMessage.collect { replies += it.content } }
        val id = RecordingId("0".repeat(31) + "3")
        keep(id, spoken("hi ring"))
        ring.sendOffline(id)
        account.waitUntil("the agent's reply") { replies.isNotEmpty() }
        collector.cancel()
        // The reply quotes the transcript and counts its two words.
        assertEquals("You said: \"hi ring\" (2 words).", replies.single())
        account.waitUntil("the sent state") { runBlocking { db.voiceRecordingDao().getById(id.uuid) }?.sendStatus == "sent" }
        assertEquals("hi ring", runBlocking { db.voiceRecordingDao().getById(id.uuid) }!!.transcript)
        // Once sent, the record leaves the offline list.
        account.waitUntil("the offline list") { ring.refreshOffline(); ring.offline.value.none { it.id == id } }
    }

    @Test
    fun draftForTheChosenConversationIsTranscribedAndPlacedInItsComposer() {
        val target = RingConversation("cloud", "main", "")
        ring.selectDraftConversation(target)
        // The selection lands asynchronously, so the test waits for it before sending.
        account.waitUntil("the chosen conversation") { ring.draftConversation.value == target }
        val id = RecordingId("0".repeat(31) + "4")
        keep(id, spoken("hi ring"))
        // Marking the record as protocol 3 makes sending produce a draft instead of an agent
        // message.
        ring.store.setProtocol(owner, id, 3)
        ring.sendOffline(id)
        // The draft phase reaches ready once transcribed, then placed after placeDraft.
        account.waitUntil("the draft") { ring.store.meta(owner, id)?.draft?.phase == "ready" }
        assertEquals("hi ring", ring.store.meta(owner, id)!!.draft!!.text)
        var composer = "Note:"
        // The callback receives the composer text "Note:" and the transcript, writes "Note: hi
        // ring" and returns true with the new text.
        ring.placeDraft(id, target, composer) { before, text -> composer = "$before $text"; true to composer }
        account.waitUntil("the placement") { ring.store.meta(owner, id)?.draft?.phase == "placed" }
        assertEquals("Note: hi ring", composer)
    }

    /** [text] as the ring records it: laced 20 ms Opus frames. */
    private fun spoken(text: String): ByteArray =
        spokenOpusFrames(text).fold(ByteArray(0)) { record, frame -> record + byteArrayOf(frame.size.toByte()) + frame }
}
