package com.belmevo.app.ring

import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class RingManager @Inject constructor() : RingLink.Listener {

    private lateinit var store: RingRecordStore
    private lateinit var link: RingLink
    private lateinit var io: CoroutineScope
    private lateinit var lock: Mutex
    private lateinit var _pointer: MutableStateFlow<RingPointerSession>
    var hardwareId: String? = null
        private set

    @Volatile
    private var transportSession = 0L

    enum class Link { IDLE, CONNECTING, READY, RECOVERY, NOT_OWNED, PAIRING_FAILED,
        WRONG_ENDPOINT, AUTHORIZATION_FAILED }

    @Volatile
    private var protocolVersion = 0
    private var pointerSequence = 0L
    private var pointerStarting = false

    private fun pointerCommand(op: Int, value: Boolean, stopping: Boolean) {
        val myOwner = owner
        val ring = hardwareId
        io.launch { lock.withLock {
            // Owner and ring are captured before launching, so a command queued for one owner or
            // ring is dropped if either changed before the lock was taken.
            if (owner != myOwner || hardwareId != ring) return@withLock
            if (stopping) {
                // A stop only goes out while calibrating or starting, and the local session is
                // disconnected first.
                if (!_pointer.value.calibrating && !pointerStarting) return@withLock
                changePointer(myOwner, transportSession) { it.disconnect() }
                sendPointerCommand(op, value)
            } else {
                sendPointerCommand(op, value)
            }
        } }
    }

    private fun sendPointerCommand(op: Int, value: Boolean = false) {
        if (!canTransfer || protocolVersion != 3) return
        // Only one pointer request may be pending at a time.
        if (_pointer.value.pending != null) return
        val origin = owner
        val controlSession = transportSession
        // Sequence numbers wrap at 32 bits and skip zero, so 0xffffffff is followed by 1, not 0.
        pointerSequence = (pointerSequence + 1) and 0xffffffffL
        if (pointerSequence == 0L) pointerSequence = 1
        val sequence = pointerSequence
        if (!changePointer(origin, controlSession) { it.begin(sequence) }) return
        // If begin did not record this sequence as pending, nothing is sent.
        if (_pointer.value.pending != sequence) return
        // Only a calibrate (40) with value true counts as starting.
        pointerStarting = op == 40 && value
        val packet = when (op) {
            38 -> RingProtocol.pointerGet(sequence)
            39 -> RingProtocol.pointerEnable(sequence, value)
            else -> RingProtocol.pointerCalibrate(sequence, value)
        }
        link.send(packet, controlSession) { sent ->
            io.launch {
                lock.withLock {
                    // A failed send fails only this sequence, under the original owner and
                    // transport session.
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
                lock.withLock { changePointer(origin, controlSession) { it.fail(sequence) } }
            }
        }
    }

    suspend fun unbind(): Boolean = suspendCancellableCoroutine { continuation ->
        armErase { continuation.resume(it) }
    }

    fun armErase(completion: (Boolean) -> Unit) {
        // Unbinding needs protocol version 2 or later; otherwise it reports false at once.
        if (!canTransfer || protocolVersion < 2) {
            completion(false)
        } else {
            link.send(RingProtocol.unbind(), transportSession, completion)
        }
    }

    fun retrieveOffline(id: RecordingId): Job = io.launch { lock.withLock {
        val currentOwner = owner ?: return@withLock
        val meta = store.meta(currentOwner, id) ?: return@withLock
        if (canTransfer && protocolVersion == 3 &&
            meta.ackedAtMs <= 0 && meta.seal?.reason == RingProtocol.SealReason.ROUTE_SWITCH) {
            send(RingProtocol.retrieve(id)); send(RingProtocol.have(id, store.ranges(currentOwner, id)))
        }
    } }

    private companion object
}
