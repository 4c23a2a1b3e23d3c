/*
 * Runs one receive-only WebRTC peer connection that answers a remote offer, plays incoming video
 * and audio, and exchanges byte messages over a fixed set of labeled data channels. Each public
 * suspend call switches to one single-thread executor, so peer, tracks, channels and configuration
 * are only changed on that thread. Native callbacks come back in through schedule or
 * executor.execute. The expected order is configure, then setOffer and answer, candidate as remote
 * candidates arrive, then updateNetwork, statistics and send as needed, and close last. Waiting
 * native callbacks are tracked under a lock so close can cancel each suspended caller, and
 * outgoing events pass through publish, which goes silent once closed is set.
 */
package ai.quanemex.remote.webrtc

import android.content.Context
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.webrtc.AddIceObserver
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * The event callback is invoked from WebRTC's own callback threads as well as from the executor,
 * and anything it throws is swallowed by publish.
 */
internal class NativeRemotePeer(context: Context, private val event: (NativeRemoteEvent) -> Unit) {
    private val runtime = NativeRemoteRuntime.get(context)
    /**
     * One thread serializes every read and write of peer, video, audio, output, configuration and
     * channels; dispatcher wraps it for coroutines.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "quanemex-rtc-peer")
    }
    private val dispatcher = executor.asCoroutineDispatcher()
    /**
     * Readable from any thread; once true, publish and schedule do nothing, register refuses new
     * waits, and current throws webrtc_closed.
     */
    internal val closed = AtomicBoolean(false)
    private val callbackLock = Any()
    /**
     * Continuations waiting on a native callback, guarded by callbackLock, so close can cancel
     * them and complete can resume each at most once.
     */
    private val pendingCallbacks = mutableSetOf<CancellableContinuation<*>>()
    private var peer: PeerConnection? = null
    private var video: VideoTrack? = null
    private var audio: AudioTrack? = null
    /**
     * Playback reports a volume level, which is applied on the executor to whichever audio track
     * is current at that moment; a level reported after close is dropped.
     */
    private val audioPlayback =
        NativeRemoteAudioPlayback(context) { level -> schedule { audio?.setVolume(level) } }
    private var output: NativeRemoteView? = null
    private var configuration: PeerConnection.RTCConfiguration? = null

    /**
     * Volatile because onIceCandidate reads it on a WebRTC thread while configure and
     * updateNetwork write it on the executor.
     */
    @Volatile
    private var relayOnly = false
    /**
     * At most one channel per label; a channel announced again under the same label replaces and
     * disposes the old one.
     */
    private val channels = mutableMapOf<String, DataChannel>()
    /**
     * Taken at construction, so videoDecoderStatistic reports decoder counts only since this peer
     * was created.
     */
    private val decoderBaseline = runtime.decoderCounters.snapshot()

    /**
     * closed is checked first, so after close the caller gets webrtc_closed rather than
     * webrtc_unconfigured even though peer has been set to null.
     */
    private fun current() = if (closed.get()) {
        throw NativeRemoteException("webrtc_closed")
    } else {
        peer ?: throw NativeRemoteException("webrtc_unconfigured")
    }

    /**
     * Returns false when already closed, after cancelling the continuation; callers then return
     * without starting the native operation and the suspension ends with that cancellation. The
     * cancellation handler removes the entry so abandoned waits do not pile up in the set.
     */
    private fun register(continuation: CancellableContinuation<*>): Boolean =
        synchronized(callbackLock) {
            if (closed.get()) {
                continuation.cancel(NativeRemoteException("webrtc_closed"))
                return@synchronized false
            }
            pendingCallbacks += continuation
            continuation.invokeOnCancellation {
                synchronized(callbackLock) { pendingCallbacks -= continuation }
            }
            true
        }

    /**
     * Removal from the set under the lock is the gate: whichever of complete, close or
     * cancellation takes the entry first decides the outcome, and a later native callback for the
     * same continuation finds nothing and does nothing.
     */
    internal fun <T> complete(continuation: CancellableContinuation<T>, result: Result<T>) {
        val active = synchronized(callbackLock) { pendingCallbacks.remove(continuation) }
        if (active) {
            if (continuation.isActive) continuation.resumeWith(result)
        }
    }

