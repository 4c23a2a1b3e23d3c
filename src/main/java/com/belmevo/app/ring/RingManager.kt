/*
 * Runs the phone side of one ring connection for the signed-in account. RingLink callbacks arrive
 * here, and resolveOwnership decides whether this account may use the ring; only after that does
 * canTransfer let commands out. Each callback compares its transport session and authorized owner
 * with the current ones. Most work runs in IO coroutines under the shared Mutex lock, with
 * separate synchronized guards for slot, pointer and update data. Recordings are stored chunk by
 * chunk, acknowledged once complete, and then either delivered to voice capture or transcribed
 * into drafts. Account switches and logout reset this state and publish empty StateFlows.
 */
package com.belmevo.app.ring

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.belmevo.app.audio.SttUploader
import com.belmevo.app.audio.WavEncoder
import com.belmevo.app.ble.BleBindingDecision
import com.belmevo.app.ble.BleBindingFailure
import com.belmevo.app.ble.BleBindingPolicy
import com.belmevo.app.ble.BleConnectionPurpose
import com.belmevo.app.ble.BleForegroundService
import com.belmevo.app.ble.BleOwnershipPolicy
import com.belmevo.app.ble.DeviceFeedback
import com.belmevo.app.ble.OpusFrameDecoder
import com.belmevo.app.data.local.DictionaryStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ring.RingDraftPolicy.Decision
import com.belmevo.app.ring.RingProtocol.Event
import com.belmevo.app.ring.RingProtocol.RecordState
import com.belmevo.app.util.L10n
import com.belmevo.app.voice.ExternalAudioTarget
import com.belmevo.app.voice.VoiceCaptureManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.Pair
import kotlin.coroutines.resume
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

