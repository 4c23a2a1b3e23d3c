package com.belmevo.app.ring

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.belmevo.app.ble.BleForegroundService
import java.util.UUID
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the class RingManager. This part holds the migration code
// issue, cancel and recovery-erase flows, the bind packet helper and address blocking.
// Members used here but declared elsewhere in the class:
//   val owner: String?
//   val canTransfer: Boolean
//   var ringAddress: String?
//   val blocked: Set<String>
//   fun currentConnection(account: String, session: Long): Boolean
//   suspend fun writeConfirmed(bytes: ByteArray, session: Long): Boolean
//   fun installationID(): String
//   class RecoveryFrame
@Singleton
class RingManager : RingLink.Listener {
    private companion object {
        private const val MIGRATION_TTL_MS = 5L * 60L * 1000L
    }

    private val context: Context
    private val prefs: SharedPreferences
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private val _migration = MutableStateFlow(RingMigrationState())

    private var hardwareId: String? = null
    @Volatile private var recoveryFrame: RecoveryFrame? = null
    @Volatile private var migrationToken: UUID? = null
    @Volatile private var protocolVersion = 0
    @Volatile private var transportSession = 0L

    private fun bindPacket(info: RingProtocol.Info, account: String, belmevoId: String): ByteArray? =
        if (info.protocol == 2) {
            // A belmevoId that RecordingId rejects yields null instead of an exception.
            runCatching {
                RingProtocol.bindV2(RecordingId(belmevoId).bytes, account, installationID())
            }.getOrNull()
        } else {
            RingProtocol.bind(belmevoId, account, installationID())
        }

    fun createMigrationCode(endpoint: Int) {
        // The owner is captured now and rechecked under the lock, so a change in between aborts.
        val account = owner ?: return
        io.launch {
            lock.withLock {
                if (owner != account || !canTransfer || protocolVersion != 3) return@withLock
                // Refuses to start while an issue, cancel or erase-arm phase is showing.
                if (_migration.value.phase in setOf("issuing", "cancelling", "armingErase")) return@withLock
                // The session is read once, so the write and the later check refer to the same
                // transport.
                val session = transportSession
                val sourceHardware = hardwareId ?: return@withLock
                val ringCode = RingProtocol.newMigrationCode()
                val packet = RingProtocol.migrationPrepare(endpoint, ringCode) ?: return@withLock
                val token = UUID.randomUUID()
                migrationToken = token
                _migration.value = RingMigrationState(
                    phase = "issuing",
                    generation = endpoint, hardware = sourceHardware
                )
                // The deadline is fixed before the write, so time spent waiting for confirmation
                // counts against the code's lifetime. For example, a 2-minute write leaves about 3
                // minutes before expiry.
                val deadline = SystemClock.elapsedRealtime() + MIGRATION_TTL_MS
                val confirmed = writeConfirmed(packet, session)
                // The write suspends while holding the lock, so the result is dropped if the
                // connection or session changed, or the token was replaced meanwhile.
                if (!currentConnection(account, session) || migrationToken != token) return@withLock
                // An unconfirmed write shows "uncertain" and drops the code, since the ring may or
                // may not hold it.
                _migration.value = if (confirmed) {
                    RingMigrationState(
                        phase = "issued", code = ringCode,
                        generation = endpoint, hardware = sourceHardware
                    )
                } else {
                    RingMigrationState(phase = "uncertain", hardware = sourceHardware)
                }
                // Expire the issued code once its lifetime has passed.
                io.launch {
                    // The delay can come out negative if the write outlived the lifetime, so it is
                    // clamped to 0 and expiry runs at once.
                    delay((deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
                    // This timer runs outside the lock, so it acts only if the same owner, token
                    // and "issued" phase still hold. A later cancel or new code leaves it
                    // untouched.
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
                val deadline = SystemClock.elapsedRealtime() + 30_000
                val confirmed = writeConfirmed(packet, recovery.session)
                // A different recovery frame means a different nonce, so the result of this write
                // no longer applies.
                if (!currentConnection(account, recovery.session) ||
                    recoveryFrame != recovery
                ) return@withLock
                _migration.value = RingMigrationState(
                    phase = if (confirmed) "eraseArmed" else "uncertain",
                    hardware = hardware
                )
                // Drop the armed erase once its window has passed.
                io.launch {
                    // Same clamping as for migration expiry; the window is 30 s from before the
                    // write.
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

    private fun block(address: String) {
        prefs.edit().putStringSet("blocked_$owner", blocked + address).apply()
        // The service is stopped only when the blocked address is the current ring.
        if (ringAddress == address) {
            ringAddress = null
            BleForegroundService.stop(context, "ring-r1")
        }
    }
}
