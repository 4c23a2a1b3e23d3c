package com.belmevo.app.ring

import com.belmevo.app.ble.DeviceFeedback
import com.belmevo.app.data.remote.SupabaseAuth
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Singleton
class RingManager @Inject constructor(
  internal val auth: SupabaseAuth,
  private val link: RingLink,
  internal val store: RingRecordStore,
  private val feedback: DeviceFeedback,
  internal var updateTransfer: RingR2Transfer,
) : RingLink.Listener {
  enum class Link { IDLE, CONNECTING, READY, RECOVERY, NOT_OWNED, PAIRING_FAILED, WRONG_ENDPOINT, AUTHORIZATION_FAILED }

  private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  internal val lock = Mutex()
  private val _link = MutableStateFlow(Link.IDLE)
  private val _r2Update = MutableStateFlow(RingR2Transfer.View())
  internal var hardwareId: String? = null
  @Volatile private var authorizedOwner: String? = null
  @Volatile private var lastPulseMs = 0L
  @Volatile internal var transportSession = 0L
  @Volatile private var protocolVersion = 0
  internal var updateGeneration = 0L
  private var updateOwner: String? = null
  private var updateHardware: String? = null
  private var updateSequence = 0L
  internal val updateGuard = Any()

  // Puts an interrupted placement back into the "ready" phase so it can be placed again.
  fun recoverDraft(id: RecordingId): Job = io.launch {
    lock.withLock {
      val user = owner ?: return@withLock
      val draft = store.meta(user, id)?.draft ?: return@withLock
      // Blank drafts are left in their current phase.
      if (draft.phase in setOf("placing", "placed") && draft.text.isNotBlank()) {
        store.saveDraft(user, id, draft.copy(phase = "ready"))
        refreshOffline()
      }
    }
  }

  fun placeDraft(
    id: RecordingId,
    target: RingConversation,
    base: String,
    apply: (String, String) -> Pair<Boolean, String>,
  ): Job = io.launch {
    val account = auth.requestAccount
    val user = account.userId ?: return@launch
    val prepared = lock.withLock {
      val current = store.meta(user, id)?.draft
      if (current == null || current.target != target) return@withLock null
      val placement = current.placement
      if (current.phase == "placing" && current.composed == base && placement != null) {
        // The same text was already being placed: settle it instead of placing it twice.
        current.finishPlacement(placement, base, true)?.let { store.saveDraft(user, id, it) }
        refreshOffline()
        null
      } else {
        // If the save fails, prepared is null and nothing is applied.
        current.preparePlacement(base)?.takeIf { store.saveDraft(user, id, it) }
      }
    } ?: return@launch
    // apply runs on the main thread. If the account changed meanwhile, the result counts as not
    // applied and keeps the base text.
    val receipt = withContext(Dispatchers.Main) {
      if (auth.requestAccount == account) apply(base, prepared.text) else false to base
    }
    lock.withLock {
      if (auth.requestAccount != account) return@withLock
      val current = store.meta(user, id)?.draft ?: return@withLock
      current.finishPlacement(prepared.placement!!, receipt.second, receipt.first)?.let { store.saveDraft(user, id, it) }
      refreshOffline()
    }
  }

  fun pulse(notificationId: Long) {
    val now = System.currentTimeMillis()
    // Sends at most one pulse per 10 seconds, and only while ready and not silenced.
    if (_link.value == Link.READY && !feedback.silent.value && now - lastPulseMs >= PULSE_MIN_MS) {
      lastPulseMs = now
      send(RingProtocol.pulse(notificationId))
    }
  }

  private fun nextUpdateRequest(): Long {
    // Request ids wrap at 32 bits, so 0xFFFFFFFF plus one gives 0, which the next line turns into
    // 1; 0 is never handed out.
    updateSequence = (updateSequence + 1L) and 0xFFFFFFFFL
    if (updateSequence == 0L) updateSequence = 1L
    return updateSequence
  }

  private fun publishUpdate() {
    // The view is published only while the transfer belongs to the current owner and hardware.
    if (updateOwner != null && updateOwner == owner && updateHardware == hardwareId) _r2Update.value = updateTransfer.view
  }

  internal fun driveUpdate() {
    publishUpdate()
    val user = authorizedOwner ?: return
    val hardware = hardwareId ?: return
    val session = transportSession
    // Writes go out only over protocol version 3, and only for the owner and hardware the transfer
    // was started for.
    if (!canTransfer || protocolVersion != 3 || updateOwner != user || updateHardware != hardware) return
    val generation = updateGeneration
    val outbound = updateTransfer.takeWrite() ?: return
    // The reply carries the generation, owner, hardware and session captured at send time.
    link.send(outbound.data, session) { success -> io.launch { onUpdateReply(generation, user, hardware, session, outbound, success) } }
    io.launch {
      delay(BUS_TIMEOUT)
      // Takes the mutex first and then updateGuard.
      lock.withLock {
        synchronized(updateGuard) {
          // The timeout counts only if nothing changed since this write was sent. A timer left
          // from an earlier generation, owner, hardware or session does nothing.
          if (generation != updateGeneration || owner != user || hardwareId != hardware ||
            transportSession != session || !canTransfer) return@launch
          if (updateTransfer.timeout(outbound.token)) driveUpdate()
        }
      }
    }
  }

  companion object {
    private const val PULSE_MIN_MS = 10_000L
    internal const val BUS_TIMEOUT = 8_000L
  }
}