// Keeps the ring's link, slot, pointer, update and status state.
@Singleton
class RingManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cloud: QuanemexCloudAPI,
    internal val auth: SupabaseAuth,
    private val voice: VoiceCaptureManager,
    private val feedback: DeviceFeedback,
    private val stt: SttUploader,
    private val dictionary: DictionaryStore,
) : RingLink.Listener {

    /**
     * NOT_OWNED, PAIRING_FAILED, WRONG_ENDPOINT and AUTHORIZATION_FAILED are outcomes that
     * onDisconnected leaves in place; it does not overwrite them with IDLE or CONNECTING, so the
     * UI keeps showing why the link ended. RECOVERY is only set by resolveOwnership, when a
     * recovery connection has read a pairing nonce from the ring.
     */
    enum class Link {
        IDLE,
        CONNECTING,
        READY,
        RECOVERY,
        NOT_OWNED,
        PAIRING_FAILED,
        WRONG_ENDPOINT,
        AUTHORIZATION_FAILED,
    }

    /**
     * Null until an overview is loaded from prefs by loadSlots or received from a protocol-3 ring.
     * staleSlots and loadSlots republish it whenever the slot session changes.
     */
    private val _slots = MutableStateFlow<RingSlotOverview?>(null)
    val slots: StateFlow<RingSlotOverview?> = _slots.asStateFlow()
    /**
     * Guards slotSession, slotToken and slotNameSent. Slot frames, expiry coroutines and
     * connection callbacks touch them from different threads.
     */
    private val slotGuard = Any()
    private var slotSession = RingSlotSession()
    /**
     * Replaced on every slot change. A delayed expiry only invalidates the overview if the token
     * it captured is still the current one, so a newer frame cancels the older timer without a Job
     * handle.
     */
    private var slotToken = UUID.randomUUID()
    /**
     * Set after the first accepted slot frame so the phone's name goes to the ring once per
     * session; staleSlots and loadSlots clear it again.
     */
    private var slotNameSent = false

    /**
     * Phase strings used in this class include "issuing", "issued", "expired", "cancelling",
     * "cancelled", "recoveryReady", "armingErase", "eraseArmed", "eraseCheck", "uncertain",
     * "ownership", "migrated" and "invalid".
     */
    internal val _migration = MutableStateFlow(RingMigrationState())
    val migration: StateFlow<RingMigrationState> = _migration.asStateFlow()
    /**
     * Replaced whenever a migration step starts or is abandoned. Delayed coroutines compare it
     * with the token they captured, so a stale timer can't overwrite newer state. It is set to
     * null once an issued code expires, so no fresh token ever matches it.
     */
    @Volatile internal var migrationToken: UUID? = UUID.randomUUID()

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope's other jobs.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises event handling, ownership resolution, store writes and draft updates. Kotlin's
     * Mutex is not reentrant, so code already holding it must not call lock.withLock again.
     */
    internal val lock = Mutex()
    /**
     * Per-account keys hold the ring address, hardware id, blocked addresses and slot overviews.
     * Global keys hold the installation id, the voice revision and the ctx_ route context entries.
     */
    private val prefs = context.getSharedPreferences("ring_r1", Context.MODE_PRIVATE)
    /**
     * Voice recordings and health records live in separate stores under noBackupFilesDir, keyed
     * respectively by account and by "account|hardware".
     */
    internal val store = RingRecordStore(File(context.noBackupFilesDir, "ring_r1"))
    private val healthStore = RingRecordStore(File(context.noBackupFilesDir, "ring_r1_health"))
    /**
     * Protocol 2 only: records whether the ring was last told to stream health data (true) or
     * voice recordings (false), so selectStream can skip a repeat selection.
     */
    private var healthStream = false
    /**
     * Renewed on every heartbeat, connect and disconnect. The 12-second staleness timer only
     * clears the fresh flag if no newer heartbeat or reconnect has replaced its token.
     */
    internal var statusHeartbeatToken = UUID.randomUUID()
    /**
     * Protocol-2 recording ids the ring still has to hand over. The health stream is only selected
     * once this is empty and the voice manifest has ended.
     */
    private val voicePending = mutableSetOf<RecordingId>()

    /**
     * Wall-clock milliseconds of the last health record that was validated and acknowledged; null
     * after an account switch.
     */
    private val _healthSavedAt = MutableStateFlow<Long?>(null)
    val healthSavedAt: StateFlow<Long?> = _healthSavedAt.asStateFlow()
    /**
     * This manager is passed as RingLink's listener, so scan results, connection changes, events
     * and chunks come back through the override methods below.
     */
    private val link = RingLink(context, this)

    private val _link = MutableStateFlow(Link.IDLE)
    val linkState: StateFlow<Link> = _link.asStateFlow()

    internal val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()
    private val _pointer = MutableStateFlow(RingPointerSession())
    val pointer: StateFlow<RingPointerSession> = _pointer.asStateFlow()
    /**
     * The account the pointer session belongs to. changePointer refuses changes requested for any
     * other account.
     */
    private var pointerOwner: String? = null
    /**
     * True while a calibration start (op 40 with value true) is outstanding. It is cleared when
     * the pointer has no pending request and is not calibrating, or on reset.
     */
    private var pointerStarting = false
    /**
     * Starts at a random value in 1 until 0xFFFFFFFF. sendPointerCommand advances it modulo 2^32
     * and skips 0.
     */
    private var pointerSequence = Random.nextLong(1, 0xFFFF_FFFFL)
    private val _r2Update = MutableStateFlow(RingR2Transfer.View())
    val r2Update: StateFlow<RingR2Transfer.View> = _r2Update.asStateFlow()
    internal var updateTransfer = RingR2Transfer()
    /**
     * Guards updateTransfer, updateOwner, updateHardware, updateFileToken and updateGeneration.
     * Java monitors are reentrant, so driveUpdate can be called from code that already holds it.
     */
    internal val updateGuard = Any()
    /**
     * The account and ring hardware the current update transfer belongs to. publishUpdate,
     * driveUpdate and updateAction do nothing unless both match the current connection.
     */
    private var updateOwner: String? = null
    private var updateHardware: String? = null
    /**
     * Advanced when a file selection starts, finishes, times out or is reset. A late read result
     * or expiry carrying an older value is then ignored.
     */
    private var updateFileToken = 0L
    private var updateSequence = Random.nextLong(1, 0xFFFF_FFFFL)
    /**
     * Advanced whenever the transfer is replaced or reset. Write completions and bus timeouts
     * carry the generation they started with and are dropped on a mismatch.
     */
    internal var updateGeneration = 0L
    private val pointerGuard = Any()

    /**
     * Applies change only if the caller's owner equals both the signed-in account and
     * pointerOwner, the session equals transportSession, and transfer is allowed; it returns
     * whether the change was applied. For example, a send callback from session 5 arriving after a
     * reconnect made session 6 returns false and leaves the pointer untouched.
     */
    internal fun changePointer(
        owner: String?,
        session: Long,
        change: (RingPointerSession) -> RingPointerSession,
    ): Boolean = synchronized(pointerGuard) {
        if (this.owner != owner || pointerOwner != owner || transportSession != session || !canTransfer) {
            false
        } else {
            _pointer.value = change(_pointer.value)
            // Once nothing is pending and no calibration runs, a calibration start is no longer in
            // flight, so pointerStarting is cleared here as well as on reset.
            if (_pointer.value.pending == null && !_pointer.value.calibrating) {
                pointerStarting = false
            }
            true
        }
    }
    /**
     * With keepMedia and an unchanged owner, the existing session is kept through its
     * disconnect(); any other case starts a blank RingPointerSession. The owner is recorded either
     * way, so later changePointer calls are checked against it.
     */
    private fun resetPointer(owner: String?, keepMedia: Boolean = false) = synchronized(pointerGuard) {
        _pointer.value = if (keepMedia && pointerOwner == owner) {
            _pointer.value.disconnect()
        } else {
            RingPointerSession()
        }
        pointerOwner = owner
        pointerStarting = false
    }
    /**
     * Recordings the UI lists as offline, built and published by refreshOffline.
     */
    private val _offline = MutableStateFlow<List<Offline>>(emptyList())
    val offline: StateFlow<List<Offline>> = _offline.asStateFlow()
    /**
     * Count of overwritten recordings that were never acknowledged. It is incremented on Main from
     * the manifest handler and reset by acknowledgeLoss or a reset.
     */
    private val _lost = MutableStateFlow(0)
    val lostCount: StateFlow<Int> = _lost.asStateFlow()
    /**
     * Scan results as (address, name). onFound keeps the first name seen for each address.
     */
    internal val _found = MutableStateFlow<List<Pair<String, String?>>>(emptyList())
    val discovered: StateFlow<List<Pair<String, String?>>> = _found.asStateFlow()
    private val _records = MutableStateFlow<List<RingRecordStore.Meta>>(emptyList())
    val records: StateFlow<List<RingRecordStore.Meta>> = _records.asStateFlow()
    private val _draftConversation = MutableStateFlow<RingConversation?>(null)
    val draftConversation: StateFlow<RingConversation?> = _draftConversation.asStateFlow()
    internal val _draftError = MutableStateFlow<String?>(null)
    val draftError: StateFlow<String?> = _draftError.asStateFlow()
    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()
    internal val _scanError = MutableStateFlow<String?>(null)
    val scanError: StateFlow<String?> = _scanError.asStateFlow()
    /**
     * Incremented by every stopDiscovery, so the 20-second timer of an earlier scan finds a
     * different value and leaves a newer scan running.
     */
    internal val scanGeneration = AtomicLong()
    /**
     * Keys of the form "owner|hex" for transcriptions running in this process. autoConnect uses
     * the set to tell an interrupted draft from one still being transcribed.
     */
    private val transcribing = mutableSetOf<String>()
    /**
     * Each refreshOffline takes a new revision and only the latest may publish. Logout and
     * sign-out also advance it, so a publish already queued for the old account is dropped.
     */
    private val refreshRevision = AtomicLong()
    /**
     * 1 until resolveOwnership stores the ring's protocol. It decides which commands, streams and
     * features apply: 2 uses the voice/health stream switch, and 3 uses slots, pointer, R2 update,
     * migration and drafts.
     */
    @Volatile private var protocolVersion = 1
    /**
     * Protocol 2: set when ManifestEnd arrives and cleared when the voice stream is selected
     * again. tryFinish only switches to health after it has been set.
     */
    private var voiceManifestComplete = false
    private var routeJob: Job? = null
    private var lastRoute: RingProtocol.RouteSnapshot? = null
    /**
     * elapsedRealtime milliseconds of the last route send, compared by sendRoute against its
     * 8-second window.
     */
    private var lastRouteAt = 0L
    @Volatile private var lastPulseMs = 0L
    /**
     * Seeded with the current time in milliseconds and incremented for each test pulse on
     * protocols below 3.
     */
    internal val pulseSeq = AtomicLong(System.currentTimeMillis())
    /**
     * Session id from RingLink.onReady; 0 means no session. Callbacks, timers and sends compare
     * against it to drop work from an earlier connection.
     */
    @Volatile internal var transportSession = 0L
    /**
     * Set only after resolveOwnership has confirmed authorization, and cleared whenever the
     * session starts or ends. canTransfer requires it to equal the signed-in account.
     */
    @Volatile private var authorizedOwner: String? = null
    /**
     * Migration code passed to add. resolveOwnership uses it to claim the ring when the normal
     * authorization write is not confirmed, and clears it after success.
     */
    @Volatile private var repairCode: String? = null
    /**
     * True while a user-started add() is being resolved. It makes the binding policy treat the
     * connection as a new binding rather than an automatic reconnect.
     */
    @Volatile private var explicitAdd = false
    @Volatile private var recoveryRequested = false
    /**
     * Holds the pairing nonce, hardware and session of a recovery connection. confirmRecoveryErase
     * and its timer only act while this exact value is still stored.
     */
    @Volatile internal var recoveryFrame: RecoveryFrame? = null
    internal var hardwareId: String? = null

    init {
        io.launch { feedback.events.collect(NoticePulseCollector(this@RingManager)) }
        // Silent mode set in settings reaches a connected ring at once (on connect it is sent anyway).
        io.launch { feedback.silent.collect { setQuiet(it) } }
        // The previous id starts as null, so a first emission of null does nothing while a first
        // signed-in id runs the full reset below. Repeated ids are also skipped.
        io.launch {
            var owner: String? = null
            auth.currentUserIdFlow.collect { current ->
                if (owner == current) return@collect
                owner = current
                dictionary.invalidate(current)
                // The reset runs under lock so it cannot interleave with an event handler that is
                // still writing records for the previous account.
                lock.withLock {
                    lastRoute = null
                    lastRouteAt = 0
                    transcribing.clear()
                    recoveryRequested = false
                    explicitAdd = false
                    recoveryFrame = null
                    // Switching accounts drops the previous account's link and local state; the
                    // address is stored per account, so the new account's ring stays remembered.
                    link.teardown()
                    hardwareId = null
                    repairCode = null
                    authorizedOwner = null
                    protocolVersion = 1
                    voiceManifestComplete = false
                    resetUpdateLocked()
                    updateTransfer.reset()
                    staleSlots(clear = true)
                    _status.value = Status()
                    resetPointer(owner = null, keepMedia = false)
                    voicePending.clear()
                    healthStream = false
                    lastPulseMs = 0L
                    _r2Update.value = RingR2Transfer.View()
                    _draftConversation.value = null
                    _draftError.value = null
                    _offline.value = emptyList()
                    _lost.value = 0
                    _found.value = emptyList()
                    _scanning.value = false
                    _scanError.value = null
                    statusHeartbeatToken = UUID.randomUUID()
                    _healthSavedAt.value = null
                    // Signing out empties the records and advances refreshRevision, so a
                    // refreshOffline already queued cannot publish the old account's list. A
                    // signed-in account shows CONNECTING only when it has a remembered address.
                    if (owner == null) {
                        _records.value = emptyList()
                        refreshRevision.incrementAndGet()
                        _link.value = Link.IDLE
                    } else {
                        // Only a remembered ring is reconnected; without one the link stays idle.
                        _link.value = if (ringAddress != null) Link.CONNECTING else Link.IDLE
                    }
                    // The reconnect runs outside the lock. It connects only if an access token can
                    // be obtained and the account that triggered this reset is still the signed-in
                    // one.
                    io.launch {
                        if (owner == null) return@launch
                        val credential = runCatching { auth.getValidAccessToken() }.getOrNull()
                        val address = ringAddress
                        if (address != null && owner == auth.currentUserId && credential != null) {
                            link.connectPersisted(address)
                        }
                    }
                }
            }
        }
    }

    /**
     * The new token cancels any pending expiry. clear=true discards the overview entirely (logout,
     * account switch, forgetting the ring); otherwise the session's invalidate() is applied and
     * its value republished.
     */
    private fun staleSlots(clear: Boolean = false) = synchronized(slotGuard) {
        slotToken = UUID.randomUUID()
        slotNameSent = false
        if (clear) {
            slotSession = RingSlotSession()
        } else {
            slotSession.invalidate()
        }
        _slots.value = slotSession.value
    }

    /**
     * Reads the JSON that the slot handler stores under slots_<owner>_<hardware>. A missing entry,
     * a missing key or malformed JSON yields null through runCatching, so the overview simply
     * starts empty.
     */
    private fun loadSlots(owner: String, hardware: String?) = synchronized(slotGuard) {
        val overview = runCatching {
            prefs.getString("slots_${owner}_$hardware", null)?.let { value ->
                val json = JSONObject(value)
                RingSlotOverview(
                    selected = json.getInt("selected"),
                    boundMask = json.getInt("boundMask"),
                    flags = json.getInt("flags"),
                    phoneName = json.getString("phoneName"),
                    macName = json.getString("macName"),
                    false,
                    observedAt = json.getDouble("observedAt"),
                )
            }
        }.getOrNull()
        slotSession = RingSlotSession(overview)
        slotToken = UUID.randomUUID()
        slotNameSent = false
        _slots.value = overview
    }

    /**
     * True for authorized protocol 1 and 2 rings, which use otaArm. Protocol 3 rings are driven
     * through updateTransfer instead.
     */
    val supportsFirmwareUpdate: Boolean
        get() = canTransfer && protocolVersion < 3
    val usesConversationDrafts: Boolean
        get() = canTransfer && protocolVersion == 3
    /**
     * All four conditions must hold. For example, after RingLink opens session 7 while
     * transportSession is still 6, this stays false until onReady stores the new session and
     * resolveOwnership authorizes it.
     */
    internal val canTransfer: Boolean
        get() = authorizedOwner != null &&
            authorizedOwner == owner &&
            link.connected &&
            transportSession == link.session

    /**
     * When canTransfer is false the bytes are dropped with no result. Callers that need to know
     * whether a write happened use writeConfirmed or link.send with a callback.
     */
    private fun send(bytes: ByteArray) {
        if (canTransfer) link.send(bytes, transportSession)
    }

    internal val owner: String? get() = auth.currentUserId
    /**
     * Stored per account as address_<owner>. With no account, reads return null and writes are
     * dropped. Writing null removes the key, as SharedPreferences does for putString with null.
     */
    private var ringAddress: String?
        get() = owner?.let { prefs.getString("address_$it", null) }
        set(value) {
            owner?.let {
                prefs.edit().putString("address_$it", value).apply()
            }
        }
    val boundAddress: String? get() = ringAddress
    /**
     * Addresses whose binding failed as foreign, stored per account by block(). autoConnect skips
     * them.
     */
    private val blocked: Set<String>
        get() = prefs.getStringSet("blocked_${owner}", emptySet()) ?: emptySet()

    /**
     * Two independent parts. A locked coroutine reloads slots, marks orphaned transcriptions as
     * failed and refreshes the list. Meanwhile, on the caller's thread, the remembered ring is
     * reconnected unless it is blocked or already READY. If link.connect cannot start, the link
     * goes IDLE and no foreground service is started.
     */
    fun autoConnect() {
        io.launch {
            lock.withLock {
                val owner = owner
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
                // Runs even without an account; refreshOffline then returns at once because there
                // is no user id.
                refreshOffline()
            }
        }
        val ringAddress = ringAddress
        if (ringAddress != null && owner != null && !blocked.contains(ringAddress) &&
            _link.value != Link.READY) {
            explicitAdd = false
            if (!link.connect(ringAddress, false)) {
                _link.value = Link.IDLE
                return
            }
            _link.value = Link.CONNECTING
            BleForegroundService.start(context, "Acme Wearable", SERVICE_KEY)
        }
    }

    /**
     * Stopping first advances scanGeneration and clears old results, so the timer and result list
     * belong only to this scan. link.startScan's return value becomes the scanning flag directly.
     */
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
        // A fresh token makes a pending code-expiry coroutine see a different value and do
        // nothing.
        migrationToken = UUID.randomUUID()
        _migration.value = RingMigrationState()
        stopDiscovery()
        link.disconnect()
        // Clearing the session and owner makes canTransfer false at once, so any send after this
        // point is dropped even before RingLink reports the disconnect.
        transportSession = 0; authorizedOwner = null
        routeJob?.cancel(); lastRoute = null
        explicitAdd = false
        _link.value = Link.IDLE
        BleForegroundService.stop(context, SERVICE_KEY)
    }

    /**
     * Rejects the call when no account is signed in, when recovery is combined with a migration
     * code, or when the code does not parse. Each case sets the "invalid" phase without trying to
     * connect. For example, add(address, "bad") with an unparsable code never reaches
     * link.connect.
     */
    fun add(
        address: String,
        migrationCode: String? = null,
        recovery: Boolean = false,
    ) {
        if (
            owner == null ||
            (recovery && migrationCode != null) ||
            (
                migrationCode != null &&
                    RingProtocol.migrationCode(migrationCode) == null
                )
        ) {
            _migration.value = RingMigrationState("invalid")
            return
        }
        // Request state is stored before connecting because resolveOwnership reads repairCode,
        // recoveryRequested and explicitAdd when onReady fires.
        repairCode = migrationCode
        recoveryRequested = recovery
        recoveryFrame = null
        if (migrationCode != null || recovery)
            migrationToken = UUID.randomUUID()
        if (migrationCode != null || recovery)
            _migration.value = RingMigrationState("connecting")
        explicitAdd = true
        val started = link.connect(address, bondIfNeeded = true)
        _link.value = if (started) Link.CONNECTING else Link.IDLE
        // If the connection could not even start, a requested migration or recovery ends as
        // "uncertain" rather than staying in "connecting".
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
        // Advancing the revision stops any refreshOffline still queued for this account from
        // republishing its records after the lists are emptied below.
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
        // Replacing the transfer and advancing the generation under updateGuard makes in-flight
        // write completions and bus timeouts, which compare the generation, drop their work.
        synchronized(updateGuard) {
            updateGeneration++
            updateOwner = null
            updateHardware = null
            updateTransfer = RingR2Transfer()
            _r2Update.value = updateTransfer.view
        }
    }

    /**
     * The normal disconnect cleanup runs with the current session so it passes the session check.
     * PAIRING_FAILED is set afterwards, and onDisconnected leaves a failure state alone on later
     * calls.
     */
    override fun onPairingFailed(address: String) {
        onDisconnected(address, transportSession, reconnecting = false)
        _link.value = Link.PAIRING_FAILED
    }

    override fun onFound(address: String, name: String?) {
        // Deduplicated by address; the name from the first sighting is kept.
        if (_found.value.none { it.first == address }) _found.value = _found.value + (address to name)
    }

    /**
     * The new session is stored and authorization cleared before anything else, so canTransfer
     * stays false and onEvent drops ring events until resolveOwnership succeeds for this session.
     */
    override fun onReady(address: String, session: Long, info: RingProtocol.Info, pairing: ByteArray) {
        transportSession = session; authorizedOwner = null
        statusHeartbeatToken = UUID.randomUUID()
        staleSlots()
        // Keep the previous status only when the same ring hardware reconnects.
        _status.value = if (prefs.getString("hw_${owner}", null) != info.hardwareId)
            Status() else _status.value.copy(fresh = false)
        resetPointer(owner)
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

    /**
     * A callback for an older session is ignored once a newer session is set. With
     * transportSession at 0, every callback is accepted.
     */
    override fun onDisconnected(address: String, session: Long, reconnecting: Boolean) {
        if (transportSession != 0L && transportSession != session) return
        // These migration steps were waiting for a write confirmation that can no longer arrive,
        // so the outcome becomes "uncertain" and a new token stops their follow-up code.
        if (_migration.value.phase in setOf("issuing", "cancelling", "armingErase")) {
            migrationToken = UUID.randomUUID()
            _migration.value = RingMigrationState("uncertain", hardware = _migration.value.hardware)
        }
        // Captured before the flag is cleared so the reconnect decision below sees the original request.
        val recoveryRequested = this.recoveryRequested
        // Recovery connections are never reconnected. The link is dropped explicitly, the request
        // cleared, and an armed erase moves to "eraseCheck" so the user can verify whether it
        // happened.
        if (recoveryRequested) {
            link.disconnect()
            recoveryFrame = null
            this.recoveryRequested = false
            migrationToken = UUID.randomUUID()
            _migration.value = RingMigrationState(
                if (_migration.value.phase == "eraseArmed") "eraseCheck" else "uncertain", hardware = _migration.value.hardware
            )
        } else if (repairCode != null) {
            _migration.value = RingMigrationState("uncertain", hardware = _migration.value.hardware)
        }
        authorizedOwner = null
        transportSession = 0L
        routeJob?.cancel()
        lastRoute = null
        statusHeartbeatToken = UUID.randomUUID()
        staleSlots()
        _status.value = _status.value.copy(fresh = false)
        resetPointer(owner, true)
        // The update transfer is told about the disconnect and the view republished under the
        // guard, so the UI sees the interrupted state.
        synchronized(updateGuard) {
            updateTransfer.disconnect()
            publishUpdate()
        }
        if (_link.value !in setOf(Link.NOT_OWNED, Link.PAIRING_FAILED, Link.WRONG_ENDPOINT, Link.AUTHORIZATION_FAILED)) {
            // Example: with reconnecting true, no recovery, and the remembered address equal to
            // this one, the link shows CONNECTING. A ring that has been forgotten or replaced
            // shows IDLE.
            _link.value = if (reconnecting && !recoveryRequested && ringAddress == address) Link.CONNECTING else Link.IDLE
        }
    }

    /**
     * The session and owner are checked again after taking the lock, because the connection may
     * have changed while the coroutine waited. Storage errors are logged and not rethrown.
     */
    override fun onEvent(event: RingProtocol.Event, session: Long) {
        io.launch {
            lock.withLock {
                val owner = authorizedOwner ?: return@withLock
                if (transportSession != session) return@withLock
                if (!canTransfer) return@withLock
                runCatching { handle(event, owner, session) }.onFailure { Log.w(TAG, "record storage unavailable") }
            }
        }
    }

    /**
     * Both STORED and DUPLICATE try to finish the recording, so a resent final chunk still leads
     * to the acknowledgement. Other put results are ignored.
     */
    override fun onAudio(chunk: RingProtocol.AudioChunk, session: Long) {
        io.launch {
            lock.withLock {
                val owner = authorizedOwner ?: return@withLock
                if (transportSession != session) return@withLock
                if (!canTransfer) return@withLock
                runCatching {
                    when (store.putChunk(owner, chunk)) {
                        RingRecordStore.Put.STORED, RingRecordStore.Put.DUPLICATE -> tryFinish(owner, chunk.id)
                        else -> Unit
                    }
                }.onFailure { Log.w(TAG, "record storage unavailable") }
            }
        }
    }

    /**
     * Unlike canTransfer, this does not need authorizedOwner. resolveOwnership uses it to check,
     * after each suspension, that the connection it is authorizing is still the live one.
     */
    private fun currentConnection(account: String, expectedSession: Long) =
        owner == account && transportSession == expectedSession && link.session == expectedSession && link.connected

    /**
     * Suspends until RingLink reports the write outcome, then resumes with true or false. Callers
     * hold lock across this wait.
     */
    private suspend fun writeConfirmed(bytes: ByteArray, expectedSession: Long): Boolean =
        suspendCancellableCoroutine { continuation -> link.send(bytes, expectedSession) { sent -> continuation.resume(sent) } }

    /**
     * Runs under lock from onReady. It rejects wrong endpoints, checks cloud ownership, and
     * handles migration and recovery first. It then lets BleBindingPolicy pick between restoring
     * and binding, writes the authorization frames, and only then commits authorizedOwner and
     * sends the initial commands.
     */
    private suspend fun resolveOwnership(address: String, session: Long, info: RingProtocol.Info, pairingFrame: ByteArray) {
        if (info.endpoint == RingProtocol.Endpoint.MAC) { link.disconnect(); _link.value = Link.WRONG_ENDPOINT; return }
        val hardware = info.hardwareId
        val owner = owner ?: return link.disconnect()
        // Request flags are read once here so that changes made during the network calls below
        // cannot mix two different requests.
        val add = explicitAdd
        val repair = repairCode
        val recover = recoveryRequested
        val account = auth.requestAccount
        if (account.userId != owner) return
        // If the device list cannot be fetched, the advertised hardware is trusted only for an
        // ordinary reconnect to the remembered address with a matching stored hardware id. For
        // migration, recovery or any mismatch, an empty list makes the ring count as not owned.
        val cloudHardware = runCatching { cloud.getMyDevices().mapNotNull { it.hardwareId } }
            .getOrElse {
                if (repair != null || recover || ringAddress != address || prefs.getString("hw_$owner", null) != hardware) emptyList()
                else listOf(hardware)
            }
        if (!currentConnection(owner, session)) return
        if (repair != null || recover) {
            // Migration and recovery need a protocol-3 ring whose hardware id appears in the
            // account's cloud list, compared case-insensitively.
            if (info.protocol != 3 || cloudHardware.none { it.equals(hardware, true) }) {
                _migration.value = RingMigrationState("ownership", hardware = hardware)
                link.disconnect(); _link.value = Link.NOT_OWNED; return
            }
            // Recovery stops here without authorizing. authorizedOwner stays null, so canTransfer
            // is false, and only confirmRecoveryErase can act on this connection.
            if (recover) {
                val nonce = BleBindingPolicy.parsePairingStatus(pairingFrame)?.pairingNonce
                if (nonce == null) {
                    _migration.value = RingMigrationState("uncertain", hardware = hardware)
                    link.disconnect(); _link.value = Link.PAIRING_FAILED; return
                }
                recoveryFrame = RecoveryFrame(nonce, hardware, session)
                _migration.value = RingMigrationState("recoveryReady", hardware = hardware)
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
                // Protocol 1 uses an empty frame, which counts as confirmed without a write. A
                // claimed ring gets authenticate on protocol 2 or auth otherwise. An unclaimed
                // ring gets a bind packet only for an explicit add with a readable pairing status.
                // Every other case leaves null, which disconnects to IDLE.
                auth = if (info.protocol == 1) ByteArray(0)
                else if (info.claimed) if (info.protocol == 2) RingProtocol.authenticate(owner, installationID()) else RingProtocol.auth(owner, installationID())
                else if (add && pairingStatus != null) bindPacket(info, owner, pairingStatus.pairingNonce) else null
            }
            is BleBindingDecision.Bind -> try {
                // The binding intent and the binding itself are both made with the snapshot
                // account. A response without ok=true is raised as an error, so it takes the same
                // path as a network failure.
                val intent = cloud.createBindingIntent(hardware, decision.pairingNonce, account)
                if (!currentConnection(owner, session)) return
                val intentId = intent.getString("intentId")
                val bound = cloud.bindDevice(hardware, "Quanemex Ring", intentId, decision.pairingNonce, account)
                if (!bound.optBoolean("ok")) error("binding_not_confirmed")
                auth = if (info.protocol == 1) RingProtocol.bindDone() else bindPacket(info, owner, decision.pairingNonce)
            } catch (e: Exception) {
                if (!currentConnection(owner, session)) return
                // Only a failure classified as foreign blocks the address and shows NOT_OWNED. Any
                // other failure disconnects to IDLE so a later retry stays possible.
                val foreign = BleOwnershipPolicy.classify(e) == BleBindingFailure.FOREIGN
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
        // If the normal write is not confirmed during a protocol-3 migration, the ring is claimed
        // with the migration code, and then the auth frame is written again on the same session.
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
            if (repair != null) _migration.value = RingMigrationState("uncertain", hardware = hardware)
            link.disconnect(); _link.value = Link.AUTHORIZATION_FAILED; return
        }
        // A completed migration clears the code so a later reconnect does not claim again.
        if (repair != null) {
            repairCode = null
            _migration.value = RingMigrationState("migrated", endpoint = 1, hardware = hardware)
        }
        // From here canTransfer is true. The per-session protocol-2 stream state is cleared so
        // selectStream and the manifest start from scratch.
        authorizedOwner = owner; protocolVersion = info.protocol; hardwareId = hardware; healthStream = false; voicePending.clear(); voiceManifestComplete = false
        ringAddress = address; prefs.edit().putString("hw_$owner", hardware).apply()
        // Advancing the stored voice revision changes voiceRingRev in the next route snapshot.
        if (add) bumpVoiceSelection()
        BleForegroundService.start(context, "Quanemex Ring", "ring-r1")
            .also { loadSlots(owner, hardware) }
        _link.value = Link.READY; explicitAdd = false
        // Initial commands in order: unix time in seconds, voice selection on protocol 2 and
        // above, the current quiet setting, a forced route, and a sync request. The once-a-second
        // route watch then starts.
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


    /**
     * Protocol 2 sends the pairing nonce as RecordingId bytes; other protocols pass the string
     * unchanged.
     */
    private fun bindPacket(info: RingProtocol.Info, account: String, belmevoId: String): ByteArray? =
        if (info.protocol == 2) {
            // A belmevoId that RecordingId rejects yields null instead of an exception.
            runCatching {
                RingProtocol.bindV2(RecordingId(belmevoId).bytes, account, installationID())
            }.getOrNull()
        } else {
            RingProtocol.bind(belmevoId, account, installationID())
        }

    /**
     * Works only on an authorized protocol-3 ring with no other migration write in flight. The new
     * token marks this request as current, so a cancel or disconnect during the write makes its
     * result be ignored.
     */
    fun createMigrationCode(endpoint: Int) {
        val account = owner ?: return
        io.launch {
            lock.withLock {
                if (owner != account || !canTransfer || protocolVersion != 3) return@withLock
                if (_migration.value.phase in setOf("issuing", "cancelling", "armingErase")) return@withLock
                val session = transportSession
                val sourceHardware = hardwareId ?: return@withLock
                val ringCode = RingProtocol.newMigrationCode()
                val packet = RingProtocol.migrationPrepare(endpoint, ringCode) ?: return@withLock
                val token = UUID.randomUUID()
                migrationToken = token
                _migration.value = RingMigrationState(
                    phase = "issuing",
                    endpoint = endpoint, hardware = sourceHardware
                )
                // The deadline is fixed before the write, so time spent waiting for confirmation
                // counts against MIGRATION_TTL_MS (five minutes).
                val deadline = SystemClock.elapsedRealtime() + MIGRATION_TTL_MS
                val confirmed = writeConfirmed(packet, session)
                // A confirmation that arrives after the connection changed, or after another step
                // replaced the token, is dropped.
                if (!currentConnection(account, session) || migrationToken != token) return@withLock
                _migration.value = if (confirmed) {
                    RingMigrationState(
                        phase = "issued", code = ringCode,
                        endpoint = endpoint, hardware = sourceHardware
                    )
                } else {
                    RingMigrationState(phase = "uncertain", hardware = sourceHardware)
                }
                // Expire the issued code once its lifetime has passed.
                io.launch {
                    // Waits only for the time that remains. For example, if the write took 2 s,
                    // this sleeps about 298 s.
                    delay((deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
                    if (owner == account && migrationToken == token &&
                        _migration.value.phase == "issued"
                    ) {
                        migrationToken = null
                        _migration.value = RingMigrationState(
                            phase = "expired",
                            hardware = sourceHardware
                        )
                    }
                }
            }
        }
    }

    /**
     * Taking a new token stops the expiry timer of an issued code from firing. The resulting state
     * carries no hardware id.
     */
    fun cancelMigrationCode() {
        val account = owner ?: return
        io.launch {
            lock.withLock {
                if (owner != account || !canTransfer || protocolVersion != 3) return@withLock
                val session = transportSession
                val token = UUID.randomUUID()
                migrationToken = token
                _migration.value = RingMigrationState(phase = "cancelling", hardware = hardwareId)
                val confirmed = writeConfirmed(RingProtocol.migrationCancel(), session)
                if (currentConnection(account, session) && migrationToken == token) {
                    _migration.value = RingMigrationState(
                        phase = if (confirmed) "cancelled" else "uncertain"
                    )
                }
            }
        }
    }

    /**
     * Acts only in the "recoveryReady" phase, for the same hardware and the same session recorded
     * in recoveryFrame. It sends the erase packet built from the stored nonce.
     */
    fun confirmRecoveryErase(hardware: String) {
        val account = owner ?: return
        io.launch {
            lock.withLock {
                val recovery = recoveryFrame ?: return@withLock
                if (owner != account || recovery.hardware != hardware ||
                    !currentConnection(account, recovery.session) ||
                    _migration.value.phase != "recoveryReady"
                ) return@withLock
                val packet = RingProtocol.recoveryErase(recovery.nonce) ?: return@withLock
                _migration.value = RingMigrationState(phase = "armingErase", hardware = hardware)
                // The armed erase has a 30-second window. After it, a still-armed state falls back
                // to "recoveryRequired".
                val deadline = SystemClock.elapsedRealtime() + 30_000
                val confirmed = writeConfirmed(packet, recovery.session)
                if (!currentConnection(account, recovery.session) ||
                    recoveryFrame != recovery
                ) return@withLock
                _migration.value = RingMigrationState(
                    phase = if (confirmed) "eraseArmed" else "uncertain",
                    hardware = hardware
                )
                // Drop the armed erase once its window has passed.
                io.launch {
                    delay((deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
                    if (_migration.value.phase == "eraseArmed" &&
                        currentConnection(account, recovery.session) &&
                        recoveryFrame == recovery
                    ) {
                        _migration.value = RingMigrationState(
                            phase = "recoveryRequired",
                            hardware = hardware
                        )
                    }
                }
            }
        }
    }

    /**
     * The address is added to the account's blocked set. If it was the remembered ring, it is also
     * forgotten, so autoConnect will not try it again.
     */
    private fun block(address: String) {
        prefs.edit().putStringSet("blocked_$owner", blocked + address).apply()
        if (ringAddress == address) {
            ringAddress = null
            BleForegroundService.stop(context, "ring-r1")
        }
    }

    /**
     * Protocol 3 builds the snapshot from the account's selected conversation token and returns no
     * external target. Other protocols use the voice capture target, which is hashed into a
     * context token and stored. accountRev is the CRC-32 of the owner id, or 0 when signed out.
     */
    private fun currentRoute(): Pair<RingProtocol.RouteSnapshot, ExternalAudioTarget?> {
        if (protocolVersion == 3) {
            val owner = owner
            return RingProtocol.RouteSnapshot(
                accountRev = owner?.toByteArray()?.let(RingProtocol::crc32) ?: 0,
                phoneRouteRev = installRev(),
                voiceRingRev = prefs.getLong("voice_rev", 1),
                contextToken = owner?.let { store.selectedConversation(it)?.token } ?: 0,
                unix = System.currentTimeMillis() / 1000,
            ) to null
        }
        val target = voice.captureAudioTarget()
        val owner = owner
        val ownerCrc = owner?.toByteArray()?.let(RingProtocol::crc32) ?: 0
        val context = if (target == null) 0L else contextToken(target)
        return RingProtocol.RouteSnapshot(
            accountRev = ownerCrc,
            phoneRouteRev = installRev(),
            voiceRingRev = prefs.getLong("voice_rev", 1),
            contextToken = context,
            unix = System.currentTimeMillis() / 1000,
        ) to target
    }

    private fun installRev(): Long = RingProtocol.crc32(installationID().toByteArray())

    /**
     * The stored value defaults to 1, so the first call stores 2.
     */
    private fun bumpVoiceSelection() {
        prefs.edit().putLong("voice_rev", prefs.getLong("voice_rev", 1) + 1).apply()
    }

    private fun sendRoute(force: Boolean) {
        val route = currentRoute().first
        // Both snapshots are compared with unix zeroed, so the timestamp alone never counts as a
        // change.
        val comparable = lastRoute?.copy(unix = 0)
        // An unchanged route, ignoring its unix time, is skipped only within 8 seconds of the last send,
        // so the same route is still resent about every 8 seconds; force always sends.
        if (!force && comparable == route.copy(unix = 0) && SystemClock.elapsedRealtime() - lastRouteAt < 8_000) {
            return
        }
        lastRouteAt = SystemClock.elapsedRealtime()
        // The route is recorded even when send drops it because canTransfer is false.
        lastRoute = route
        send(RingProtocol.route(route))
    }

    /**
     * Every second, under lock: the route is checked, protocol-2 rings get a forced stream
     * reselection on every 20th tick (about 20 s), and an active protocol-3 update is polled and
     * driven.
     */
    private fun startRouteWatch() {
        routeJob?.cancel()
        routeJob = io.launch {
            var routeTicks = 0
            while (isActive) {
                delay(1_000)
                lock.withLock {
                    if (canTransfer) {
                        sendRoute(false)
                        if (protocolVersion == 2 && ++routeTicks % 20 == 0) {
                            selectStream(false, force = true)
                        }
                        synchronized(updateGuard) {
                            val active = protocolVersion == 3 && updateTransfer.view.phase in setOf(
                                RingR2Transfer.Phase.CHECKING,
                                RingR2Transfer.Phase.ERASING,
                                RingR2Transfer.Phase.UPLOADING,
                                RingR2Transfer.Phase.VERIFYING,
                                RingR2Transfer.Phase.REBOOTING,
                            )
                            if (active) {
                                updateTransfer.poll()
                                driveUpdate()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The token is the CRC-32 of "userId|mode|sessionKey". 0 is replaced by 1 because currentRoute
     * uses 0 for no target. The target is stored as JSON under ctx_<token>, with null fields
     * written as empty strings. This runs on every currentRoute call for protocols below 3,
     * including the once-a-second route check.
     */
    private fun contextToken(t: ExternalAudioTarget): Long {
        var token = RingProtocol.crc32("${t.account.userId}|${t.mode}|${t.sessionKey}".toByteArray())
        if (token == 0L) token = 1
        prefs.edit().putString(
            "ctx_$token",
            JSONObject()
                .put("mode", t.mode)
                .put("key", t.sessionKey ?: "")
                .put("send", t.sendContextJson ?: "")
                .put("uid", t.account.userId ?: "")
                .toString(),
        ).apply()
        return token
    }

    /**
     * Rebuilds a target from its ctx_ entry, but only when a capture target exists now and belongs
     * to the same user. Blank fields turn back into null. Malformed JSON throws JSONException.
     */
    @Throws(JSONException::class)
    private fun targetFor(token: Long): ExternalAudioTarget? {
        val value = prefs.getString("ctx_$token", null) ?: return null
        val item = JSONObject(value)
        val current = voice.captureAudioTarget() ?: return null
        if (item.optString("uid") != current.account.userId) return null
        return current.copy(
            mode = item.optString("mode"),
            sessionKey = item.optString("key").ifBlank { null },
            sendContextJson = item.optString("send").ifBlank { null },
        )
    }

    /**
     * Created on first use and written with commit. check throws if the write fails, so an id that
     * was not saved is never returned.
     */
    private fun installationID(): String {
        return prefs.getString("install", null) ?: UUID.randomUUID().toString().also {
            check(prefs.edit().putString("install", it).commit())
        }
    }

    /**
     * Returns at once if the account changed. Each branch checks the protocol and session again
     * where it touches shared state, because these checks may have passed before the lock was
     * taken.
     */
    private suspend fun handle(event: Event, account: String, sourceSession: Long) {
        if (owner != account) return
        when (event) {
            is Event.Slot -> {
                // The whole slot update runs under slotGuard; returning null from the block means
                // the frame was ignored.
                val current = synchronized(slotGuard) {
                    val hardware = hardwareId ?: return@synchronized null
                    if (protocolVersion != 3 ||
                        owner != account ||
                        transportSession != sourceSession ||
                        !canTransfer
                    ) return@synchronized null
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
                        // The phone's name is sent once per session, with a random request id in 1
                        // until 0xFFFFFFFF.
                        if (!slotNameSent) {
                            slotNameSent = true
                            send(
                                RingProtocol.slotName(
                                    "${Build.MANUFACTURER} ${Build.MODEL}",
                                    Random.nextLong(1, 0xFFFF_FFFFL)
                                )
                            )
                        }
                        val token = UUID.randomUUID()
                        slotToken = token
                        // Drop the slot overview if no newer slot frame arrives in time.
                        io.launch {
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
                // On protocol 2 a sealed recording switches to the voice stream, which clears the
                // pending set if the stream actually changes. The id is then marked pending.
                if (protocolVersion == 2) {
                    selectStream(health = false)
                    voicePending += event.id
                }
                val now = System.currentTimeMillis()
                // Estimate the recording start from its length (61-byte frames of 20 ms each).
                val started = now - event.length / 61L * 20L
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
                // If data is still missing, the ring is told which ranges are already stored so it
                // can resend only the rest.
                if (!tryFinish(account, event.id)) {
                    send(RingProtocol.have(event.id, store.ranges(account, event.id)))
                }
            }

            is Event.ManifestItem -> {
                if (protocolVersion == 2) {
                    if (
                        event.state in setOf(
                            RingProtocol.RecordState.RECORDING,
                            RingProtocol.RecordState.SEALED
                        )
                    ) voicePending += event.id else voicePending -= event.id
                }
                when (event.state) {
                    RingProtocol.RecordState.SEALED -> {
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
                        // Counts as lost only if the recording was never acknowledged and is not
                        // already lost, deleted or deleting, so repeated manifests do not count it
                        // twice. The zero ack is sent in every case.
                        if (
                            (store.meta(account, event.id)?.ackedAtMs ?: 0L) == 0L &&
                            store.meta(account, event.id)?.state !in setOf("lost", "deleted", "deleting")
                        ) {
                            store.markLost(account, event.id, event.length, event.startUnix)
                            withContext(Dispatchers.Main) {
                                if (owner == account) _lost.value++
                            }
                        }
                        send(RingProtocol.ack(event.id, 0, 0))
                    }

                    else -> {
                        Unit
                    }
                }
            }

            is Event.ManifestEnd -> {
                // Marks the protocol-2 manifest as finished. The health stream is selected right
                // away only when no voice recording is still pending.
                voiceManifestComplete = true
                refreshOffline()
                if (voicePending.isEmpty()) selectStream(health = true)
            }

            is Event.Heartbeat -> {
                // Only protocol 3 heartbeats carry R2 data.
                if ((protocolVersion == 3) != (event.r2 != null) ||
                    transportSession != sourceSession
                ) return
                val expectedHardware = hardwareId ?: return
                // The status is written on Main after checking again that account, hardware and
                // session are unchanged. The 12-second timer then marks it stale unless a newer
                // heartbeat has replaced its token.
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
                        delay(12_000)
                        withContext(Dispatchers.Main) {
                            if (
                                statusHeartbeatToken == token &&
                                owner == account &&
                                hardwareId == expectedHardware &&
                                transportSession == sourceSession
                            ) _status.value = _status.value.copy(fresh = false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the recording is settled, meaning it is no longer pending or was just
     * completed. Returns false when there is no seal yet or the stored data is still incomplete. A
     * non-pending recording that was acknowledged before gets the same ack again.
     */
    private fun tryFinish(account: String, id: RecordingId): Boolean {
        val meta = store.meta(account, id) ?: return false
        val seal = meta.seal ?: return false
        if (meta.state != "pending") {
            voicePending -= id
            if (meta.ackedAtMs > 0) send(RingProtocol.ack(id, seal.length, seal.hash))
            return true
        }
        // complete returns null while chunks are missing; the recording stays pending until a
        // later chunk completes it.
        val wav = store.complete(account, id) ?: return false
        store.markAcked(account, id, System.currentTimeMillis())
        send(RingProtocol.ack(id, seal.length, seal.hash))
        voicePending -= id
        // On protocol 2, the last outstanding voice recording after a finished manifest switches
        // the ring back to health streaming.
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
        // An automatic draft is made only on protocol 3, when no draft exists yet and the route's
        // context token maps to a stored conversation. Otherwise the recording just appears in the
        // offline list.
        if (protocolVersion == 3 && draft && meta.draft == null && conversation != null) {
            prepareDraft(account, id, wav, conversation)
        } else {
            refreshOffline()
        }
        return true
    }

    /**
     * Does nothing unless the ring is an authorized protocol-2 ring. A repeat of the current
     * selection is skipped unless force is set.
     */
    private fun selectStream(health: Boolean, force: Boolean = false) {
        if (protocolVersion != 2 || !canTransfer || (!force && healthStream == health)) {
            return
        }
        healthStream = health
        // Switching to voice clears the pending set and the manifest flag, so health is not
        // selected again until a new ManifestEnd arrives.
        if (!health) {
            voiceManifestComplete = false
            voicePending.clear()
        }
        send(RingProtocol.selectHealth(health))
    }


    // Health records are keyed by the authorized owner and the ring's hardware id.
    private fun getHealthOwner(): String? {
        val authorizedOwner = authorizedOwner?.takeIf { it == owner } ?: return null
        val hardwareId = hardwareId ?: return null
        return "$authorizedOwner|$hardwareId"
    }

    /**
     * With no target the recording stays pending and the list is refreshed. Otherwise it is marked
     * "delivering"; voice capture decodes the bytes lazily, and its completion updates the state
     * in a new coroutine.
     */
    private fun deliver(owner: String, id: RecordingId, bytes: ByteArray, target: ExternalAudioTarget?) {
        if (target == null) {
            refreshOffline()
            return
        }
        store.setState(owner, id, "delivering")
        voice.ingestRingRecording(id.uuid, target, { RecordingDecode(bytes)() }) { ok -> io.launch { RecordingStateUpdate(this@RingManager, owner, id, ok)() } }
    }

    /**
     * A health record is acknowledged only when it is sealed, complete and passes validHealth.
     * Otherwise it is left unacknowledged and false is returned.
     */
    private fun finishHealth(key: String, id: RecordingId): Boolean {
        val seal = healthStore.meta(key, id)?.seal ?: return false
        val bytes = healthStore.complete(key, id) ?: return false
        if (!RingProtocol.validHealth(bytes)) return false
        healthStore.markAcked(key, id, System.currentTimeMillis())
        send(RingProtocol.healthAck(id, seal.length, seal.hash))
        _healthSavedAt.value = System.currentTimeMillis()
        return true
    }

    /**
     * The account is captured at call time. The delete is skipped if a different account is signed
     * in by the time the lock is taken, and the result reaches the UI on Main.
     */
    fun deleteOffline(id: RecordingId): Job {
        val requestAccount: SubscriptionAccount = auth.requestAccount
        return io.launch {
            lock.withLock {
                val requesterId = requestAccount.userId ?: return@withLock
                if (auth.requestAccount != requestAccount) return@withLock
                val deleted = store.deleteUserCopy(requesterId, id)
                withContext(Dispatchers.Main) { DeleteOfflineError(this@RingManager, requestAccount, deleted)() }
                refreshOffline()
            }
        }
    }

    /**
     * The store key is computed before launching and compared again after taking the lock.
     * Returning from the launch inside withLock still releases the lock.
     */
    override fun onHealthEvent(event: RingProtocol.Event, session: Long) {
        val key = getHealthOwner() ?: return
        io.launch {
            lock.withLock {
                if (key != getHealthOwner() || transportSession != session || !canTransfer || protocolVersion != 2) return@launch
                runCatching { when (event) {
                    is RingProtocol.Event.ManifestItem -> {
                        // Items over 524,288 bytes or 2,048 chunks are ignored entirely. An
                        // overwritten item gets a zero ack only if the store now marks it lost. A
                        // sealed item asks for missing ranges only while the health stream is
                        // selected.
                        if (event.length <= MaxHealthBytes && event.chunks <= MaxHealthChunks) when (event.state) {
                            RingProtocol.RecordState.OVERWRITTEN -> { healthStore.markLost(key, event.id, event.length, event.startUnix); if (healthStore.meta(key, event.id)?.state == "lost") send(RingProtocol.healthAck(event.id, 0L, 0L)) }
                            RingProtocol.RecordState.SEALED -> {
                                healthStore.recordSeal(key, event.id, RingRecordStore.Seal(event.length, event.chunks, event.hash, event.reason), event.startUnix, 0L)
                                healthStore.setRoute(key, event.id, event.snapshot)
                                if (!finishHealth(key, event.id) && healthStream) send(RingProtocol.healthHave(event.id, healthStore.ranges(key, event.id)))
                            }
                            else -> Unit
                        }
                    }
                    else -> Unit
                } }.onFailure { Log.w(TAG, "record storage unavailable") }
            }
        }
    }

    override fun onHealthChunk(chunk: RingProtocol.AudioChunk, session: Long) {
        val key = getHealthOwner() ?: return
        io.launch {
            lock.withLock {
                if (key != getHealthOwner() || transportSession != session || !canTransfer || protocolVersion != 2) return@launch
                runCatching {
                    // The put result is not inspected; finishHealth is tried after every chunk and
                    // only succeeds once the record is complete and valid.
                    healthStore.putChunk(key, chunk)
                    finishHealth(key, chunk.id)
                }.onFailure { Log.w(TAG, "record storage unavailable") }
            }
        }
    }

    /**
     * Only pending recordings that are already acknowledged, and therefore complete, can be sent.
     * Protocol 3 picks a draft target from the draft, the route's conversation or the selected
     * conversation, in that order. Other protocols deliver to the current capture target.
     */
    fun sendOffline(id: RecordingId): Job = io.launch {
        lock.withLock {
        val o = owner ?: return@launch
        val meta = store.meta(o, id)
        if (meta == null || meta.state != "pending" || meta.ackedAtMs == 0L) return@launch
        val bytes = store.complete(o, id) ?: return@launch
        if (meta.protocolVersion == 3) {
            val target = meta.draft?.target ?: (meta.route?.let { store.conversation(o, it.contextToken) }) ?: store.selectedConversation(o)
            if (target == null) _draftError.value = L10n.ringChooseConversation else prepareDraft(o, id, bytes, target)
        } else runCatching { deliver(o, id, bytes, voice.captureAudioTarget()) }.onFailure { _draftError.value = L10n.ringDraftSaveFailed }
    }
    }

    fun acknowledgeLoss() { _lost.value = 0 }

    /**
     * Forgets the ring at [address] on this phone, keeping its pairing unless [clearPairing] also
     * erases the binding on the ring.
     */
    fun disconnect(address: String, clearPairing: Boolean) {
        val account = owner ?: return
        io.launch {
            if (clearPairing && ringAddress == address) unbind()
            withContext(Dispatchers.Main) {
                if (owner != account) return@withContext
                _found.value = _found.value.filterNot { it.first == address }
                if (ringAddress != address) return@withContext
                cancelConnection()
                ringAddress = null
                prefs.edit().remove("hw_$account").apply()
                staleSlots(clear = true)
            }
        }
    }

    /** Binds the ring at [address], or the remembered one, to [account] once its owner button is held. */
    fun registerOwner(account: String?, address: String?) {
        if (account == null || account != owner) return
        val target = address ?: ringAddress ?: return
        stopDiscovery()
        add(target)
    }

    /** Reads back what the ring settings show: the ring's records and, on protocol 3, pointer and update state. */
    fun openSettings() {
        if (!canTransfer) return
        send(RingProtocol.sync())
        if (protocolVersion == 3) {
            refreshPointer()
            refreshR2Update()
        }
    }

    // ── Engine ────────────────────────────────────────────────────────────────

    internal fun refreshOffline() {
        // Reads from disk on the calling thread and publishes on Main. The publish is dropped if
        // the account changed or a newer refresh started.
        val requestAccount = auth.requestAccount
        val owner = requestAccount.userId ?: return
        val revision = refreshRevision.incrementAndGet()
        val metas = store.all(owner)
        val loadedConversation = store.selectedConversation(owner)
        // Pending recordings are listed once acknowledged, or when sealed by a route switch; the
        // latter are flagged as needing retrieval. Recordings being deleted are listed as well.
        val shown = metas.filter {
            (it.state == "pending" && (it.ackedAtMs > 0L || it.seal?.reason == RingProtocol.SealReason.ROUTE_SWITCH)) ||
                it.state == "deleting"
        }.map {
            // Example: a 12,200-byte seal is 200 frames, giving a durationMs of 4,000.
            val len = it.seal?.length ?: 0L
            Offline(
                id = it.id,
                startUnix = it.startUnix,
                durationMs = (len / 61) * 20,
                requiresRetrieval = it.ackedAtMs == 0L,
                protocolVersion = it.protocolVersion,
                draft = it.draft,
                deleting = it.state == "deleting",
            )
        }.sortedBy { it.startUnix }
        // Disk success after the owner changed is never allowed to repaint UI.
        io.launch(Dispatchers.Main) {
            if (auth.requestAccount != requestAccount || refreshRevision.get() != revision) return@launch
            _records.value = metas
            _draftConversation.value = loadedConversation
            _offline.value = shown
        }
    }

    /**
     * The account is captured at call time. A successful selection forces a route send, so the
     * ring sees the new context token right away.
     */
    fun selectDraftConversation(target: RingConversation) {
        val requestAccount = auth.requestAccount
        io.launch {
            lock.withLock {
                val owner = requestAccount.userId ?: return@withLock
                if (auth.requestAccount != requestAccount) return@withLock
                val ok = store.selectConversation(owner, target)
                withContext(Dispatchers.Main) {
                    if (auth.requestAccount == requestAccount && !ok) {
                        _draftError.value = L10n.ringDraftSaveFailed
                    }
                }
                if (ok) {
                    sendRoute(force = true)
                    refreshOffline()
                }
            }
        }
    }

    /**
     * Starts only for a pending, acknowledged recording with no transcription running, a valid
     * target, and either no draft or a draft that is failed or transcribing. For example, a draft
     * already in "ready" returns without change.
     */
    private fun prepareDraft(
        owner: String,
        id: RecordingId,
        frames: ByteArray,
        target: RingConversation,
    ) {
        val requestAccount = auth.requestAccount
        val draftKey = "$owner|${id.hex}"
        val current = store.meta(owner, id)
        if (
            current == null ||
            requestAccount.userId != owner ||
            !target.valid ||
            draftKey in transcribing ||
            current.state != "pending" ||
            current.ackedAtMs == 0L ||
            (current.draft != null && current.draft.phase !in setOf("failed", "transcribing"))
        ) return
        if (!store.saveDraft(owner, id, RingVoiceDraft(target))) {
            _draftError.value = L10n.ringDraftSaveFailed
            return
        }
        // Registering the key stops autoConnect from marking this draft as interrupted while the
        // transcription runs.
        transcribing += draftKey
        refreshOffline()
        // Decoding and transcription run outside the lock. The PCM and WAV buffers are zero-filled
        // once used.
        io.launch {
            val outcome = try {
                if (auth.requestAccount != requestAccount) error("Check failed.")
                val audio = RingAudio.parse(frames) ?: error("audio")
                val pcm = OpusFrameDecoder(3_904_000).decodeFramesToPcm(audio.frames)
                var wav = WavEncoder.pcm16ToWav(pcm)
                pcm.fill(0)
                val text = try {
                    stt.transcribe(wav, dictionary.getWhisperPrompt(), "ble", requestAccount)
                } finally {
                    wav.fill(0)
                }
                Result.success(text.trim())
            } catch (error: Throwable) {
                Result.failure(error)
            }
            // Results are applied under lock. If the account changed, a still-transcribing draft
            // becomes "interrupted". Otherwise only a draft still in "transcribing" is updated:
            // blank text counts as "no_speech" and an exception as "transcription".
            lock.withLock {
                transcribing -= draftKey
                if (auth.requestAccount != requestAccount) {
                    store.meta(owner, id)?.draft?.takeIf { it.phase == "transcribing" }?.let { draft ->
                        store.saveDraft(owner, id, draft.copy(phase = "failed", error = "interrupted"))
                    }
                    refreshOffline()
                    return@withLock
                }
                val draft = store.meta(owner, id)?.draft ?: return@withLock
                if (draft.phase != "transcribing") return@withLock
                val text = outcome.getOrNull().orEmpty()
                val success = outcome.isSuccess && text.isNotBlank()
                val updated = draft.copy(
                    phase = if (success) "ready" else "failed",
                    transcript = text,
                    error = when {
                        success -> null
                        outcome.isSuccess -> "no_speech"
                        else -> "transcription"
                    },
                )
                if (!store.saveDraft(owner, id, updated)) {
                    _draftError.value = L10n.ringDraftSaveFailed
                }
                refreshOffline()
            }
        }
    }

    // Puts an interrupted placement back into the "ready" phase so it can be placed again.
    fun recoverDraft(id: RecordingId): Job = io.launch {
        lock.withLock {
            val user = owner ?: return@withLock
            val draft = store.meta(user, id)?.draft ?: return@withLock
            if (draft.phase in setOf("placing", "placed") && draft.text.isNotBlank()) {
                store.saveDraft(user, id, draft.copy(phase = "ready"))
                refreshOffline()
            }
        }
    }

    /**
     * Runs in three steps. Under lock, a placement is prepared and saved. On Main, apply is called
     * with the base and the draft text and returns (applied, resulting text). Under lock again,
     * the placement is finished with that receipt. If the account changed before apply runs, the
     * receipt is (false, base).
     */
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
                current.preparePlacement(base)?.takeIf { store.saveDraft(user, id, it) }
            }
        } ?: return@launch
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

    /**
     * Pulses are sent only while READY and not silent, at most one per PULSE_MIN_MS. For example,
     * a pulse at t=0 s goes out and one at t=4 s is dropped.
     */
    fun pulse(notificationId: Long) {
        val now = System.currentTimeMillis()
        if (_link.value == Link.READY && !feedback.silent.value && now - lastPulseMs >= PULSE_MIN_MS) {
            lastPulseMs = now
            send(RingProtocol.pulse(notificationId))
        }
    }

    /** Drops whom the update transfer was for, so nothing from before can drive it; called with [lock] held. */
    private fun resetUpdateLocked() = synchronized(updateGuard) {
        updateGeneration++
        updateOwner = null
        updateHardware = null
        updateFileToken += 1
    }

    /**
     * Advances modulo 2^32 and skips 0: after 0xFFFFFFFF it becomes 0, so 1 is used instead.
     */
    private fun nextUpdateRequest(): Long {
        updateSequence = (updateSequence + 1L) and 0xFFFFFFFFL
        if (updateSequence == 0L) updateSequence = 1L
        return updateSequence
    }

    /**
     * The view is published only when the transfer belongs to the signed-in account and the
     * current ring.
     */
    private fun publishUpdate() {
        if (updateOwner != null && updateOwner == owner && updateHardware == hardwareId) _r2Update.value = updateTransfer.view
    }

    /**
     * Publishes, then sends at most one pending write from the transfer. Its completion goes to
     * applyDriveUpdate with the captured generation. After BUS_TIMEOUT (8 s), if nothing changed
     * and the transfer accepts the timeout for that write's token, the next write is driven.
     */
    internal fun driveUpdate() {
        publishUpdate()
        val user = authorizedOwner ?: return
        val hardware = hardwareId ?: return
        val session = transportSession
        if (!canTransfer || protocolVersion != 3 || updateOwner != user || updateHardware != hardware) return
        val generation = updateGeneration
        val outbound = updateTransfer.takeWrite() ?: return
        link.send(outbound.data, session) { success -> io.launch { applyDriveUpdate(generation, user, hardware, session, outbound, success) } }
        io.launch {
            delay(BUS_TIMEOUT)
            lock.withLock {
                synchronized(updateGuard) {
                    if (generation != updateGeneration || owner != user || hardwareId != hardware ||
                        transportSession != session || !canTransfer) return@launch
                    if (updateTransfer.timeout(outbound.token)) driveUpdate()
                }
            }
        }
    }

    /**
     * Only one file selection runs at a time: beginFile refuses a second one. The pair of
     * generation and file token identifies this selection for the timeout and for the read result.
     */
    fun selectR2Update(uri: Uri) {
        val rx = owner ?: return
        val hardware = hardwareId ?: return
        val token: Pair<Long, Long>
        synchronized(updateGuard) {
            if (updateOwner != rx || updateHardware != hardware || !updateTransfer.beginFile()) return
            updateFileToken += 1
            publishUpdate()
            token = updateGeneration to updateFileToken
        }
        // Abandon the selected file if it has not been read within 15 seconds.
        io.launch {
            delay(15_000L)
            synchronized(updateGuard) {
                if (updateGeneration == token.first && updateFileToken == token.second && owner == rx && updateHardware == hardware) {
                    updateFileToken += 1
                    updateTransfer.finishFile(null)
                    publishUpdate()
                }
            }
        }
        io.launch {
            val parsed = runCatching {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    val bytes = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    // At most 614,401 bytes are read: a file larger than 614,400 bytes stops at
                    // exactly 614,401 and goes to RingR2Image.parse. A stream that cannot be
                    // opened or read yields null.
                    while (bytes.size() <= 614_400) {
                        val read = input.read(buffer, 0, minOf(buffer.size, 614_401 - bytes.size()))
                        if (read < 0) break
                        // A zero-byte read makes no progress and would loop forever.
                        if (read == 0) throw IOException("empty_read")
                        bytes.write(buffer, 0, read)
                    }
                    RingR2Image.parse(bytes.toByteArray())
                }
            }.getOrNull()
            lock.withLock {
                synchronized(updateGuard) {
                    if (updateGeneration != token.first || updateFileToken != token.second ||
                        owner != rx || updateOwner != rx ||
                        hardwareId != hardware || updateHardware != hardware) return@withLock
                    updateFileToken += 1
                    updateTransfer.finishFile(parsed)
                    publishUpdate()
                }
            }
        }
    }

    /**
     * Owner, hardware and session are captured at call time and checked again under lock and
     * updateGuard before the action runs and the transfer is driven.
     */
    private fun updateAction(action: (RingR2Transfer) -> Unit) {
        val rx = owner ?: return
        val hardware = hardwareId ?: return
        val session = transportSession
        io.launch {
            lock.withLock {
                synchronized(updateGuard) {
                    if (owner != rx || hardwareId != hardware || transportSession != session ||
                        !canTransfer || protocolVersion != 3 || updateOwner != rx || updateHardware != hardware) {
                        return@withLock
                    }
                    action(updateTransfer)
                    driveUpdate()
                }
            }
        }
    }

    fun startR2Update() = updateAction { it.start(nextUpdateRequest()) }

    fun cancelR2Update() = updateAction { it.cancel() }

    fun refreshR2Update() = updateAction { it.poll() }

    fun setQuiet(on: Boolean) {
        // Sent only when the link is READY; a ring that connects later gets the setting during
        // authorization.
        if (_link.value == Link.READY) send(RingProtocol.quiet(on))
    }

    /**
     * Only protocol 1 and 2 rings use otaArm.
     */
    fun armUpdate(on: Boolean) { if (supportsFirmwareUpdate) send(RingProtocol.otaArm(on)) }

    fun testPulse() {
        if (!canTransfer) return
        send(
            if (protocolVersion == 3) RingProtocol.hapticTest()
            else RingProtocol.pulse(pulseSeq.incrementAndGet()),
        )
    }

    fun refreshPointer() = pointerCommand(38, value = false, stopping = false)

    fun setPhonePointer(enabled: Boolean) = pointerCommand(39, value = enabled, stopping = false)

    fun calibratePointer() = pointerCommand(40, value = true, stopping = false)

    fun cancelPointerCalibration() = pointerCommand(40, value = false, stopping = true)

    /**
     * A stop is sent only while calibrating or while a calibration start is in flight. The local
     * session is ended before the ring is told.
     */
    private fun pointerCommand(op: Int, value: Boolean, stopping: Boolean) {
        val myOwner = owner
        val ring = hardwareId
        io.launch { lock.withLock {
            if (owner != myOwner || hardwareId != ring) return@withLock
            if (stopping) {
                if (!_pointer.value.calibrating && !pointerStarting) return@withLock
                changePointer(myOwner, transportSession) { it.disconnect() }
                sendPointerCommand(op, value)
            } else {
                sendPointerCommand(op, value)
            }
        } }
    }

    /**
     * Only one pointer request may be outstanding. begin(sequence) is applied through
     * changePointer, and the request is sent only if that sequence is now the pending one. Op 38
     * reads, 39 sets the phone pointer, and anything else calibrates.
     */
    private fun sendPointerCommand(op: Int, value: Boolean = false) {
        if (!canTransfer || protocolVersion != 3) return
        if (_pointer.value.pending != null) return
        val origin = owner
        val controlSession = transportSession
        pointerSequence = (pointerSequence + 1) and 0xffffffffL
        if (pointerSequence == 0L) pointerSequence = 1
        val sequence = pointerSequence
        if (!changePointer(origin, controlSession) { it.begin(sequence) }) return
        if (_pointer.value.pending != sequence) return
        pointerStarting = op == 40 && value
        val packet = when (op) {
            38 -> RingProtocol.pointerGet(sequence)
            39 -> RingProtocol.pointerEnable(sequence, value)
            else -> RingProtocol.pointerCalibrate(sequence, value)
        }
        link.send(packet, controlSession) { sent ->
            io.launch {
                lock.withLock {
                    // A write that RingLink reports as not sent fails the request right away
                    // instead of waiting for the timeout.
                    if (!sent) changePointer(origin, controlSession) { it.fail(sequence) }
                }
            }
        }
        // Fails the request if the ring has not answered it within five seconds.
        io.launch {
            delay(5000L)
            lock.withLock {
                if (_pointer.value.pending == sequence) {
                    changePointer(origin, controlSession) { it.fail(sequence) }
                }
            }
        }
        if (pointerStarting) {
            // A started pointer session is ended after twenty seconds.
            io.launch {
                delay(20000L)
                // The fail is applied after 20 s whenever owner and session still match, whatever
                // the request state is then.
                lock.withLock { changePointer(origin, controlSession) { it.fail(sequence) } }
            }
        }
    }

    suspend fun unbind(): Boolean = suspendCancellableCoroutine { continuation ->
        armErase { continuation.resume(it) }
    }

    /**
     * Needs an authorized ring on protocol 2 or above; otherwise the completion runs at once with
     * false. The completion is handed to RingLink to report the write outcome.
     */
    fun armErase(completion: (Boolean) -> Unit) {
        if (!canTransfer || protocolVersion < 2) {
            completion(false)
        } else {
            link.send(RingProtocol.unbind(), transportSession, completion)
        }
    }

    /**
     * Only an unacknowledged recording sealed by a route switch on an authorized protocol-3 ring
     * is requested again. The ring is told the ranges already stored so it resends only the rest.
     */
    fun retrieveOffline(id: RecordingId): Job = io.launch { lock.withLock {
        val currentOwner = owner ?: return@withLock
        val meta = store.meta(currentOwner, id) ?: return@withLock
        if (canTransfer && protocolVersion == 3 &&
            meta.ackedAtMs <= 0 && meta.seal?.reason == RingProtocol.SealReason.ROUTE_SWITCH) {
            send(RingProtocol.retrieve(id)); send(RingProtocol.have(id, store.ranges(currentOwner, id)))
        }
    } }

    /** Raw offline files paired with their app-owned provenance. Transfer progress
     * is intentionally volatile; final draft acceptance and receipt cleanup are
     * durable. */
    data class Offline(
        val id: RecordingId,
        val startUnix: Long,
        val durationMs: Long,
        val requiresRetrieval: Boolean = false,
        val protocolVersion: Int = 1,
        val draft: RingVoiceDraft? = null,
        val deleting: Boolean = false,
    ) {
        /** The recording whose draft sits in a composer, which the user may take back. */
        val claim: RecordingId? get() = id.takeIf { draft?.phase in setOf("placed", "placing") }
    }

    /**
     * The nonce, hardware and session read during a recovery connection. Comparing the whole value
     * ties an erase to that exact connection.
     */
    internal data class RecoveryFrame(
        val nonce: String,
        val hardware: String,
        val session: Long,
    )

    /**
     * fresh is true only for a status built from a heartbeat. It turns false 12 s later unless
     * another heartbeat arrives, and also on disconnect or on a reconnect to the same ring.
     */
    data class Status(
        val batteryPct: Int? = null,
        val charging: Boolean = false,
        val docked: Boolean = false,
        val lightFault: Boolean = false,
        val motorFault: Boolean = false,
        val micFault: Boolean = false,
        val r2: RingProtocol.R2Status? = null,
        val fresh: Boolean = false,
    )

    private companion object {
        const val TAG = "RingManager"
        const val FG_OWNER = "ring-r1"
        const val PULSE_COALESCE_MS = 10_000L
        const val SERVICE_KEY = "ring-r1"
        /**
         * Five minutes: 300,000 ms.
         */
        private const val MIGRATION_TTL_MS = 5L * 60L * 1000L
        /**
         * 512 KiB, that is 524,288 bytes.
         */
        private const val MaxHealthBytes = 512L * 1024
        private const val MaxHealthChunks = 2048L
        private const val PULSE_MIN_MS = 10_000L
        internal const val BUS_TIMEOUT = 8_000L
    }
}
