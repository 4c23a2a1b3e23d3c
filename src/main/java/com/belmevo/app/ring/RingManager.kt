package com.belmevo.app.ring

import android.content.Context
import com.belmevo.app.audio.SttUploader
import com.belmevo.app.ble.DeviceFeedback
import com.belmevo.app.data.local.DictionaryStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.voice.VoiceCaptureManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.random.Random
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// Keeps the ring's link, slot, pointer, update and status state.
@Singleton
class RingManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cloud: QuanemexCloudAPI,
    private val auth: SupabaseAuth,
    private val voice: VoiceCaptureManager,
    private val feedback: DeviceFeedback,
    private val stt: SttUploader,
    private val dictionary: DictionaryStore,
) : RingLink.Listener {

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

    private val _slots = MutableStateFlow<RingSlotOverview?>(null)
    val slots: StateFlow<RingSlotOverview?> = _slots.asStateFlow()
    private val slotGuard = Any()
    private var slotSession = RingSlotSession()
    private var slotToken = UUID.randomUUID()
    private var slotNameSent = false

    private val _migration = MutableStateFlow(RingMigrationState())
    val migration: StateFlow<RingMigrationState> = _migration.asStateFlow()
    @Volatile private var migrationToken = UUID.randomUUID()

    /**
     * SupervisorJob keeps one failing child from cancelling the other collectors.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private val prefs = context.getSharedPreferences("ring_r1", Context.MODE_PRIVATE)
    /**
     * noBackupFilesDir is excluded from Android auto backup, so records stay on this device.
     */
    private val store = RingRecordStore(File(context.noBackupFilesDir, "ring_r1"))
    private val healthStore = RingRecordStore(File(context.noBackupFilesDir, "ring_r1_health"))
    private var healthStream = false
    private var statusHeartbeatToken = UUID.randomUUID()
    private val voicePending = mutableSetOf<RecordingId>()

    private val _healthSavedAt = MutableStateFlow<Long?>(null)
    val healthSavedAt: StateFlow<Long?> = _healthSavedAt.asStateFlow()
    private val link = RingLink(context, this)

    private val _link = MutableStateFlow(Link.IDLE)
    val linkState: StateFlow<Link> = _link.asStateFlow()

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()
    private val _pointer = MutableStateFlow(RingPointerSession())
    val pointer: StateFlow<RingPointerSession> = _pointer.asStateFlow()
    private var pointerOwner: String? = null
    private var pointerStarting = false
    /**
     * The until bound is exclusive, so the start value is never 0 and stays below 0xFFFFFFFF.
     */
    private var pointerSequence = Random.nextLong(1, 0xFFFF_FFFFL)
    private val _r2Update = MutableStateFlow(RingR2Transfer.View())
    val r2Update: StateFlow<RingR2Transfer.View> = _r2Update.asStateFlow()
    private var updateTransfer = RingR2Transfer()
    private val updateGuard = Any()
    private var updateOwner: String? = null
    private var updateHardware: String? = null
    private var updateFileToken = 0L
    private var updateSequence = Random.nextLong(1, 0xFFFF_FFFFL)
    private var updateGeneration = 0L
    private val pointerGuard = Any()

    /**
     * Applies the change only when the owner and transport session the caller captured still match
     * the current account, the pointer owner and the live link. Otherwise it returns false, so
     * stale callbacks from a previous link or account cannot alter pointer state.
     */
    private fun changePointer(
        owner: String?,
        session: Long,
        change: (RingPointerSession) -> RingPointerSession,
    ): Boolean = synchronized(pointerGuard) {
        if (this.owner != owner || pointerOwner != owner || transportSession != session || !canTransfer) {
            false
        } else {
            _pointer.value = change(_pointer.value)
            // Start-up is over once nothing is pending and calibration has ended, so a new start
            // may begin.
            if (_pointer.value.pending == null && !_pointer.value.calibrating) {
                pointerStarting = false
            }
            true
        }
    }
    /**
     * Media state survives only a disconnect by the same owner. A different owner, or keepMedia
     * false, gets an empty session.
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
    private val _offline = MutableStateFlow<List<Offline>>(emptyList())
    val offline: StateFlow<List<Offline>> = _offline.asStateFlow()
    private val _lost = MutableStateFlow(0)
    val lostCount: StateFlow<Int> = _lost.asStateFlow()
    private val _found = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val discovered: StateFlow<List<Pair<String, String>>> = _found.asStateFlow()
    private val _records = MutableStateFlow<List<RingRecordStore.Meta>>(emptyList())
    val records: StateFlow<List<RingRecordStore.Meta>> = _records.asStateFlow()
    private val _draftConversation = MutableStateFlow<RingConversation?>(null)
    val draftConversation: StateFlow<RingConversation?> = _draftConversation.asStateFlow()
    private val _draftError = MutableStateFlow<String?>(null)
    val draftError: StateFlow<String?> = _draftError.asStateFlow()
    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()
    private val _scanError = MutableStateFlow<String?>(null)
    val scanError: StateFlow<String?> = _scanError.asStateFlow()
    private val scanGeneration = AtomicLong()
    private val transcribing = mutableSetOf<String>()
    private val refreshRevision = AtomicLong()
    @Volatile private var protocolVersion = 1
    private var voiceManifestComplete = false
    private var routeJob: Job? = null
    private var lastRoute: RingProtocol.RouteSnapshot? = null
    private var lastRouteAt = 0L
    @Volatile private var lastPulseMs = 0L
    /**
     * The sequence is seeded from wall-clock time rather than 0.
     */
    private val pulseSeq = AtomicLong(System.currentTimeMillis())
    @Volatile private var transportSession = 0L
    @Volatile private var authorizedOwner: String? = null
    @Volatile private var repairCode: String? = null
    @Volatile private var explicitAdd = false
    @Volatile private var recoveryRequested = false
    @Volatile private var recoveryFrame: RecoveryFrame? = null
    private var hardwareId: String? = null

    init {
        io.launch { feedback.events.collect(::handleFeedback) }
        io.launch {
            var owner: String? = null
            // Repeated emissions of the same user id are ignored, so the reset below runs only on
            // an actual account change.
            auth.currentUserIdFlow.collect { current ->
                if (owner == current) return@collect
                owner = current
                dictionary.invalidate(current)
                // Everything is reset under the lock so no locked work sees a mix of the old
                // account's and the new account's state.
                lock.withLock {
                    lastRoute = null
                    lastRouteAt = 0
                    transcribing.clear()
                    recoveryRequested = false
                    explicitAdd = false
                    recoveryFrame = null
                    // Switching accounts drops the previous account's ring identity and local state.
                    link.teardown()
                    ringAddress = null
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
                    // Signing out also empties the record list and bumps the refresh revision. A
                    // signed-in user starts in CONNECTING.
                    if (owner == null) {
                        _records.value = emptyList()
                        refreshRevision.incrementAndGet()
                        _link.value = Link.IDLE
                    } else {
                        _link.value = Link.CONNECTING
                    }
                    io.launch {
                        if (owner == null) return@launch
                        // A prewarm failure is swallowed so it cannot stop the reconnect attempt.
                        runCatching { dictionary.prewarm("RingManager") }
                        val credential = runCatching { auth.getValidAccessToken() }.getOrNull()
                        val address = ringAddress
                        // Reconnects only if the same user is still signed in and a valid access
                        // token was obtained.
                        if (address != null && owner == auth.currentUserId && credential != null) {
                            link.connectPersisted(address)
                        }
                    }
                }
            }
        }
    }

    /**
     * Every reset issues a new slot token and allows the name to be sent again. clear replaces the
     * session, otherwise the existing session is invalidated.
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
     * Slots are cached per owner and hardware. For example, owner "u1" with hardware "h7" reads
     * "slots_u1_h7", and a null hardware reads "slots_u1_null". A missing key or malformed JSON
     * yields a null overview.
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
     * Versions 1 and 2 allow firmware update and version 3 uses conversation drafts. A version
     * above 3 gets neither.
     */
    val supportsFirmwareUpdate: Boolean
        get() = canTransfer && protocolVersion < 3
    val usesConversationDrafts: Boolean
        get() = canTransfer && protocolVersion == 3
    /**
     * Transfers need an authorized owner equal to the signed-in user and a connected link whose
     * session matches the one recorded here. Signing out (owner null) always fails this check.
     */
    private val canTransfer: Boolean
        get() = authorizedOwner != null &&
            authorizedOwner == owner &&
            link.connected &&
            transportSession == link.session

    /**
     * Drops the bytes silently when transfer is not allowed. The recorded session is passed along
     * with them.
     */
    private fun send(bytes: ByteArray) {
        if (canTransfer) link.send(bytes, transportSession)
    }

    private val owner: String? get() = auth.currentUserId
    /**
     * The address is stored per signed-in user. While signed out it reads as null and writes are
     * ignored.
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
     * While signed out the key becomes "blocked_null".
     */
    private val blocked: Set<String>
        get() = prefs.getStringSet("blocked_${owner}", emptySet()) ?: emptySet()

    private companion object {
        const val TAG = "RingManager"
        const val FG_OWNER = "ring-r1"
        const val PULSE_COALESCE_MS = 10_000L
    }
}
