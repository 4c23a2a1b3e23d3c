package com.belmevo.app.ring

import androidx.room.Room
import com.belmevo.app.accessory.AccessoryIntentRouter
import com.belmevo.app.audio.OfflineFileStt
import com.belmevo.app.audio.SttUploader
import com.belmevo.app.ble.DeviceFeedback
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.local.AccountVoiceVault
import com.belmevo.app.data.local.DictionaryStore
import com.belmevo.app.data.local.QuanemexDatabase
import com.belmevo.app.data.subscription.QuanemexCloudGooglePlayPurchaseVerifier
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.service.StandInAccount
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cursor.CursorReliableDelivery
import com.belmevo.app.ui.cursor.CursorSessionStore
import com.belmevo.app.ui.dsh.DshStore
import com.belmevo.app.util.NetworkMonitor
import com.belmevo.app.voice.PhoneMicrophoneOwner
import com.belmevo.app.voice.VoiceCaptureManager
import com.belmevo.app.websocket.UnifiedWSManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Recordings the ring left on the phone, as the home screen's offline list sends or discards them. */
@RunWith(RobolectricTestRunner::class)
class RingOfflineRecordingTest {
    private val account = StandInAccount()
    private val db = Room.inMemoryDatabaseBuilder(account.context, QuanemexDatabase::class.java).allowMainThreadQueries().build()
    private val ring: RingManager = account.run {
        val keys = E2EKeyStore(context, store)
        val display = AgentDisplayMode(prefs, api, store)
        val ws = UnifiedWSManager(prefs, db.chatMessageDao(), SubscriptionRepository(auth, api, store, QuanemexCloudGooglePlayPurchaseVerifier(api), context), NetworkMonitor(context))
        val stt = SttUploader(auth, OfflineFileStt(context))
        val voice = VoiceCaptureManager(
            context, store, stt, db.voiceRecordingDao(), AccountVoiceVault(context), api, E2ECodec(keys) { false }, keys, display,
            DshStore(api, store, E2EPendingSendStore(context), devices, display, context), ws,
            CursorReliableDelivery(api, CursorSessionStore(context), prefs, keys, db.voiceRecordingDao(), store, NetworkMonitor(context)),
            AccessoryIntentRouter(display, prefs, store, ws), PhoneMicrophoneOwner(),
        )
        RingManager(context, api, auth, voice, DeviceFeedback(context), stt, DictionaryStore(context))
    }
    private val owner = account.auth.currentUserId!!
    /** One laced 20 ms Opus frame of silence, as the ring records it. */
    private val silence = byteArrayOf(3, 0xF8.toByte(), 0xFF.toByte(), 0xFE.toByte())

    @After
    fun tearDown() = account.close()

    /** A sealed record the ring has acked: what the offline list shows. */
    private fun keep(id: RecordingId, record: ByteArray) {
        val crc = RingProtocol.crc32(record)
        ring.store.putChunk(owner, RingProtocol.AudioChunk(id, 0, 0, record, crc))
        ring.store.recordSeal(owner, id, RingRecordStore.Seal(record.size.toLong(), 1, crc, RingProtocol.SealReason.RELEASE), 1_700_000_000, 1)
        ring.store.markAcked(owner, id, 2)
        account.waitUntil("the offline list") { ring.refreshOffline(); ring.offline.value.any { it.id == id } }
    }

    @Test
    fun discardedRecordingLeavesTheList() {
        val id = RecordingId("0".repeat(31) + "1")
        keep(id, silence)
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
        // The stand-in server has no speech recognition, so the transcript never comes back.
        val dao = db.voiceRecordingDao()
        account.waitUntil("the delivery") { runBlocking { dao.getById(id.uuid) } != null && ring.store.meta(owner, id)?.state == "pending" }
        assertEquals(40L, runBlocking { dao.getById(id.uuid) }!!.durationMs)
        assertNotNull(ring.store.complete(owner, id))
        account.waitUntil("the offline list") { ring.offline.value.any { it.id == id } }
    }
}
