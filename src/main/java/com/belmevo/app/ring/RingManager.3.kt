package com.belmevo.app.ring

import android.util.Log
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the RingManager class: the link listener callbacks,
// connection state handling and the write helper. Members used here but declared elsewhere in the class:
// private fun staleSlots(stale: Boolean = ...)
// private fun resetPointer(account: String?, keep: Boolean)
// val canTransfer: Boolean
// val owner: String?
// private val ringAddress: String?
// private suspend fun handle(event: RingProtocol.Event, owner: String, sourceSession: Long)
// private fun tryFinish(owner: String, id: RecordingId): Boolean
// private fun publishUpdate()
// class RecoveryFrame
// class Status
@Singleton
class RingManager @Inject constructor(
    private val link: RingLink,
    internal val store: RingRecordStore
) : RingLink.Listener {
    enum class Link { IDLE, CONNECTING, READY, RECOVERY, NOT_OWNED, PAIRING_FAILED, WRONG_ENDPOINT, AUTHORIZATION_FAILED }

    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val lock = Mutex()
    internal var statusHeartbeatToken: UUID = UUID.randomUUID()
    private val _link = MutableStateFlow(Link.IDLE)
    internal val _status = MutableStateFlow(Status())
    internal val _migration = MutableStateFlow(RingMigrationState())
    @Volatile var migrationToken: UUID = UUID.randomUUID()
        private set
    @Volatile var recoveryFrame: RecoveryFrame? = null
    @Volatile private var authorizedOwner: String? = null
    @Volatile internal var transportSession = 0L
    @Volatile private var recoveryRequested = false
    private var routeJob: Job? = null
    private var lastRoute: RingProtocol.RouteSnapshot? = null
    @Volatile private var repairCode: String? = null
    internal var updateTransfer = RingR2Transfer()
    internal val updateGuard = Any()

    override fun onDisconnected(address: String, session: Long, reconnecting: Boolean) {
        // A disconnect from an older session is ignored once a newer one is set; with no session
        // set (0), any disconnect is handled.
        if (transportSession != 0L && transportSession != session) return
        // A migration step cut off mid-flight has an unknown outcome on the ring, so it becomes
        // "uncertain" under a new token that earlier holders no longer match.
        if (_migration.value.phase in setOf("issuing", "cancelling", "armingErase")) {
            migrationToken = UUID.randomUUID()
            _migration.value = RingMigrationState("uncertain", hardware = _migration.value.hardware)
        }
        // Captured before the flag is cleared so the reconnect decision below sees the original request.
        val recoveryRequested = this.recoveryRequested
        // After a requested recovery, an armed erase moves to "eraseCheck" rather than
        // "uncertain".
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
        // Fresh token so anything holding the previous session's token no longer matches.
        statusHeartbeatToken = UUID.randomUUID()
        staleSlots()
        _status.value = _status.value.copy(connected = false)
        resetPointer(owner, true)
        // updateTransfer is only changed under updateGuard.
        synchronized(updateGuard) {
            updateTransfer.disconnect()
            publishUpdate()
        }
        // Failure states stay until something else clears them. Only an unrequested drop from the
        // same address shows as CONNECTING.
        if (_link.value !in setOf(Link.NOT_OWNED, Link.PAIRING_FAILED, Link.WRONG_ENDPOINT, Link.AUTHORIZATION_FAILED)) {
            _link.value = if (reconnecting && !recoveryRequested && ringAddress == address) Link.CONNECTING else Link.IDLE
        }
    }

    override fun onEvent(event: RingProtocol.Event, session: Long) {
        io.launch {
            // Ownership and session are checked under the lock after launch, so events queued
            // before a disconnect are dropped.
            lock.withLock {
                val owner = authorizedOwner ?: return@withLock
                if (transportSession != session) return@withLock
                if (!canTransfer) return@withLock
                // Storage failures are logged, not rethrown; SupervisorJob keeps other launched
                // handlers running.
                runCatching { handle(event, owner, session) }.onFailure { Log.w(TAG, "record storage unavailable") }
            }
        }
    }

    override fun onAudio(chunk: RingProtocol.AudioChunk, session: Long) {
        io.launch {
            lock.withLock {
                val owner = authorizedOwner ?: return@withLock
                if (transportSession != session) return@withLock
                if (!canTransfer) return@withLock
                runCatching {
                    when (store.putChunk(owner, chunk)) {
                        // A duplicate chunk still tries to finish, since the record may already be
                        // complete.
                        RingRecordStore.Put.STORED, RingRecordStore.Put.DUPLICATE -> tryFinish(owner, chunk.id)
                        else -> Unit
                    }
                }.onFailure { Log.w(TAG, "record storage unavailable") }
            }
        }
    }

    /**
     * The manager's view and the link's own session must both match, and the link must be
     * connected.
     */
    private fun currentConnection(account: String, expectedSession: Long) =
        owner == account && transportSession == expectedSession && link.session == expectedSession && link.connected

    /**
     * Suspends until the link reports whether the bytes were sent for that session.
     */
    private suspend fun writeConfirmed(bytes: ByteArray, expectedSession: Long): Boolean =
        suspendCancellableCoroutine { continuation -> link.send(bytes, expectedSession) { sent -> continuation.resume(sent) } }

    private companion object {
        private const val TAG = "RingManager"
    }
}
