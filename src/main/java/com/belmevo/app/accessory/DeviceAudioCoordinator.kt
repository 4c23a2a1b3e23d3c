/*
 * Receives an accessory's audio streams and hands each finished clip to voice capture. A ready
 * connection picks a random nonzero epoch, creates a fresh session and sends config and READY.
 * Begin, frame and end messages then drive that session: each accepted frame returns a credit and
 * restarts a one-second inactivity timer. A finished clip is checked for minimum length, encoded
 * as 16-bit little-endian WAV and submitted, and its outcome is reported only if the epoch and
 * pending stream still match. Each device callback moves onto one main-thread scope and does
 * nothing unless started is set.
 */
package com.belmevo.app.accessory

import ai.quanemex.devices.DeviceAudioCancelReason
import ai.quanemex.devices.DeviceAudioFrame
import ai.quanemex.devices.DeviceAudioState
import ai.quanemex.devices.DeviceMessage
import com.belmevo.app.audio.WavEncoder
import com.belmevo.app.voice.ExternalAudioTarget
import com.belmevo.app.voice.VoiceCaptureManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Receives framed PCM audio from an accessory and hands each completed clip to
 * voice capture for the audio target currently selected by the intent router.
 */
@Singleton
class DeviceAudioCoordinator @Inject constructor(
    private val manager: QuanemexAccessoryManager,
    private val intentRouter: AccessoryIntentRouter,
    private val voiceCapture: VoiceCaptureManager,
) : DeviceAudioCallbacks {
    /**
     * Session, epoch and stream ids are read and changed only inside this scope, so these
     * callbacks never race one another. SupervisorJob keeps one failed child from cancelling the
     * rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var session: DeviceAudioSession<ExternalAudioTarget>? = null
    /**
     * Stays 0 until the first ready connection, which picks a value from 1 to Int.MAX_VALUE - 1.
     */
    private var epoch = 0u
    private var activeStreamId: UInt? = null
    /**
     * While set, every new begin is rejected, so only one clip awaits a result at a time. The
     * result callback, cancelLocal or a new connection clears it.
     */
    private var pendingResultStreamId: UInt? = null
    private var inactivityJob: Job? = null
    @Volatile private var started = false
    /**
     * The one-slot buffer lets tryEmit hold a single request for a slow collector without
     * suspending. A further request is dropped while that slot is full.
     */
    private val _interactiveRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Play requests from a device's play button; Home answers each with a spoken summary. */
    val interactiveRequests: SharedFlow<Unit> = _interactiveRequests.asSharedFlow()

    fun requestInteractive() {
        _interactiveRequests.tryEmit(Unit)
    }

    @Synchronized
    fun start() {
        // Repeated calls do nothing, so the manager gets this instance as its callbacks only once.
        if (started) return
        started = true
        manager.configureDeviceAudio(this)
    }

    @Synchronized
    fun stop() {
        if (!started) return
        started = false
        // Cancellation runs in the scope so session state is still touched only there.
        scope.launch { cancelLocal(DeviceAudioCancelReason.LOCAL) }
        manager.configureDeviceAudio(null)
    }

    override fun onConnection(ready: Boolean) {
        scope.launch {
            if (!started) return@launch
            if (!ready) {
                // The link is already gone, so no cancel message is sent.
                cancelLocal(DeviceAudioCancelReason.DISCONNECT, send = false)
                return@launch
            }
            epoch = Random.nextInt(1, Int.MAX_VALUE).toUInt()
            session = DeviceAudioSession(epoch)
            pendingResultStreamId = null
            manager.sendDeviceAudio(DeviceMessage.AudioConfig(epoch))
            manager.sendDeviceAudio(DeviceMessage.AudioStatus(epoch, null, DeviceAudioState.READY))
        }
    }

    override fun onControl(message: DeviceMessage) {
        scope.launch {
            if (!started) return@launch
            when (message) {
                is DeviceMessage.AudioBegin -> begin(message)
                is DeviceMessage.AudioEnd -> end(message)
                is DeviceMessage.AudioCancel -> if (session?.cancel(message) == true) {
                    activeStreamId = null
                    inactivityJob?.cancel(); inactivityJob = null
                }
            }
        }
    }

    override fun onFrame(frame: DeviceAudioFrame) {
        scope.launch {
            if (!started) return@launch
            // If accept throws, the whole stream is cancelled as a transport failure. A null
            // credit sends nothing and leaves the timer running.
            runCatching { session?.accept(frame) }
                .onSuccess { credit ->
                    if (credit != null) {
                        manager.sendDeviceAudio(DeviceMessage.AudioCredit(frame.epoch, frame.streamId, credit, 1u))
                        armInactivityTimeout(frame.streamId)
                    }
                }
                .onFailure { cancelLocal(DeviceAudioCancelReason.TRANSPORT) }
        }
    }

    override fun onTransportFailure() {
        scope.launch {
            if (started) cancelLocal(DeviceAudioCancelReason.TRANSPORT)
        }
    }

    private fun begin(message: DeviceMessage.AudioBegin) {
        // If no connection has happened yet, the new session uses epoch 0.
        val active = session ?: DeviceAudioSession<ExternalAudioTarget>(epoch).also { session = it }
        val target = intentRouter.currentAudioTarget()
        // The checks short-circuit, so the session's begin runs only when no result is pending and
        // a target exists.
        val accepted = pendingResultStreamId == null && target != null && active.begin(message, target)
        if (!accepted) {
            manager.sendDeviceAudio(DeviceMessage.AudioCancel(
                epoch = message.epoch, streamId = message.streamId, reason = DeviceAudioCancelReason.REJECTED,
            ))
            return
        }
        manager.sendDeviceAudio(DeviceMessage.AudioStatus(
            epoch = message.epoch, streamId = message.streamId, state = DeviceAudioState.RECEIVING,
        ))
        activeStreamId = message.streamId
        armInactivityTimeout(message.streamId)
    }

    private fun end(message: DeviceMessage.AudioEnd) {
        // If finish throws, the stream is cancelled as a transport failure. If it returns null, or
        // there is no session, the message is ignored.
        val audio = runCatching { session?.finish(message) }.getOrElse {
            cancelLocal(DeviceAudioCancelReason.TRANSPORT); return
        } ?: return
        inactivityJob?.cancel(); inactivityJob = null
        activeStreamId = null
        session = DeviceAudioSession(epoch)

        // Samples are 16 kHz mono PCM.
        val durationMs = audio.samples.size * 1000L / 16_000L
        if (durationMs < MINIMUM_DURATION_MILLISECONDS) {
            audio.samples.fill(0)
            manager.sendDeviceAudio(DeviceMessage.AudioStatus(
                epoch = message.epoch, streamId = message.streamId, state = DeviceAudioState.ERROR,
            ))
            return
        }

        manager.sendDeviceAudio(DeviceMessage.AudioStatus(
            epoch = message.epoch, streamId = message.streamId, state = DeviceAudioState.TRANSCRIBING,
        ))
        // This is set before submitting, so a new begin arriving during transcription is rejected.
        pendingResultStreamId = message.streamId
        // Each sample takes two bytes, so 16,000 samples become 32,000 bytes.
        val bytes = ByteBuffer.allocate(audio.samples.size * Short.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN).apply {
                audio.samples.forEach { putShort(it) }
            }.array()
        audio.samples.fill(0)
        val wav = WavEncoder.pcm16ToWav(
            pcm = bytes,
            sampleRate = 16_000,
            channels = 1,
        )
        bytes.fill(0)
        voiceCapture.ingestExternalAudio(
            wavClip = wav,
            durationMs = durationMs,
            target = audio.target,
            onResult = { succeeded ->
                wav.fill(0)
                scope.launch {
                    // A reconnect, stop or cancel before the result arrives makes this check fail.
                    // The stale outcome is then dropped silently.
                    if (started && epoch == message.epoch && pendingResultStreamId == message.streamId) {
                        pendingResultStreamId = null
                        manager.sendDeviceAudio(DeviceMessage.AudioStatus(
                            epoch = message.epoch,
                            streamId = message.streamId,
                            state = if (succeeded) DeviceAudioState.SUBMITTED else DeviceAudioState.ERROR,
                        ))
                    }
                }
            },
        )
    }

    /**
     * Each call replaces the earlier timer, so the stream is cancelled only after a full second
     * with no begin or accepted frame.
     */
    private fun armInactivityTimeout(streamId: UInt) {
        inactivityJob?.cancel()
        inactivityJob = scope.launch {
            delay(INACTIVITY_TIMEOUT_MILLISECONDS)
            // If the stream has already ended or been cancelled, the timer does nothing.
            if (session?.isActive == true) {
                session?.cancel()
                activeStreamId = null
                manager.sendDeviceAudio(DeviceMessage.AudioCancel(
                    epoch = epoch, streamId = streamId, reason = DeviceAudioCancelReason.TIMEOUT,
                ))
                session = DeviceAudioSession(epoch)
            }
        }
    }

    /**
     * With send false, no message goes to the device. Whatever the case, both stream ids are
     * cleared and a fresh session is created for the current epoch.
     */
    private fun cancelLocal(
        reason: DeviceAudioCancelReason,
        send: Boolean = true,
    ) {
        inactivityJob?.cancel(); inactivityJob = null
        if (session?.isActive == true) {
            session?.cancel()
            val streamId = activeStreamId
            if (send && streamId != null) {
                manager.sendDeviceAudio(
                    DeviceMessage.AudioCancel(epoch, streamId, reason),
                )
            }
        }
        activeStreamId = null
        pendingResultStreamId = null
        session = DeviceAudioSession(epoch)
    }

    companion object {
        private const val INACTIVITY_TIMEOUT_MILLISECONDS = 1_000L
        /**
         * Milliseconds, compared against the duration worked out in end.
         */
        private const val MINIMUM_DURATION_MILLISECONDS = 250
    }
}
