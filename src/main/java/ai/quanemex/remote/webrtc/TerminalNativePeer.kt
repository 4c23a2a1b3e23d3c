/*
 * Wraps one WebRTC peer connection for a terminal session that may carry only data channels, never
 * audio or video. The caller configures the peer, applies a remote offer, produces an answer,
 * feeds in remote candidates, sends frames, and finally closes. Peer and channel state is read and
 * changed on a single-thread executor used as a coroutine dispatcher, so the public suspend
 * functions and channel bookkeeping run one at a time. Native callbacks resume continuations held
 * in a locked set, which lets close cancel anything still waiting. Candidates, ICE state,
 * messages, channel state and failures leave through the event callback, which goes silent once
 * closed is set.
 */
package ai.quanemex.remote.webrtc

import android.content.Context
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.webrtc.AddIceObserver
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class TerminalNativePeer(
    context: Context,
    private val event: (NativeRemoteEvent) -> Unit,
) {

    private val runtime = NativeRemoteRuntime.get(context)
    /**
     * The one thread for peer work, which is why the channels map and peer field have no lock of
     * their own.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "quanemex-terminal-peer") }
    private val dispatcher = executor.asCoroutineDispatcher()
    /**
     * Set once by close; publish, schedule, current and register all check it.
     */
    private val closed = AtomicBoolean(false)
    private val callbackLock = Any()
    /**
     * Continuations waiting on a native callback, guarded by callbackLock; close drains and
     * cancels them.
     */
    private val pendingCallbacks = mutableSetOf<CancellableContinuation<*>>()
    /**
     * Keyed by label, so each label in LABELS holds at most one channel.
     */
    private val channels = mutableMapOf<String, DataChannel>()
    private var peer: PeerConnection? = null
    private var configuration: PeerConnection.RTCConfiguration? = null

    // When set, only relay candidates are handed out.
    @Volatile
    private var relayOnly = false

    /**
     * WebRTC calls these on its own threads, not on the executor, so each handler only publishes,
     * except onDataChannel, which hands the channel to the executor.
     */
    private val observer = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            publish(NativeRemoteEvent.IceState(state.name.lowercase()))
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidate(value: IceCandidate) {
            // On cellular, local non-relay candidates are dropped before they are signalled, on
            // top of the RELAY transport policy.
            if (relayOnly && !isRelay(value.sdp)) return
            publish(NativeRemoteEvent.Candidate(
                NativeCandidate(value.sdp, value.sdpMid, value.sdpMLineIndex),
            ))
        }
        override fun onIceCandidatesRemoved(values: Array<out IceCandidate>) = Unit
        // Only FAILED is reported; other connection states are ignored here.
        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            if (state == PeerConnection.PeerConnectionState.FAILED) {
                publish(NativeRemoteEvent.Failure("terminal_peer_failed"))
            }
        }
        // Any incoming stream or track breaks the data-only rule and is reported as a failure.
        override fun onAddStream(stream: MediaStream) {
            publish(NativeRemoteEvent.Failure("terminal_media_forbidden"))
        }

        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(channel: DataChannel) {
            // After close has closed the dispatcher, execute throws because the executor is shut
            // down, so the channel is disposed rather than leaked; inside, closed is checked again
            // because close may run between queuing and running.
            runCatching {
                executor.execute {
                    if (closed.get()) channel.dispose() else receiveChannel(channel)
                }
            }.onFailure { runCatching { channel.dispose() } }
        }

        override fun onRenegotiationNeeded() = Unit
        override fun onTrack(transceiver: RtpTransceiver) {
            publish(NativeRemoteEvent.Failure("terminal_media_forbidden"))
        }
    }

    /**
     * Listener exceptions are swallowed so they cannot escape into WebRTC callback threads.
     */
    private fun publish(value: NativeRemoteEvent) {
        if (!closed.get()) runCatching { event(value) }
    }

    /**
     * closed is checked twice, when queuing and when running, because close can happen in between.
     */
    private fun schedule(block: () -> Unit) {
        if (!closed.get()) runCatching { executor.execute { if (!closed.get()) block() } }
    }

    /**
     * Guard for every public operation, called again after each suspension so a close during the
     * wait ends the call with webrtc_closed.
     */
    private fun current(): PeerConnection {
        if (closed.get()) throw NativeRemoteException("webrtc_closed")
        return peer ?: throw NativeRemoteException("webrtc_unconfigured")
    }

    /**
     * A continuation registered after close is cancelled at once and false tells the caller not to
     * start the native operation; the cancellation handler removes it from the set so abandoned
     * waits do not pile up.
     */
    private fun register(continuation: CancellableContinuation<*>): Boolean {
        synchronized(callbackLock) {
            if (closed.get()) {
                continuation.cancel(NativeRemoteException("webrtc_closed"))
                return false
            }
            pendingCallbacks += continuation
            continuation.invokeOnCancellation {
                synchronized(callbackLock) { pendingCallbacks.remove(continuation) }
            }
            return true
        }
    }

    /**
     * Whoever removes the continuation from the set owns it: if close or cancellation removed it
     * first, the native result is dropped, so it is resumed at most once.
     */
    private fun <T> complete(continuation: CancellableContinuation<T>, result: Result<T>) {
        val active = synchronized(callbackLock) { pendingCallbacks.remove(continuation) }
        if (active && continuation.isActive) continuation.resumeWith(result)
    }

    /**
     * A missing username or credential becomes an empty string.
     */
    private fun servers(values: List<NativeIceServer>): List<PeerConnection.IceServer> =
        values.map { server ->
            PeerConnection.IceServer.builder(server.urls)
                .setUsername(server.username.orEmpty())
                .setPassword(server.credential.orEmpty())
                .createIceServer()
        }

    /**
     * Must run once, before any other call; check throws IllegalStateException on a second call or
     * after close. On cellular, RELAY transport gathers only TURN candidates and relayOnly turns
     * on candidate filtering.
     */
    suspend fun configure(iceServers: List<NativeIceServer>, usesCellular: Boolean) =
        withContext(dispatcher) {
            check(peer == null && !closed.get())
            relayOnly = usesCellular
            configuration = PeerConnection.RTCConfiguration(servers(iceServers)).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            iceTransportsType = if (usesCellular) {
                PeerConnection.IceTransportsType.RELAY
            } else {
                PeerConnection.IceTransportsType.ALL
            }
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
            iceCandidatePoolSize = 1
            pruneTurnPorts = false
            presumeWritableWhenFullyRelayed = false
            enableDscp = true
            enableIceGatheringOnAnyAddressPorts = true
            // Both timeouts are in milliseconds.
            iceConnectionReceivingTimeout = 1_500
            iceUnwritableTimeMs = 2_000
            iceUnwritableMinChecks = 3
            }
            peer = runtime.factory.createPeerConnection(configuration!!, observer)
                ?: throw NativeRemoteException("webrtc_unavailable")
            // The peer carries no media, so the audio device is kept from playing or recording.
            peer!!.setAudioPlayout(false)
            peer!!.setAudioRecording(false)
        }

    /**
     * The offer is vetted before the peer is touched; a media offer throws
     * terminal_media_forbidden and leaves state unchanged.
     */
    suspend fun setOffer(sdp: String) = withContext(dispatcher) {
        demandDataOnly(sdp)
        val target = current()
        // If register returns false the continuation is already cancelled, and this call throws
        // instead of waiting.
        suspendCancellableCoroutine<Unit> { values ->
            if (register(values)) {
                target.setRemoteDescription(object : DescriptionObserver() {
                    override fun onSetSuccess() = complete(values, Result.success(Unit))
                    override fun onSetFailure(error: String?) =
                        complete(values, Result.failure(NativeRemoteException("webrtc_remote_description_failed")))
                }, SessionDescription(SessionDescription.Type.OFFER, sdp))
            }
        }
    }

    /**
     * Creates the answer, applies it as local description, then returns its SDP text.
     */
    suspend fun answer(): String = withContext(dispatcher) {
        val target = current()
        val local = suspendCancellableCoroutine<SessionDescription> { values ->
            if (register(values)) {
                target.createAnswer(object : DescriptionObserver() {
                    override fun onCreateSuccess(value: SessionDescription) =
                        complete(values, Result.success(value))
                    override fun onCreateFailure(error: String?) =
                        complete(values, Result.failure(NativeRemoteException("webrtc_answer_failed")))
                }, MediaConstraints())
            }
        }
        current()
        suspendCancellableCoroutine<Unit> { values ->
            if (register(values)) {
                target.setLocalDescription(object : DescriptionObserver() {
                    override fun onSetSuccess() = complete(values, Result.success(Unit))
                    override fun onSetFailure(error: String?) =
                        complete(values, Result.failure(NativeRemoteException("webrtc_local_description_failed")))
                }, local)
            }
        }
        current()
        // With relayOnly, candidate lines without typ relay are removed and other lines kept;
        // lineSequence also splits CRLF, and a trailing CRLF survives as a final empty element,
        // e.g. "a\r\nb\r\n" rejoins to "a\r\nb\r\n".
        if (!relayOnly) local.description else local.description.lineSequence()
            .filter { !it.startsWith("a=candidate:") || isRelay(it) }
            .joinToString("\r\n")
    }

    /**
     * IceCandidate takes mid, line index, then candidate text, a different order from
     * NativeCandidate's fields.
     */
    suspend fun candidate(value: NativeCandidate): Unit = withContext(dispatcher) {
        val target = current()
        suspendCancellableCoroutine<Unit> { values ->
            if (register(values)) {
                target.addIceCandidate(IceCandidate(value.mid, value.lineIndex, value.candidate), object : AddIceObserver {
                    override fun onAddSuccess() = complete(values, Result.success(Unit))
                    override fun onAddFailure(error: String?) =
                        complete(values, Result.failure(NativeRemoteException("webrtc_candidate_failed")))
                })
            }
        }
        current()
    }

    private fun demandDataOnly(sdp: String) {
        if (!TerminalPeerPolicy.dataOnlyOffer(sdp)) throw NativeRemoteException("terminal_media_forbidden")
    }

    /**
     * Throws for an unknown label or oversized frame, but returns false when the channel is
     * missing, not open, or has more than 262,144 bytes queued. A 10,000-byte frame is rejected on
     * CONTROL, whose limit is 8,192, but accepted on the output channel, whose limit is 16,384.
     */
    suspend fun send(label: String, bytes: ByteArray): Boolean = withContext(dispatcher) {
        current()
        if (label !in LABELS || bytes.size > if (label == CONTROL) 8_192 else 16_384) {
            throw NativeRemoteException("terminal_frame_rejected")
        }
        val channel = channels[label] ?: return@withContext false
        if (channel.state() != DataChannel.State.OPEN || channel.bufferedAmount() > 262_144) return@withContext false
        channel.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), true))
    }

    /**
     * Runs on the executor. An unknown label, or a second channel with a label already held, is
     * closed, disposed and reported; the first channel per label is kept.
     */
    private fun receiveChannel(channel: DataChannel) {
        val label = channel.label()
        if (label !in LABELS || label in channels) {
            channel.close()
            channel.dispose()
            publish(NativeRemoteEvent.Failure("terminal_channel_rejected"))
            return
        }
        channels[label] = channel
        channel.registerObserver(object : DataChannel.Observer {
            // Runs on a WebRTC thread; bytes are copied through a read-only view so the native
            // buffer's position is not moved. Text frames and frames over the same limits as send
            // are reported as failures, not delivered.
            override fun onMessage(buffer: DataChannel.Buffer) {
                val payload = buffer.data.asReadOnlyBuffer()
                if (buffer.binary && payload.remaining() <= if (label == CONTROL) 8_192 else 16_384) {
                    ByteArray(payload.remaining())
                        .also { payload.get(it); publish(NativeRemoteEvent.Message(label, it)) }
                } else publish(NativeRemoteEvent.Failure("terminal_frame_rejected"))
            }
            override fun onBufferedAmountChange(previousAmount: Long) = Unit
            // Moved onto the executor; the identity check skips channels no longer in the map, for
            // example after close cleared it.
            override fun onStateChange() {
                schedule { if (channels[label] === channel) publish(NativeRemoteEvent.ChannelState(label, channel.state() == DataChannel.State.OPEN)) }
            }
        })
        // The initial state is reported because the channel may already be open when it arrives.
        publish(NativeRemoteEvent.ChannelState(label, channel.state() == DataChannel.State.OPEN))
    }

    /**
     * Runs once; later calls return at once. Pending waits are cancelled first so suspended calls
     * end with terminal_closed. Cleanup runs on the executor under NonCancellable so it finishes
     * even if the caller is cancelled, then the dispatcher is closed, which shuts down the
     * executor and makes later schedule calls fail quietly.
     */
    suspend fun close() {
        if (!closed.compareAndSet(false, true)) return
        val pending = synchronized(callbackLock) { pendingCallbacks.toList().also { pendingCallbacks.clear() } }
        pending.forEach { it.cancel(NativeRemoteException("terminal_closed")) }
        try {
            withContext(NonCancellable + dispatcher) {
                channels.values.forEach { channel ->
                    channel.unregisterObserver()
                    channel.close()
                    channel.dispose()
                }
                channels.clear()
                peer?.close()
                peer?.dispose()
                peer = null
            }
        } finally {
            dispatcher.close()
        }
    }

    private fun isRelay(sdp: String): Boolean =
        sdp.split(Regex("\\s+")).windowed(2).any { it[0] == "typ" && it[1] == "relay" }

    /**
     * No-op base so each use overrides only the callbacks it needs.
     */
    private open class DescriptionObserver : SdpObserver {
        override fun onCreateSuccess(value: SessionDescription) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String?) = Unit
        override fun onSetFailure(error: String?) = Unit
    }

    companion object {
        /**
         * LABELS lists the only accepted channel labels; CONTROL gets the smaller 8,192-byte frame
         * limit.
         */
        const val CONTROL = "terminal-control-v1"
        val LABELS = setOf(CONTROL, "terminal-output-v1")
    }
}