    /**
     * Missing username or credential become empty strings, so servers without authentication still
     * build.
     */
    private fun servers(values: List<NativeIceServer>) =
        values.map {
            PeerConnection.IceServer.builder(it.urls)
                .setUsername(it.username.orEmpty())
                .setPassword(it.credential.orEmpty())
                .createIceServer()
        }

    private val observer =
        object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState) {}

            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                publish(NativeRemoteEvent.IceState(state.name.lowercase()))
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) {}

            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}

            override fun onIceCandidate(value: IceCandidate) {
                // In relay-only mode host and server-reflexive candidates are never published; for
                // example a candidate ending "typ host" is dropped here and one containing "typ
                // relay" is forwarded.
                if (relayOnly && !isRelay(value.sdp)) return
                publish(
                    NativeRemoteEvent.Candidate(
                        NativeCandidate(value.sdp, value.sdpMid, value.sdpMLineIndex),
                    ),
                )
            }

            override fun onIceCandidatesRemoved(values: Array<IceCandidate>) {}

            override fun onAddStream(stream: MediaStream) {}

            override fun onRemoveStream(stream: MediaStream) {}

            // The channel is handed to the executor; if the peer closed before it runs, or the
            // executor already rejects work after close, the channel is disposed instead of being
            // stored.
            override fun onDataChannel(channel: DataChannel) {
                val scheduled = runCatching {
                    executor.execute {
                        if (closed.get()) {
                            runCatching { channel.dispose() }
                        } else {
                            receiveChannel(channel)
                        }
                    }
                }
                if (scheduled.isFailure) runCatching { channel.dispose() }
            }

            override fun onRenegotiationNeeded() {}

            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                // Only FAILED is reported; disconnected and closed states produce no event here.
                if (state == PeerConnection.PeerConnectionState.FAILED)
                    publish(NativeRemoteEvent.Failure("webrtc_peer_failed"))
            }

            override fun onTrack(transceiver: RtpTransceiver) {
                // Track attachment is moved onto the executor because attachTrack changes audio,
                // video and output, which are otherwise executor-only.
                schedule { attachTrack(transceiver.receiver.track()) }
            }
        }

    suspend fun configure(iceServers: List<NativeIceServer>, usesCellular: Boolean): Unit =
        withContext(dispatcher) {
            // Throws IllegalStateException on a second call or after close, so each instance holds
            // at most one PeerConnection.
            check(peer == null && !closed.get())
            relayOnly = usesCellular
            val configured =
                PeerConnection.RTCConfiguration(servers(iceServers)).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                    // RELAY matches relayOnly, so native gathering and the candidate filter in
                    // onIceCandidate agree.
                    iceTransportsType =
                        if (usesCellular) PeerConnection.IceTransportsType.RELAY
                        else PeerConnection.IceTransportsType.ALL
                    continualGatheringPolicy =
                        PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                    bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
                    rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
                    tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
                    iceCandidatePoolSize = 1
                    pruneTurnPorts = false
                    presumeWritableWhenFullyRelayed = false
                    enableDscp = true
                    enableIceGatheringOnAnyAddressPorts = true
                    // Timeouts are in milliseconds: stop receiving after 1.5 s of silence,
                    // unwritable after 2 s and at least 3 failed checks.
                    iceConnectionReceivingTimeout = 1_500
                    iceUnwritableTimeMs = 2_000
                    iceUnwritableMinChecks = 3
                }
            configuration = configured
            val created =
                runtime.factory.createPeerConnection(configured, observer)
                    ?: throw NativeRemoteException("webrtc_unavailable")
            peer = created
            // Playout on and recording off, matching the two receive-only transceivers added
            // below.
            created.setAudioPlayout(true)
            created.setAudioRecording(false)
            // Only the video transceiver is kept, because codec preferences are applied to it
            // alone.
            val video =
                created.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                    RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
                )
            created.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
            )
            // Prefer H264 over the other video codecs
            runCatching {
                // sortedBy is stable, so only H264 moves forward; for example [VP8, H264, VP9]
                // becomes [H264, VP8, VP9]. If any step throws, the default codec order stays.
                val codecs =
                    runtime.factory
                        .getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
                        .codecs
                        .sortedBy { if (it.name.equals("H264", true)) 0 else 1 }
                video.setCodecPreferences(codecs)
            }
        }

    suspend fun setOffer(sdp: String) = withContext(dispatcher) {
        val connection = current()
        suspendCancellableCoroutine<Unit> { continuation ->
            if (!register(continuation)) return@suspendCancellableCoroutine
            connection.setRemoteDescription(
                object : DescriptionObserver() {
                    override fun onSetSuccess() = complete(continuation, Result.success(Unit))

                    override fun onSetFailure(error: String?) =
                        complete(
                            continuation,
                            Result.failure(NativeRemoteException("webrtc_remote_description_failed")),
                        )
                },
                SessionDescription(SessionDescription.Type.OFFER, sdp),
            )
        }
        // Rechecks after resuming, because close may have run while the remote description was
        // being applied.
        current()
        // Attaches tracks already present after the offer; attachTrack ignores a track it already
        // holds, so a matching onTrack callback does no harm.
        connection.transceivers.forEach { attachTrack(it.receiver.track()) }
    }

    /**
     * Creates the answer, applies it locally, then returns its SDP text; each native step waits
     * through register and complete, and closed is rechecked after each resume.
     */
    suspend fun answer(): String = withContext(dispatcher) {
        val connection = current()
        val description =
            suspendCancellableCoroutine<SessionDescription> { continuation ->
                if (!register(continuation)) return@suspendCancellableCoroutine
                connection.createAnswer(
                    object : DescriptionObserver() {
                        override fun onCreateSuccess(value: SessionDescription) =
                            complete(continuation, Result.success(value))

                        override fun onCreateFailure(error: String?) =
                            complete(
                                continuation,
                                Result.failure(NativeRemoteException("webrtc_answer_failed")),
                            )
                    },
                    MediaConstraints(),
                )
            }
        current()
        suspendCancellableCoroutine<Unit> { continuation ->
            if (!register(continuation)) return@suspendCancellableCoroutine
            connection.setLocalDescription(
                object : DescriptionObserver() {
                    override fun onSetSuccess() = complete(continuation, Result.success(Unit))

                    override fun onSetFailure(error: String?) =
                        complete(
                            continuation,
                            Result.failure(NativeRemoteException("webrtc_local_description_failed")),
                        )
                },
                description,
            )
        }
        // Rechecked so a close during setLocalDescription surfaces as webrtc_closed instead of
        // returning an answer for a dead peer.
        current()
        if (!relayOnly) {
            description.description
        } else {
            // Relay-only mode keeps just the relay candidates in the answer
            description.description.lineSequence()
                .filter { !it.startsWith("a=candidate:") || isRelay(it) }
                .joinToString("\r\n")
        }
    }

    /**
     * Splits on whitespace and looks for the adjacent pair "typ" "relay", so it works on both a
     * bare candidate string and a full "a=candidate:" SDP line.
     */
    private fun isRelay(value: String): Boolean = value.split(Regex("\\s+")).windowed(2).any {
        it[0] == "typ" && it[1] == "relay"
    }

    /**
     * IceCandidate takes mid, line index and then the candidate text; the wait ends when the
     * native add reports success or failure.
     */
    suspend fun candidate(value: NativeCandidate): Unit = withContext(dispatcher) {
        val connection = current()
        suspendCancellableCoroutine<Unit> { continuation ->
            if (!register(continuation)) return@suspendCancellableCoroutine
            connection.addIceCandidate(
                IceCandidate(value.mid, value.lineIndex, value.candidate),
                object : AddIceObserver {
                    override fun onAddSuccess() = complete(continuation, Result.success(Unit))

                    override fun onAddFailure(error: String?) =
                        complete(
                            continuation,
                            Result.failure(NativeRemoteException("webrtc_candidate_failed")),
                        )
                },
            )
        }
        current()
    }

    /**
     * Edits the stored configuration in place and reapplies it; a null iceServers keeps the
     * previous servers. relayOnly changes before setConfiguration, so candidate filtering switches
     * even if the native call then reports failure.
     */
    suspend fun updateNetwork(iceServers: List<NativeIceServer>? = null, usesCellular: Boolean) =
        withContext(dispatcher) {
            val configured = configuration ?: throw NativeRemoteException("webrtc_unconfigured")
            relayOnly = usesCellular
            configured.iceTransportsType =
                if (usesCellular) PeerConnection.IceTransportsType.RELAY
                else PeerConnection.IceTransportsType.ALL
            iceServers?.let { configured.iceServers = servers(it) }
            if (!current().setConfiguration(configured))
                throw NativeRemoteException("webrtc_configuration_failed")
        }

    /**
     * Stats arrive on a WebRTC thread; complete is safe there because it only touches the set
     * under callbackLock before resuming.
     */
    suspend fun statistics(): List<NativeStatistic> = withContext(dispatcher) {
        val connection = current()
        suspendCancellableCoroutine { continuation ->
            if (!register(continuation)) return@suspendCancellableCoroutine
            connection.getStats(
                object : RTCStatsCollectorCallback {
                    override fun onStatsDelivered(report: RTCStatsReport) {
                        complete(
                            continuation,
                            Result.success(
                                report.statsMap.values.asSequence()
                                    .filter { it.type in statisticTypes }
                                    .take(4096)
                                    .map { stats ->
                                        val members = stats.members
                                        NativeStatistic(
                                            stats.id.take(256),
                                            stats.type,
                                            stats.timestampUs,
                                            members.entries
                                                .filter { it.key in statisticNumbers }
                                                .mapNotNull { (key, value) ->
                                                    (value as? Number)?.toDouble()
                                                        ?.takeIf { abs(it) <= Double.MAX_VALUE && it >= 0 }
                                                        ?.let { key to it }
                                                }
                                                .toMap(),
                                            members.entries
                                                .filter { it.key in statisticStrings }
                                                .mapNotNull { (key, value) ->
                                                    (value as? String)
                                                        ?.takeIf { it.length <= 256 }
                                                        ?.let { key to it }
                                                }
                                                .toMap(),
                                            members.entries
                                                .filter { it.key in setOf("selected", "nominated") }
                                                .mapNotNull { (key, value) ->
                                                    (value as? Boolean)?.let { key to it }
                                                }
                                                .toMap(),
                                        )
                                    }
                                    .toList() + audioPlaybackStatistic() + videoDecoderStatistic(),
                            ),
                        )
                    }
                },
            )
        }
    }

    /**
     * Synthetic entry with timestamp 0.0; attached and playout are encoded as 1.0 or 0.0, and
     * volume is the playback's current level.
     */
    internal fun audioPlaybackStatistic() =
        NativeStatistic(
            "quanemex-audio-playback",
            "audio-playback",
            0.0,
            mapOf(
                "attached" to if (audio == null) 0.0 else 1.0,
                "volume" to audioPlayback.level,
                "playout" to if (NativeRemotePlayout.active.get()) 1.0 else 0.0,
                "playoutErrors" to NativeRemotePlayout.errors.get().toDouble(),
            ),
            mapOf("focus" to audioPlayback.focus),
            emptyMap(),
        )

    /**
     * Reports counter differences since construction; for example a baseline of 10 inputs and a
     * current count of 25 gives h265Inputs 15.0.
     */
    internal fun videoDecoderStatistic(): NativeStatistic {
        val current = runtime.decoderCounters.snapshot()
        val delta = current.minus(decoderBaseline)
        return NativeStatistic(
            "quanemex-video-decoder",
            "video-decoder",
            0.0,
            mapOf(
                "h265Inputs" to delta.inputs.toDouble(),
                "h265Errors" to delta.errors.toDouble(),
                "h265Outputs" to delta.outputs.toDouble(),
            ),
            emptyMap(),
            emptyMap(),
        )
    }

    /**
     * Per-label size limits: 196608 bytes for file, 24000 for wallpaper-v1 and 65536 for every
     * other label, applied to both sent and received messages.
     */
    private fun maximumMessageBytes(label: String): Int =
        when (label) {
            FILE_LABEL -> FILE_MESSAGE_BYTES
            "wallpaper-v1" -> 24_000
            else -> 64 * 1024
        }

    /**
     * The size check runs before the readiness check, so an oversized message throws even when the
     * channel is closed.
     */
    suspend fun send(label: String, data: ByteArray): Boolean = withContext(dispatcher) {
        current()
        if (data.size > maximumMessageBytes(label)) {
            throw NativeRemoteException("webrtc_message_too_large")
        }
        val channel = channels[label]
        val ready = channel?.state() == DataChannel.State.OPEN
        // File transfers yield while control or motion data is still buffered
        val fileBusy =
            label == FILE_LABEL &&
                (
                    (channels["control"]?.bufferedAmount() ?: 0L) > 0 ||
                        (channels["motion"]?.bufferedAmount() ?: 0L) > 0
                )
        // Queue thresholds: clipboard and motion over 64 KiB, agent-context over 0, everything
        // else over 256 KiB. For example, motion with 70000 bytes buffered makes send return
        // false.
        val backpressured =
            ready && channel != null &&
                when (label) {
                    "clipboard", "motion" -> channel.bufferedAmount() > 64 * 1024
                    "agent-context" -> channel.bufferedAmount() > 0
                    FILE_LABEL -> fileBusy || channel.bufferedAmount() > 256 * 1024
                    else -> channel.bufferedAmount() > 256 * 1024
                }
        // Missing or unopened channels throw for control, file and clipboard; other labels just
        // return false, letting the caller drop or retry.
        if (!ready) {
            if (label == "control")
                throw NativeRemoteException("webrtc_control_unavailable")
            if (label == FILE_LABEL)
                throw NativeRemoteException("webrtc_file_unavailable")
            if (label == "clipboard")
                throw NativeRemoteException("webrtc_clipboard_unavailable")
            return@withContext false
        }
        if (backpressured) return@withContext false
        // The result is the native send result; only file messages are marked binary, other labels
        // go out with the binary flag false.
        channel!!.send(
            DataChannel.Buffer(ByteBuffer.wrap(data), label == FILE_LABEL),
        )
    }

    /**
     * Runs on the executor: removes the old view's sink from the current video track, then adds
     * the new one, and a null view just detaches.
     */
    fun attach(view: NativeRemoteView?) {
        schedule {
            output?.let { video?.removeSink(it.sink) }
            output = view
            view?.let { video?.addSink(it.sink) }
        }
    }

    fun resumeAudio() {
        schedule { audioPlayback.resume() }
    }

    /**
     * Must run on the executor. A new audio track disables the previous one and starts at volume
     * 0; audioPlayback.start then sets the level through its callback. A new video track takes
     * over the attached view's sink from the previous track.
     */
    internal fun attachTrack(track: MediaStreamTrack?) {
        when (track) {
            is AudioTrack -> {
                val previous = audio
                if (track !== previous) {
                    previous?.setEnabled(false)
                    audio = track
                    track.setVolume(0.0)
                    track.setEnabled(true)
                    audioPlayback.start()
                }
            }
            is VideoTrack -> {
                val previous = video
                if (track !== previous) {
                    output?.let { previous?.removeSink(it.sink) }
                    video = track
                    output?.let { track.addSink(it.sink) }
                }
            }
        }
    }

    /**
     * Runs on the executor. Labels outside the fixed set are closed and disposed at once; a known
     * label replaces any older channel, which is unregistered, closed and disposed first.
     */
    internal fun receiveChannel(channel: DataChannel) {
        val name = channel.label()
        if (
            name !in
            setOf("control", "motion", "agent-context", "clipboard", "wallpaper-v1", FILE_LABEL)
        ) {
            channel.close()
            channel.dispose()
            return
        }
        channels.remove(name)?.run {
            unregisterObserver()
            close()
            dispose()
        }
        channels[name] = channel
        channel.registerObserver(
            object : DataChannel.Observer {
                override fun onBufferedAmountChange(previousAmount: Long) {}

                override fun onStateChange() {
                    publish(NativeRemoteEvent.ChannelState(name, channel.state() == DataChannel.State.OPEN))
                }

                override fun onMessage(buffer: DataChannel.Buffer) {
                    // Reads from a read-only view so the native buffer's own position is left
                    // untouched while the bytes are copied out.
                    val source = buffer.data.asReadOnlyBuffer()
                    if (source.remaining() > maximumMessageBytes(name)) {
                        // Oversized clipboard, wallpaper and file messages are dropped silently;
                        // oversized messages on other labels are reported as a failure.
                        if (name == "clipboard" || name == "wallpaper-v1" || name == FILE_LABEL) return
                        publish(NativeRemoteEvent.Failure("webrtc_message_too_large"))
                        return
                    }
                    val bytes = ByteArray(source.remaining())
                    source.get(bytes)
                    publish(NativeRemoteEvent.Message(name, bytes))
                }
            },
        )
        // The current state is published at once because the channel may already be open when it
        // arrives, and no state change would follow.
        publish(NativeRemoteEvent.ChannelState(name, channel.state() == DataChannel.State.OPEN))
    }

    /**
     * compareAndSet makes only the first call do any work. Setting closed first makes register
     * refuse new waits before the pending ones are cancelled outside the lock.
     */
    suspend fun close() {
        if (!closed.compareAndSet(false, true)) return
        synchronized(callbackLock) {
            val pending = pendingCallbacks.toList()
            pendingCallbacks.clear()
            pending
        }.forEach { it.cancel(NativeRemoteException("webrtc_closed")) }
        try {
            // NonCancellable lets the cleanup finish on the executor even when the calling
            // coroutine is already cancelled; each native release is wrapped so one failure does
            // not skip the rest.
            withContext(NonCancellable + dispatcher) {
                output?.let { output -> runCatching { video?.removeSink(output.sink) } }
                output = null
                video = null
                audio?.setEnabled(false)
                audio = null
                audioPlayback.close()
                channels.values.forEach {
                    runCatching { it.unregisterObserver() }
                    runCatching { it.close() }
                    runCatching { it.dispose() }
                }
                channels.clear()
                val expired = peer
                peer = null
                runCatching { expired?.close() }
                runCatching { expired?.dispose() }
            }
        } finally {
            // Closing the dispatcher shuts down the executor, so later schedule and onDataChannel
            // submissions are rejected and caught.
            dispatcher.close()
        }
    }

    internal fun publish(value: NativeRemoteEvent) {
        // Exceptions from the event callback are swallowed, so a failing listener cannot break a
        // WebRTC callback thread.
        if (!closed.get()) runCatching { event(value) }
    }

    private fun schedule(block: () -> Unit) {
        // closed is checked both when submitting and when the block runs, so work queued just
        // before close does nothing once close has begun.
        if (!closed.get()) runCatching { executor.execute { if (!closed.get()) block() } }
    }

    /**
     * No-op SdpObserver so each call site overrides only the two callbacks its operation can
     * produce.
     */
    private open class DescriptionObserver : SdpObserver {
        override fun onCreateSuccess(value: SessionDescription) = Unit

        override fun onSetSuccess() = Unit

        override fun onCreateFailure(error: String?) = Unit

        override fun onSetFailure(error: String?) = Unit
    }

    private companion object {
        const val FILE_LABEL = "file"
        /**
         * 192 KiB, the largest file-channel message accepted in either direction.
         */
        const val FILE_MESSAGE_BYTES = 192 * 1024
        /**
         * Only these stats report types reach the caller; the number, string and boolean keys
         * below limit which members of each survive.
         */
        val statisticTypes =
            setOf(
                "transport",
                "candidate-pair",
                "local-candidate",
                "remote-candidate",
                "inbound-rtp",
                "codec",
            )
        val statisticNumbers =
            setOf(
                "currentRoundTripTime",
                "availableOutgoingBitrate",
                "packetsReceived",
                "packetsLost",
                "bytesReceived",
                "framesReceived",
                "framesDecoded",
                "framesRendered",
                "framesDropped",
                "totalDecodeTime",
                "totalProcessingDelay",
                "jitterBufferDelay",
                "jitterBufferEmittedCount",
                "framesPerSecond",
                "frameWidth",
                "frameHeight",
                "nackCount",
                "totalSamplesReceived",
                "concealedSamples",
                "audioLevel",
            )
        val statisticStrings =
            setOf(
                "kind",
                "mediaType",
                "transportId",
                "selectedCandidatePairId",
                "localCandidateId",
                "remoteCandidateId",
                "candidateType",
                "protocol",
                "relayProtocol",
                "state",
                "dtlsState",
                "codecId",
                "mimeType",
            )
    }
}
