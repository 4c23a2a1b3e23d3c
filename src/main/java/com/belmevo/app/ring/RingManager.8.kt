package com.belmevo.app.ring

import android.content.Context
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.util.L10n
import com.belmevo.app.voice.ExternalAudioTarget
import com.belmevo.app.voice.VoiceCaptureManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class RingManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val voice: VoiceCaptureManager,
    private val auth: SupabaseAuth
) : RingLink.Listener {
    companion object {
        private const val MaxHealthBytes = 512L * 1024
        private const val MaxHealthChunks = 2048L
    }
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    @Volatile private var transportSession = 0L
    private val store = RingRecordStore(context)
    private val healthStore = RingRecordStore(context, store.protectedDirectory())
    private var healthStream = false
    @Volatile private var authorizedOwner: String? = null
    private var hardwareId: String? = null
    private val _healthSavedAt = MutableStateFlow(0L)
    private val _lost = MutableStateFlow(0)
    private val _draftError = MutableStateFlow<String?>(null)
    @Volatile private var protocolVersion = 0

    // Health records are keyed by the authorized owner and the ring's hardware id.
    private fun getHealthOwner(): String? {
        // Yields null once the authorized owner no longer matches the current owner, which stops
        // all health handling.
        val authorizedOwner = authorizedOwner?.takeIf { it == owner } ?: return null
        val hardwareId = hardwareId ?: return null
        return "$authorizedOwner|$hardwareId"
    }

    private fun deliver(owner: String, id: RecordingId, bytes: ByteArray, target: ExternalAudioTarget?) {
        // Without a target the record keeps its state and only the offline list is refreshed.
        if (target == null) {
            refreshOffline()
            return
        }
        store.setState(owner, id, "delivering")
        voice.ingestRingRecording(id.uuid, target, { bytes }) { ok -> io.launch { deliverResult(owner, id, ok) } }
    }

    private fun finishHealth(key: String, id: RecordingId): Boolean {
        val seal = healthStore.meta(key, id)?.seal ?: return false
        val bytes = healthStore.complete(key, id) ?: return false
        // The ack is sent only for bytes that pass validation, and only after the record is marked
        // acked locally.
        if (!RingProtocol.validHealth(bytes)) return false
        healthStore.markAcked(key, id, System.currentTimeMillis())
        send(RingProtocol.healthAck(id, seal.length, seal.hash))
        _healthSavedAt.value = System.currentTimeMillis()
        return true
    }

    fun deleteOffline(id: RecordingId): Job {
        val requestAccount: SubscriptionAccount = auth.requestAccount
        return io.launch {
            lock.withLock {
                val requesterId = requestAccount.userId ?: return@withLock
                // The account was captured at call time; if it changed before the lock was taken,
                // nothing is deleted.
                if (auth.requestAccount != requestAccount) return@withLock
                val deleted = store.deleteUserCopy(requesterId, id)
                withContext(Dispatchers.Main) { afterDeleteOnMain(requestAccount, deleted) }
                refreshOffline()
            }
        }
    }

    override fun onHealthEvent(event: RingProtocol.Event, session: Long) {
        val key = getHealthOwner() ?: return
        io.launch {
            lock.withLock {
                // The key was read before launching, so owner, session, transfer permission and
                // protocol version are checked again under the lock; events from an older
                // connection or a switched owner are dropped.
                if (key != getHealthOwner() || transportSession != session || !canTransfer || protocolVersion != 2) return@launch
                when (event) {
                    is RingProtocol.Event.ManifestItem -> {
                        // Items over 524288 bytes (512 KiB) or 2048 chunks are ignored and never
                        // stored or acked.
                        if (event.length <= MaxHealthBytes && event.chunks <= MaxHealthChunks) when (event.state) {
                            // The zero-length ack goes out only if the record actually ended up in
                            // the lost state.
                            RingProtocol.RecordState.OVERWRITTEN -> { healthStore.markLost(key, event.id, event.length, event.startUnix); if (healthStore.meta(key, event.id)?.state == "lost") send(RingProtocol.healthAck(event.id, 0L, 0L)) }
                            RingProtocol.RecordState.SEALED -> {
                                healthStore.recordSeal(key, event.id, RingRecordStore.Seal(event.length, event.chunks, event.hash, event.reason), event.startUnix, 0L)
                                healthStore.setRoute(key, event.id, event.snapshot)
                                // When the record is still incomplete and streaming is on, the
                                // ring is told which ranges are already held.
                                if (!finishHealth(key, event.id) && healthStream) send(RingProtocol.healthHave(event.id, healthStore.ranges(key, event.id)))
                            }
                            else -> Unit
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    override fun onHealthChunk(chunk: RingProtocol.AudioChunk, session: Long) {
        val key = getHealthOwner() ?: return
        io.launch {
            lock.withLock {
                if (key != getHealthOwner() || transportSession != session || !canTransfer || protocolVersion != 2) return@launch
                healthStore.putChunk(key, chunk)
                finishHealth(key, chunk.id)
            }
        }
    }

    fun sendOffline(id: RecordingId): Job = io.launch {
        lock.withLock {
        val o = owner ?: return@launch
        val meta = store.meta(o, id)
        // Only pending records that the ring has already acked are sent.
        if (meta == null || meta.state != "pending" || meta.ackedAtMs == 0L) return@launch
        val bytes = store.complete(o, id) ?: return@launch
        if (meta.protocolVersion == 3) {
            // Target order is the saved draft target, then the routed conversation, then the
            // selected one.
            val target = meta.draft?.target ?: (meta.route?.let { store.conversation(o, it.contextToken) }) ?: store.selectedConversation(o)
            if (target == null) _draftError.value = L10n.ringChooseConversation else prepareDraft(o, id, bytes, target)
        } else runCatching { deliver(o, id, bytes, voice.captureAudioTarget()) }.onFailure { _draftError.value = L10n.ringDraftSaveFailed }
    }
    }

    fun acknowledgeLoss() { _lost.value = 0 }
}
