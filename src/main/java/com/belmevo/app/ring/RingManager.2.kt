package com.belmevo.app.ring

import android.content.Context
import android.content.SharedPreferences
import com.belmevo.app.ble.BleForegroundService
import com.belmevo.app.util.L10n
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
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
    @ApplicationContext private val context: Context,
    internal val store: RingRecordStore,
    private val prefs: SharedPreferences,
) : RingLink.Listener {
    @Volatile private var authorizedOwner: String? = null
    @Volatile private var explicitAdd = false
    internal var hardwareId: String? = null
    private var healthStream = false
    private var lastRoute: RingProtocol.RouteSnapshot? = null
    @Volatile internal var recoveryFrame: RecoveryFrame? = null
    @Volatile private var recoveryRequested = false
    @Volatile private var repairCode: String? = null
    private var routeJob: Job? = null
    @Volatile internal var transportSession = 0L
    internal var updateGeneration = 0L
    private var updateHardware: String? = null
    private var updateOwner: String? = null
    internal val _migration = MutableStateFlow(RingMigrationState())
    @Volatile internal var migrationToken: UUID = UUID.randomUUID()
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Serializes offline sync against session readiness without blocking a BLE callback thread. */
    internal val lock = Mutex()
    internal var statusHeartbeatToken: UUID? = null
    private val voicePending = mutableSetOf<RecordingId>()
    private val link: RingLink = RingLink(context, this)
    private val _link = MutableStateFlow(Link.IDLE)
    internal val _status = MutableStateFlow(Status())
    internal var updateTransfer = RingR2Transfer()
    private val _r2Update = MutableStateFlow(updateTransfer.view)
    internal val updateGuard = Any()
    private val _offline = MutableStateFlow<List<Offline>>(emptyList())
    private val _lost = MutableStateFlow(0)
    internal val _found = MutableStateFlow<List<Pair<String, String?>>>(emptyList())
    private val _records = MutableStateFlow<List<RingRecordStore.Meta>>(emptyList())
    private val _draftConversation = MutableStateFlow<RingConversation?>(null)
    internal val _draftError = MutableStateFlow<String?>(null)
    private val _scanning = MutableStateFlow(false)
    internal val _scanError = MutableStateFlow<String?>(null)
    internal val scanGeneration = AtomicLong()
    private val transcribing = mutableSetOf<String>()
    private val refreshRevision = AtomicLong()

    enum class Link { IDLE, CONNECTING, READY, RECOVERY, NOT_OWNED, PAIRING_FAILED, WRONG_ENDPOINT, AUTHORIZATION_FAILED }

    fun autoConnect() {
        // Slot reload and draft cleanup run in the background under lock; the connect attempt
        // below does not wait for them.
        io.launch {
            lock.withLock {
                val owner = getOwner()
                if (owner != null) {
                    // Reload the stored slots unless a ring session is already live.
                    if (_link.value != Link.READY) {
                        val hardware = prefs.getString("hw_$owner", null)
                        if (hardware != null) loadSlots(owner, hardware)
                    }
                    // Drafts still marked as transcribing with no transcription running are marked as failed.
                    for (meta in store.all(owner)) {
                        val draft = meta.draft
                        if (draft != null && draft.phase == "transcribing" &&
                            !transcribing.contains("$owner|${meta.id.hex}")) {
                            store.saveDraft(owner, meta.id, draft.copy(phase = "failed", error = "interrupted"))
                        }
                    }
                }
                refreshOffline()
            }
        }
        val ringAddress = getRingAddress()
        // Blocked addresses are never reconnected automatically, and nothing happens without a
        // signed-in owner or while a session is already READY.
        if (ringAddress != null && getOwner() != null && !getBlocked().contains(ringAddress) &&
            _link.value != Link.READY) {
            // Marks this as an automatic reconnect rather than a user-initiated add.
            explicitAdd = false
            if (!link.connect(ringAddress, false)) {
                _link.value = Link.IDLE
                return
            }
            _link.value = Link.CONNECTING
            BleForegroundService.start(context, "Acme Wearable", SERVICE_KEY)
        }
    }

    fun startDiscovery() {
        stopDiscovery()
        _found.value = emptyList()
        _scanError.value = null
        // startScan returns false when scanning can't start; report it instead of showing an endless spinner.
        _scanning.value = link.startScan()
        if (_scanning.value) {
            // Stop the scan after 20 s unless a newer scan has started since.
            val gen = scanGeneration.get()
            io.launch {
                delay(20_000)
                withContext(Dispatchers.Main) {
                    if (scanGeneration.get() == gen) stopDiscovery()
                }
            }
        } else _scanError.value = L10n.ringScanUnavailable
    }

    fun stopDiscovery() {
        // Incrementing makes any pending 20 s timer from an earlier scan see a mismatched
        // generation and do nothing.
        scanGeneration.incrementAndGet()
        link.stopScan()
        _scanning.value = false
    }
    override fun onScanFailed() { stopDiscovery(); _scanError.value = L10n.ringScanUnavailable }

    /** Full teardown of the ring connection: stop scan/connect, reset link state. */
    fun cancelConnection() {
        repairCode = null
        recoveryRequested = false
        recoveryFrame = null
        // A fresh token so nothing captured before the teardown still matches the current one.
        migrationToken = UUID.randomUUID()
        _migration.value = RingMigrationState()
        stopDiscovery()
        link.disconnect()
        transportSession = 0; authorizedOwner = null
        routeJob?.cancel(); lastRoute = null
        explicitAdd = false
        _link.value = Link.IDLE
        BleForegroundService.stop(context, SERVICE_KEY)
    }

    fun add(
        address: String,
        migrationCode: String? = null,
        recovery: Boolean = false,
    ) {
        // Recovery and a migration code together are rejected, as is a code that
        // RingProtocol.migrationCode cannot parse; either way no connection is attempted.
        if (
            getOwner() == null ||
            (recovery && migrationCode != null) ||
            (
                migrationCode != null &&
                    RingProtocol.migrationCode(migrationCode) == null
                )
        ) {
            _migration.value = RingMigrationState("invalid")
            return
        }
        repairCode = migrationCode
        recoveryRequested = recovery
        recoveryFrame = null
        // The token and migration state change only for migration or recovery; a plain add leaves
        // any earlier migration state as it is.
        if (migrationCode != null || recovery)
            migrationToken = UUID.randomUUID()
        if (migrationCode != null || recovery)
            _migration.value = RingMigrationState("connecting")
        explicitAdd = true
        val started = link.connect(address, connectNow = true)
        _link.value = if (started) Link.CONNECTING else Link.IDLE
        // The migration could not be started, so it is reported as uncertain rather than left in
        // "connecting".
        if (!started && (migrationCode != null || recovery))
            _migration.value = RingMigrationState("uncertain")
    }

    /** Drops all ring connection and cached ring state on logout. */
    fun onLogout() {
        repairCode = null
        recoveryRequested = false
        recoveryFrame = null
        migrationToken = UUID.randomUUID()
        _migration.value = RingMigrationState()
        stopDiscovery(); _scanError.value = null
        refreshRevision.incrementAndGet()
        link.disconnect()
        routeJob?.cancel()
        BleForegroundService.stop(context, SERVICE_KEY)
        lastRoute = null; explicitAdd = false; hardwareId = null; healthStream = false; voicePending.clear()
        authorizedOwner = null
        transportSession = 0
        staleSlots(clear = true)
        _link.value = Link.IDLE
        _offline.value = emptyList(); _lost.value = 0; _status.value = Status()
        _found.value = emptyList()
        _records.value = emptyList(); _draftConversation.value = null; _draftError.value = null
        resetPointer(null)
        // Generation, owner, hardware and transfer view are reset together under updateGuard so
        // holders of the guard never see a partial reset.
        synchronized(updateGuard) {
            updateGeneration++
            updateOwner = null
            updateHardware = null
            updateTransfer = RingR2Transfer()
            _r2Update.value = updateTransfer.view
        }
    }

    override fun onPairingFailed(address: String) {
        onDisconnected(address, transportSession, reconnecting = false)
        // Set after onDisconnected so that whatever state it assigns is replaced by
        // PAIRING_FAILED.
        _link.value = Link.PAIRING_FAILED
    }
    override fun onFound(address: String, name: String?) {
        // Entries are unique by address; a repeat sighting keeps the first reported name.
        if (_found.value.none { it.first == address }) _found.value = _found.value + (address to name)
    }
    override fun onReady(address: String, session: Long, info: RingProtocol.Info, pairing: ByteArray) {
        // authorizedOwner is cleared whenever a new session becomes ready, so an owner authorized
        // on an earlier session never carries over.
        transportSession = session; authorizedOwner = null
        // A fresh token never equals any token captured before this session became ready.
        statusHeartbeatToken = UUID.randomUUID()
        staleSlots()
        // Keep the previous status only when the same ring hardware reconnects.
        _status.value = if (prefs.getString("hw_${getOwner()}", null) != info.hardwareId)
            Status() else _status.value.copy(busy = false)
        resetPointer(getOwner())
        io.launch {
            lock.withLock {
                // Drop the connection when ownership can't be resolved for this still-current session.
                if (runCatching { resolveOwnership(address, session, info, pairing) }.isFailure &&
                    transportSession == session) {
                    link.disconnect()
                    _link.value = Link.IDLE
                }
            }
        }
    }

    private companion object {
        const val SERVICE_KEY = "ring-r1"
    }
}
