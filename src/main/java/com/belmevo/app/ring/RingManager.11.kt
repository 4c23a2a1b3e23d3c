package com.belmevo.app.ring

import android.content.Context
import android.net.Uri
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// RingManager spans several parts. This part handles the firmware update flow and the
// pointer and pulse commands. The members it uses that are declared in other parts are:
//   val supportsFirmwareUpdate: Boolean
//   internal val canTransfer: Boolean
//   private fun send(bytes: ByteArray)
//   val owner: String?
//   private fun nextUpdateRequest(): Long
//   private fun publishUpdate()
//   internal fun driveUpdate()
//   private fun pointerCommand(op: Int, value: Boolean, cancel: Boolean)
@Singleton
class RingManager @Inject constructor(
    @ApplicationContext private val context: Context,
) : RingLink.Listener {

    private companion object {}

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

    internal var hardwareId: String? = null
    internal val updateGuard = Any()
    @Volatile
    internal var transportSession = 0L
    private var updateOwner: String? = null
    private var updateHardware: String? = null
    internal var updateGeneration = 0L
    private var updateFileToken = 0L
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val lock = Mutex()
    private val _link = MutableStateFlow(Link.IDLE)
    internal var updateTransfer = RingR2Transfer()
    @Volatile
    private var protocolVersion = 0
    internal val pulseSeq = AtomicLong()

    fun selectR2Update(uri: Uri) {
        val rx = owner ?: return
        val hardware = hardwareId ?: return
        val token: Pair<Long, Long>
        synchronized(updateGuard) {
            // The selection is ignored unless this owner and hardware hold the update, and it is
            // refused when beginFile returns false.
            if (updateOwner != rx || updateHardware != hardware || !updateTransfer.beginFile()) return
            // Bumping the file token invalidates the timeout and read jobs of any earlier
            // selection, since both compare against the token captured below.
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
                    // The read stops one byte past 614,400, so an oversized file reaches parse as
                    // 614,401 bytes instead of being read in full.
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
            // Takes lock before updateGuard, in the same order as updateAction.
            lock.withLock {
                synchronized(updateGuard) {
                    // Ownership or hardware may have changed while the file was read, so a stale
                    // result is dropped.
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

    private fun updateAction(action: (RingR2Transfer) -> Unit) {
        val rx = owner ?: return
        val hardware = hardwareId ?: return
        // The session is captured before launching, so the action is dropped if the transport
        // session changes before it runs.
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
        // Sent only while the link is READY; in any other state the request is dropped.
        if (_link.value == Link.READY) send(RingProtocol.quiet(on))
    }
    fun armUpdate(on: Boolean) { if (supportsFirmwareUpdate) send(RingProtocol.otaArm(on)) }
    fun testPulse() {
        if (!canTransfer) return
        send(
            if (protocolVersion == 3) RingProtocol.hapticTest()
            else RingProtocol.pulse(pulseSeq.incrementAndGet()),
        )
    }

    fun refreshPointer() = pointerCommand(38, value = false, cancel = false)
    fun setPhonePointer(enabled: Boolean) = pointerCommand(39, value = enabled, cancel = false)
    /**
     * Calibrate and cancel share op 40 and differ only in value and cancel.
     */
    fun calibratePointer() = pointerCommand(40, value = true, cancel = false)
    fun cancelPointerCalibration() = pointerCommand(40, value = false, cancel = true)

}
