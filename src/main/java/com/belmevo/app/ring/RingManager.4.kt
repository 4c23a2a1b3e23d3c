package com.belmevo.app.ring

import android.content.Context
import android.content.SharedPreferences
import com.belmevo.app.ble.BleBindingDecision
import com.belmevo.app.ble.BleBindingFailure
import com.belmevo.app.ble.BleBindingPolicy
import com.belmevo.app.ble.BleConnectionPurpose
import com.belmevo.app.ble.BleForegroundService
import com.belmevo.app.ble.BleOwnershipPolicy
import com.belmevo.app.ble.DeviceFeedback
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

/** Owns the single ring link. */
@Singleton
class RingManager @Inject constructor(
  private val context: Context,
  private val cloud: QuanemexCloudAPI,
  internal val auth: SupabaseAuth,
  private val feedback: DeviceFeedback,
) : RingLink.Listener {
  @Volatile private var authorizedOwner: String? = null
  @Volatile private var explicitAdd = false
  internal var hardwareId: String? = null
  private var healthStream = false
  @Volatile internal var recoveryFrame: RecoveryFrame? = null
  @Volatile private var recoveryRequested = false
  @Volatile private var repairCode: String? = null
  internal var updateGeneration = 0L
  private var updateHardware: String? = null
  private var updateOwner: String? = null
  private var voiceManifestComplete = false
  internal val _migration = MutableStateFlow(RingMigrationState("idle"))
  private val prefs: SharedPreferences = context.getSharedPreferences("ring", Context.MODE_PRIVATE)
  private val voicePending = mutableSetOf<RecordingId>()
  private val link = RingLink(context, this)
  private val _link = MutableStateFlow(Link.IDLE)
  internal var updateTransfer = RingR2Transfer()
  internal val updateGuard = Any()
  @Volatile private var protocolVersion = 0

  private companion object {}

  enum class Link { IDLE, CONNECTING, READY, RECOVERY, NOT_OWNED, PAIRING_FAILED, WRONG_ENDPOINT, AUTHORIZATION_FAILED }

  /**
   * Resolves who owns the ring just identified on this session, then authorizes it or disconnects
   * with a terminal link state.
   */
  private suspend fun resolveOwnership(address: String, session: Long, info: RingProtocol.Info, pairingFrame: ByteArray) {
    if (info.endpoint == RingProtocol.Endpoint.MAC) { link.disconnect(); _link.value = Link.WRONG_ENDPOINT; return }
    val hardware = info.hardwareId
    val owner = owner ?: return link.disconnect()
    // Snapshot the volatile flags before the suspending cloud calls, so every later step uses one
    // consistent view.
    val add = explicitAdd
    val repair = repairCode
    val recover = recoveryRequested
    val account = auth.requestAccount
    if (account.userId != owner) return
    val cloudHardware = runCatching { cloud.getMyDevices().mapNotNull { it.hardwareId } }
      .getOrElse {
        // Offline, a ring is trusted only on a plain reconnect to the same address whose hardware
        // id was stored for this owner; repair and recovery always need the cloud.
        if (repair != null || recover || ringAddress != address || prefs.getString("hw_$owner", null) != hardware) emptyList()
        else listOf(hardware)
      }
    // Each suspension can outlive the session, so stale results are dropped here and after every
    // later await.
    if (!currentConnection(owner, session)) return
    if (repair != null || recover) {
      // Repair and recovery need protocol 3 and a cloud-listed hardware id, matched
      // case-insensitively.
      if (info.protocol != 3 || cloudHardware.none { it.equals(hardware, true) }) {
        _migration.value = RingMigrationState("ownership", hardwareId = hardware)
        link.disconnect(); _link.value = Link.NOT_OWNED; return
      }
      if (recover) {
        val nonce = BleBindingPolicy.parsePairingStatus(pairingFrame)?.pairingNonce
        if (nonce == null) {
          _migration.value = RingMigrationState("uncertain", hardwareId = hardware)
          link.disconnect(); _link.value = Link.PAIRING_FAILED; return
        }
        // Recovery ends here without authorizing; the saved nonce and session let a later step
        // continue.
        recoveryFrame = RecoveryFrame(nonce, hardware, session)
        _migration.value = RingMigrationState("recoveryReady", hardwareId = hardware)
        _link.value = Link.RECOVERY
        return
      }
    }
    val pairingStatus = BleBindingPolicy.parsePairingStatus(pairingFrame)
    val decision = BleBindingPolicy.decide(
      advertisedHardwareId = hardware,
      ownedHardwareIds = cloudHardware,
      purpose = if (add) BleConnectionPurpose.EXPLICIT_NEW_BINDING else BleConnectionPurpose.AUTOMATIC_RECONNECT,
      pairingStatus = pairingStatus,
    )
    var auth: ByteArray? = null
    when (decision) {
      is BleBindingDecision.RestoreOwned -> {
        // An empty packet means nothing is written, and it counts as confirmed below.
        auth = if (info.protocol == 1) ByteArray(0)
        else if (info.claimed) if (info.protocol == 2) RingProtocol.authenticate(owner, installationID()) else RingProtocol.auth(owner, installationID())
        else if (add && pairingStatus != null) bindPacket(info, this, owner, pairingStatus.pairingNonce) else null
      }
      is BleBindingDecision.Bind -> try {
        val intent = cloud.createBindingIntent(hardware, decision.pairingNonce, account)
        if (!currentConnection(owner, session)) return
        val intentId = intent.getString("intentId")
        val bound = cloud.bindDevice(hardware, "Quanemex Ring", intentId, decision.pairingNonce, account)
        // Thrown so the catch below classifies it like any other binding failure.
        if (!bound.optBoolean("ok")) error("binding_not_confirmed")
        auth = if (info.protocol == 1) RingProtocol.bindDone() else bindPacket(info, this, owner, decision.pairingNonce)
      } catch (e: Exception) {
        if (!currentConnection(owner, session)) return
        val foreign = BleOwnershipPolicy.classify(e) == BleBindingFailure.FOREIGN
        // Only a foreign-ownership failure blocks the address; other failures just return to idle.
        if (foreign) block(address)
        link.disconnect()
        _link.value = if (foreign) Link.NOT_OWNED else Link.IDLE
        return
      }
      else -> {}
    }
    if (!currentConnection(owner, session)) return
    if (auth == null) { link.disconnect(); _link.value = Link.IDLE; return }
    var confirmed = if (auth.isEmpty()) true else writeConfirmed(auth, session)
    // On protocol 3 with a repair code, a rejected auth is retried as a migration claim followed
    // by a fresh auth.
    if (!confirmed && repair != null && info.protocol == 3 && currentConnection(owner, session)) {
      confirmed = RingProtocol.migrationClaim(repair, owner, installationID())
        ?.let { writeConfirmed(it, session) } == true
      if (confirmed && currentConnection(owner, session)) confirmed = writeConfirmed(RingProtocol.auth(owner, installationID()), session)
    }
    // On protocol 2, a first frame of 0x0A is followed by a separate authenticate frame.
    if (confirmed && info.protocol == 2 && auth.firstOrNull() == 0x0A.toByte()) {
      confirmed = writeConfirmed(RingProtocol.authenticate(owner, installationID()), session)
    }
    if (!currentConnection(owner, session)) return
    if (!confirmed) {
      if (repair != null) _migration.value = RingMigrationState("uncertain", hardwareId = hardware)
      link.disconnect(); _link.value = Link.AUTHORIZATION_FAILED; return
    }
    if (repair != null) {
      // The repair code is consumed only on success, so a failed attempt can be retried with it.
      repairCode = null
      _migration.value = RingMigrationState("migrated", generation = 1, hardwareId = hardware)
    }
    authorizedOwner = owner; protocolVersion = info.protocol; hardwareId = hardware; healthStream = false; voicePending.clear(); voiceManifestComplete = false
    // The stored hardware id is what the offline fallback compares against.
    ringAddress = address; prefs.edit().putString("hw_$owner", hardware).apply()
    if (add) bumpVoiceSelection()
    BleForegroundService.start(context, "Quanemex Ring", "ring-r1")
      .also { loadSlots(owner, hardware) }
    // explicitAdd is cleared only once the link is ready, so a failed add keeps its purpose on the
    // next attempt.
    _link.value = Link.READY; explicitAdd = false
    // The ring's clock is sent in whole seconds.
    send(RingProtocol.time(System.currentTimeMillis() / 1000))
    if (info.protocol >= 2) send(RingProtocol.selectVoice())
    send(RingProtocol.quiet(feedback.silent.value))
    sendRoute(true)
    send(RingProtocol.sync())
    startRouteWatch()
    // Protocol-3 rings start the update transfer; a new owner or ring gets a fresh transfer.
    if (info.protocol == 3) { sendPointerCommand(0x26); synchronized(updateGuard) {
      if (updateOwner != owner || updateHardware != hardware) { updateGeneration++; updateTransfer = RingR2Transfer() }
      updateOwner = owner; updateHardware = hardware
      updateTransfer.connect(nextUpdateRequest()); driveUpdate()
    } }
  }

}
