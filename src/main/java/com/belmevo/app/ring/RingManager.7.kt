package com.belmevo.app.ring

import android.content.SharedPreferences
import android.os.Build
import com.belmevo.app.ring.RingDraftPolicy.Decision
import com.belmevo.app.ring.RingProtocol.Event
import com.belmevo.app.ring.RingProtocol.RecordState
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

// This file is one excerpt of RingManager. It covers the handling of incoming ring events:
// slot, update, pointer, seal, manifest and heartbeat updates, plus draft finishing and stream selection.
// Members used here but declared elsewhere in the class:
//   fun changePointer(account: String, session: Long, change: (RingPointerSession) -> RingPointerSession): Boolean
//   val canTransfer: Boolean
//   private fun send(bytes: ByteArray)
//   val owner: String
//   private fun currentRoute(): Pair<RingProtocol.RouteSnapshot, ExternalAudioTarget>
//   fun refreshOffline()
//   private fun prepareDraft(account: String, id: RecordingId, bytes: ByteArray, target: RingConversation)
//   fun driveUpdate()
//   class Status
@Singleton
class RingManager @Inject constructor(
    private val prefs: SharedPreferences,
    val store: RingRecordStore
) : RingLink.Listener {
    /**
     * SupervisorJob keeps one failed timer coroutine from cancelling the scope and the other
     * timers.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _slots = MutableStateFlow<RingSlotOverview?>(null)
    private var slotSession = RingSlotSession()
    private var slotToken: UUID? = null
    private val slotGuard = Any()
    private var slotNameSent = false

    @Volatile
    var transportSession = 0L

    @Volatile
    private var protocolVersion = 2
    private var updateOwner: String? = null
    private var healthStream = false
    private val voicePending = mutableSetOf<RecordingId>()
    private var voiceManifestComplete = false
    private lateinit var updateTransfer: RingR2Transfer
    var hardwareId: String? = null
    private var updateHardware: String? = null
    private val updateGuard = Any()
    private val _status = MutableStateFlow(Status())
    private var statusHeartbeatToken: UUID? = null
    private val _lost = MutableStateFlow(0)

    /**
     * Events that arrive after the owning account has changed are dropped before any state is
     * touched.
     */
    private suspend fun handle(event: Event, account: String, sourceSession: Long) {
        if (owner != account) return
        when (event) {
            is Event.Slot -> {
                // Yields null when the frame is not applied, such as a wrong protocol, a stale
                // session, no hardware id or transfers disallowed, so nothing is published.
                val current = synchronized(slotGuard) {
                    val hardware = hardwareId ?: return@synchronized null
                    if (protocolVersion != 3 ||
                        owner != account ||
                        transportSession != sourceSession ||
                        !canTransfer
                    ) return@synchronized null
                    // Nothing is stored or published until receive accepts the frame.
                    if (!slotSession.receive(event.frame)) return@synchronized null
                    slotSession.value?.also {
                        _slots.value = it
                        prefs.edit().putString(
                            "slots_${account}_$hardware",
                            JSONObject()
                                .put("selected", it.selected)
                                .put("boundMask", it.boundMask)
                                .put("flags", it.flags)
                                .put("phoneName", it.phoneName)
                                .put("macName", it.macName)
                                .put("observedAt", it.observedAt)
                                .toString()
                        ).apply()
                        // The phone name goes out at most once while slotNameSent stays set.
                        if (!slotNameSent) {
                            slotNameSent = true
                            send(
                                RingProtocol.slotName(
                                    "${Build.MANUFACTURER} ${Build.MODEL}",
                                    Random.nextLong(1, 0xFFFF_FFFFL)
                                )
                            )
                        }
                        // A fresh token per accepted frame turns every earlier expiry timer into a
                        // no-op.
                        val token = UUID.randomUUID()
                        slotToken = token
                        // Drop the slot overview if no newer slot frame arrives in time.
                        io.launch {
                            // Expiry also requires the same account and transport session, so a
                            // timer from an old connection cannot clear newer slots.
                            delay(15_000)
                            synchronized(slotGuard) {
                                if (
                                    slotToken == token &&
                                    owner == account &&
                                    transportSession == sourceSession
                                ) {
                                    slotSession.invalidate()
                                    _slots.value = slotSession.value
                                }
                            }
                        }
                    }
                }
                current ?: return
            }

            is Event.Update -> {
                if (protocolVersion != 3) return
                // The update transfer is driven only for the account, hardware and transport
                // session that started it.
                synchronized(updateGuard) {
                    if (
                        updateOwner != account ||
                        updateHardware != hardwareId ||
                        transportSession != sourceSession ||
                        !canTransfer
                    ) return
                    updateTransfer.receive(event.frame)
                    driveUpdate()
                }
            }

            is Event.Pointer -> {
                if (protocolVersion != 3) return
                changePointer(account, sourceSession) { it.receive(event.report) }
            }

            is Event.Sealed -> {
                // On protocol 2 a seal switches to the voice stream and holds it until this
                // recording finishes.
                if (protocolVersion == 2) {
                    selectStream(health = false)
                    voicePending += event.id
                }
                val now = System.currentTimeMillis()
                // Estimate the recording start from its length (61-byte frames of 20 ms each).
                val started = now - event.length / 61L * 20L
                // The start time is passed in seconds. For example, a length of 6100 gives 100
                // frames, so the start is 2,000 ms before now.
                store.recordSeal(
                    account,
                    event.id,
                    RingRecordStore.Seal(
                        event.length,
                        event.chunks,
                        event.hash,
                        event.reason
                    ),
                    started / 1_000L,
                    now
                )
                store.setRoute(account, event.id, event.snapshot)
                store.setProtocol(account, event.id, protocolVersion)
                // If the recording is not complete yet, report the held ranges so the missing ones
                // can be sent again.
                if (!tryFinish(account, event.id)) {
                    send(RingProtocol.have(event.id, store.ranges(account, event.id)))
                }
            }

            is Event.ManifestItem -> {
                if (protocolVersion == 2) {
                    // Only RECORDING and SEALED entries keep the voice stream busy. Any other
                    // state releases the id.
                    if (
                        event.state in setOf(
                            RingProtocol.RecordState.RECORDING,
                            RingProtocol.RecordState.SEALED
                        )
                    ) voicePending += event.id else voicePending -= event.id
                }
                when (event.state) {
                    RingProtocol.RecordState.SEALED -> {
                        // Manifest seals carry their own start time. A zero is passed where a live
                        // seal passes the current time.
                        store.recordSeal(
                            account,
                            event.id,
                            RingRecordStore.Seal(
                                event.length,
                                event.chunks,
                                event.hash,
                                event.reason
                            ),
                            event.startUnix,
                            0
                        )
                        store.setRoute(account, event.id, event.snapshot)
                        store.setProtocol(account, event.id, protocolVersion)
                        if (!tryFinish(account, event.id)) {
                            send(RingProtocol.have(event.id, store.ranges(account, event.id)))
                        }
                    }

                    RingProtocol.RecordState.DAMAGED -> {
                        store.markDamaged(account, event.id, event.length, event.startUnix)
                    }
                    RingProtocol.RecordState.OVERWRITTEN -> {
                        // A recording is counted as lost only if it was never acked and is not
                        // already lost or deleted, so repeated manifests do not inflate the lost
                        // count.
                        if (
                            (store.meta(account, event.id)?.ackedAtMs ?: 0L) == 0L &&
                            store.meta(account, event.id)?.state !in setOf("lost", "deleted", "deleting")
                        ) {
                            store.markLost(account, event.id, event.length, event.startUnix)
                            withContext(Dispatchers.Main) {
                                if (owner == account) _lost.value++
                            }
                        }
                        // The overwritten id is acked with zero length and hash in every case.
                        send(RingProtocol.ack(event.id, 0, 0))
                    }

                    else -> {
                        Unit
                    }
                }
            }

            is Event.ManifestEnd -> {
                voiceManifestComplete = true
                refreshOffline()
                // The stream returns to health only when no voice recording is still pending.
                if (voicePending.isEmpty()) selectStream(health = true)
            }

            is Event.Heartbeat -> {
                // Only protocol 3 heartbeats carry R2 data.
                if ((protocolVersion == 3) != (event.r2 != null) ||
                    transportSession != sourceSession
                ) return
                val expectedHardware = hardwareId ?: return
                // Ownership, hardware and session are checked again on Main, since they may change
                // while switching threads.
                withContext(Dispatchers.Main) {
                    if (
                        owner != account ||
                        hardwareId != expectedHardware ||
                        transportSession != sourceSession ||
                        !canTransfer
                    ) return@withContext
                    val token = UUID.randomUUID()
                    statusHeartbeatToken = token
                    _status.value = Status(
                        event.batteryPct,
                        event.charging,
                        event.docked,
                        event.lightFault,
                        event.motorFault,
                        event.micFault,
                        event.r2,
                        true
                    )
                    io.launch {
                        // If no newer heartbeat replaces the token within 12 s, the status is kept
                        // but marked not live.
                        delay(12_000)
                        withContext(Dispatchers.Main) {
                            if (
                                statusHeartbeatToken == token &&
                                owner == account &&
                                hardwareId == expectedHardware &&
                                transportSession == sourceSession
                            ) _status.value = _status.value.copy(live = false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true once the recording needs no further data: either it is already past pending, or
     * it completes now. Returns false while metadata, the seal or any data is missing.
     */
    private fun tryFinish(account: String, id: RecordingId): Boolean {
        val meta = store.meta(account, id) ?: return false
        val seal = meta.seal ?: return false
        if (meta.state != "pending") {
            voicePending -= id
            // A recording that is already handled is acked again only if it was acked before.
            if (meta.ackedAtMs > 0) send(RingProtocol.ack(id, seal.length, seal.hash))
            return true
        }
        // complete returns null until every range is present.
        val wav = store.complete(account, id) ?: return false
        store.markAcked(account, id, System.currentTimeMillis())
        send(RingProtocol.ack(id, seal.length, seal.hash))
        voicePending -= id
        // On protocol 2, health is selected again only after the manifest has ended and the last
        // pending voice recording is done.
        if (protocolVersion == 2 && voiceManifestComplete && voicePending.isEmpty()) {
            selectStream(true)
        }
        val draft = RingDraftPolicy.decide(
            true,
            RecordState.SEALED,
            seal.reason,
            meta.route,
            currentRoute().first,
            meta.sealedAtMs,
            System.currentTimeMillis()
        ) == Decision.AUTO
        val conversation = meta.route?.contextToken?.let { store.conversation(account, it) }
        // A draft is prepared only on protocol 3, on an AUTO decision, when no draft exists yet
        // and the route's conversation resolves. In every other case the offline view is refreshed
        // instead.
        if (protocolVersion == 3 && draft && meta.draft == null && conversation != null) {
            prepareDraft(account, id, wav, conversation)
        } else {
            refreshOffline()
        }
        return true
    }

    private fun selectStream(health: Boolean, force: Boolean = false) {
        // Stream selection applies to protocol 2 only, and a repeat of the current choice is
        // skipped unless forced.
        if (protocolVersion != 2 || !canTransfer || (!force && healthStream == health)) {
            return
        }
        healthStream = health
        // Switching to voice discards the manifest state, so pending ids are rebuilt from the next
        // manifest.
        if (!health) {
            voiceManifestComplete = false
            voicePending.clear()
        }
        send(RingProtocol.selectHealth(health))
    }
}
