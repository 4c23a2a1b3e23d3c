/*
 * Runs a receive-only WebRTC remote-viewing session with a computer. A WebSocket carries JSON
 * signaling (offers, answers, candidates, ICE server updates, the control epoch), while the
 * PeerConnection delivers remote video and audio plus two data channels for input. start builds
 * the factory and peer, then fetches a signaling credential and opens the socket in the coroutine
 * scope; handleSignal answers offers and queues candidates until the remote description is
 * applied. Frames pass through frameSink to the attached renderer and report VIEWING, and the
 * input senders work only after the first frame and a nonzero epoch. An ICE failure sends a
 * restart request under a timeout, and close and fail share one teardown guarded by renderLock and
 * the closed flag.
 */
package com.belmevo.app.ui.remote

import ai.quanemex.remote.webrtc.NativeRemoteAudioPlayback
import android.content.Context
import android.util.Log
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * One instance serves one session: closed is only ever set to true, so after close or fail every
 * sender, callback and timer stays inert.
 */
class RemoteWebRtcSession(
    private val context: Context,
    private val api: QuanemexCloudAPI,
    private val scope: CoroutineScope,
    private val callbacks: Callbacks,
) {
    /**
     * SIGNALING is reported by start, CONNECTING on socket open, ICE connection and recovery,
     * VIEWING from frameSink, FAILED from fail and CLOSED from close.
     */
    enum class State { IDLE, SIGNALING, CONNECTING, VIEWING, FAILED, CLOSED }

    /**
     * Callbacks run on whichever thread raises the event (socket listener, WebRTC observers, the
     * frame sink, coroutines); frameSink calls onState and onFramePresented while holding
     * renderLock.
     */
    interface Callbacks {
        fun onState(state: State, detail: String = "")
        fun onControlReady(epoch: Long)
        fun onFramePresented(width: Int, height: Int)
        fun onRemoteInput(data: ByteArray)
    }

    /**
     * The 15-second ping keeps the signaling socket alive and lets OkHttp notice a dead
     * connection, which then reaches onFailure and fails the session.
     */
    private val client = OkHttpClient.Builder().pingInterval(15, TimeUnit.SECONDS).build()
    private var factory: PeerConnectionFactory? = null
    private var peer: PeerConnection? = null
    private var rtcConfiguration: PeerConnection.RTCConfiguration? = null
    private var socket: WebSocket? = null
    private var videoTrack: VideoTrack? = null
    private var control: DataChannel? = null
    private var motion: DataChannel? = null
    private var renderer: SurfaceViewRenderer? = null
    /**
     * The volume callback applies the playback volume to whichever audio track is current, under
     * renderLock, and does nothing once the session is closed.
     */
    private val audioPlayback = NativeRemoteAudioPlayback(context) { volume ->
        synchronized(renderLock) {
            if (!closed.get()) audioTrack?.setVolume(volume)
        }
    }
    private var audioTrack: AudioTrack? = null
    private var factoryEgl: EglBase? = null
    /**
     * The session id from the bootstrap; it is passed to the signal request and stamped into every
     * input message.
     */
    private var generation = ""
    /**
     * Candidates received before a remote description is applied; they and remoteDescriptionSet
     * are guarded by this deque's monitor.
     */
    private val pendingCandidates = ArrayDeque<IceCandidate>()
    private var remoteDescriptionSet = false
    /**
     * Set once and never reset, so it gates canSend and the 45-second startup timeout for the
     * whole session.
     */
    private val firstFramePresented = AtomicBoolean(false)
    /**
     * Shared by close and fail so teardown runs at most once; every callback path checks it before
     * touching WebRTC objects.
     */
    private val closed = AtomicBoolean(false)
    private val renderLock = Any()
    private val recoveryLock = Any()
    private val recoveryPolicy = RemoteIceRecoveryPolicy()
    private var recoveryTimeoutJob: Job? = null
    /**
     * Set when a restart answer completes recovery so the next frame reports VIEWING again.
     */
    private var awaitingRecoveredFrame = false
    /**
     * Together with lastLocalAnswer, this lets a duplicate offer be answered again without
     * renegotiating.
     */
    private var lastRemoteOfferSdp: String? = null
    private var lastLocalAnswer: SessionDescription? = null
    /**
     * Pre-incremented by sequence(), so the first input message carries 1.
     */
    private var sequence = 0L
    /**
     * Zero means the host has not granted input; it is set by a controlReady signal or a
     * control-ready data channel message.
     */
    private var epoch = 0L
    private var lastPointerX = 0.0
    private var lastPointerY = 0.0

    /**
     * Reports VIEWING on the first frame (and on the first frame after an ICE recovery),
     * then forwards every frame's size and pixels to the attached renderer.
     */
    private val frameSink = VideoSink { frame ->
        synchronized(renderLock) {
            if (closed.get()) return@VideoSink
            // compareAndSet succeeds only for the very first frame; awaitingRecoveredFrame adds
            // one more VIEWING report after a recovery.
            if (firstFramePresented.compareAndSet(false, true) || awaitingRecoveredFrame) {
                awaitingRecoveredFrame = false
                callbacks.onState(State.VIEWING, "Remote control ready")
            }
            callbacks.onFramePresented(frame.buffer.width, frame.buffer.height)
            // Frames arriving with no renderer attached still report their size and state but are
            // not drawn.
            renderer?.onFrame(frame)
        }
    }

    /**
     * Resets recovery and negotiation state, builds the factory and peer synchronously, then
     * leaves credential and socket work to the scope; if the video receiver cannot be created it
     * fails before any signaling.
     */
    fun start(bootstrap: RemoteSessionBootstrap) {
        generation = bootstrap.session.id
        synchronized(recoveryLock) {
            recoveryPolicy.reset()
            recoveryTimeoutJob?.cancel()
            recoveryTimeoutJob = null
        }
        remoteDescriptionSet = false
        lastRemoteOfferSdp = null
        lastLocalAnswer = null
        awaitingRecoveredFrame = false
        callbacks.onState(State.SIGNALING, "Connecting to the computer…")
        factory = createFactory()
        // Each bootstrap server becomes one IceServer; a missing username or credential becomes an
        // empty string.
        rtcConfiguration = PeerConnection.RTCConfiguration(bootstrap.iceServers.mapNotNull { server ->
            PeerConnection.IceServer.builder(server.urls)
                .setUsername(server.username.orEmpty())
                .setPassword(server.credential.orEmpty())
                .createIceServer()
        }).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Continual gathering keeps producing candidates after connecting, so onIceCandidate
            // can keep sending candidate signals.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // rtcConfiguration is non-null here because it was assigned just above.
        peer = factory?.createPeerConnection(rtcConfiguration!!, observer())
        // Receive-only session: no local microphone capture, remote audio is played out.
        peer?.setAudioRecording(false)
        peer?.setAudioPlayout(true)
        peer?.addTransceiver(
            MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
        )
        // A null result, including when no peer was created, fails the session before the
        // signaling coroutine starts.
        if (peer?.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
            ) == null
        ) {
            fail("Could not create the remote video receiver")
            return
        }
        // Obtain a signaling credential when the bootstrap has none, open the signaling socket
        // and fail the session if no video frame arrives in time.
        scope.launch {
            try {
                val credential = bootstrap.signalCredential
                    ?: api.requestRemoteSignalCredential(generation)
                // Credential-supplied ICE servers replace the bootstrap set only when the list is
                // non-empty.
                credential.iceServers?.takeIf(List<*>::isNotEmpty)?.let(::applyIceServers)
                openSocket(credential.signalToken)
                // This timer is never cancelled; it relies on the closed and first-frame checks,
                // so a session already viewing or ended ignores it.
                scope.launch {
                    delay(45_000)
                    if (!closed.get() && !firstFramePresented.get()) {
                        fail("Remote video did not become ready within 45 seconds")
                    }
                }
            } catch (error: Exception) {
                // Any exception from the credential request or socket setup fails the session,
                // with a generic message when the exception has none.
                fail(error.message ?: "Remote signaling failed")
            }
        }
    }

    /**
     * Configures the view for aspect-fit, unmirrored display and hooks frameSink to the current
     * track; if no track exists yet, onTrack adds the sink when one arrives.
     */
    fun attachRenderer(view: SurfaceViewRenderer) {
        synchronized(renderLock) {
            if (closed.get()) return
            renderer = view
            view.setEnableHardwareScaler(true)
            view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            view.setMirror(false)
            view.setZOrderMediaOverlay(false)
            videoTrack?.addSink(frameSink)
        }
    }

    /**
     * Removes the sink so frames stop reaching callbacks, but clears renderer only when the same
     * view is passed, so a newer view stays referenced.
     */
    fun detachRenderer(view: SurfaceViewRenderer) {
        synchronized(renderLock) {
            videoTrack?.removeSink(frameSink)
            if (renderer === view) renderer = null
        }
    }

    /**
     * Coordinates are clamped to 0..1, so 1.3 becomes 1.0 and -0.2 becomes 0.0; button presses go
     * over the reliable control channel.
     */
    fun sendPointer(normalizedX: Double, normalizedY: Double, down: Boolean) {
        if (!canSend()) return
        send(RemoteInputCodec.button(
            sequence(), generation, epoch, down, null, null,
            normalizedX.coerceIn(0.0, 1.0), normalizedY.coerceIn(0.0, 1.0),
        ), reliable = true)
    }

    /**
     * Moves use the unreliable motion channel and are silently dropped when only the control
     * channel is open, even though canSend passes.
     */
    fun sendMove(normalizedX: Double, normalizedY: Double) {
        if (!canSend()) return
        val clampedX = normalizedX.coerceIn(0.0, 1.0)
        val clampedY = normalizedY.coerceIn(0.0, 1.0)
        send(
            RemoteInputCodec.pointerAbsolute(sequence(), generation, epoch, null, null, clampedX, clampedY),
            reliable = false,
        )
    }

    /**
     * Scroll deltas are sent unclamped over the motion channel.
     */
    fun sendScroll(dx: Double, dy: Double) {
        if (!canSend()) return
        send(RemoteInputCodec.scroll(sequence(), generation, epoch, dx, dy), reliable = false)
    }

    /** Sends non-empty committed text over the reliable data channel. */
    fun sendText(text: String) {
        if (!canSend() || text.isEmpty()) return
        send(RemoteInputCodec.text(sequence(), generation, epoch, text), reliable = true)
    }

    /** Sends a key event with its modifier bitmask over the reliable data channel. */
    fun sendKey(keyCode: Int, modifiers: Int, down: Boolean) {
        if (!canSend()) return
        send(
            RemoteInputCodec.key(sequence(), generation, epoch, keyCode, modifiers, down),
            reliable = true,
        )
    }

    /**
     * Sends a released-state message first, while the data channels are still open, then tears
     * down in order: socket, audio, peer close, sink removal, peer dispose, factory, EGL.
     */
    fun close() {
        synchronized(renderLock) {
            if (closed.get()) return
            // runCatching keeps a failed release message from stopping teardown; it is only sent
            // once the host has granted an epoch.
            runCatching {
                if (epoch > 0) send(
                    RemoteInputCodec.releasedState(sequence(), generation, epoch),
                    reliable = true,
                )
            }
            // From here the frame sink, senders and timers all see the session as ended.
            if (!closed.compareAndSet(false, true)) return
            synchronized(recoveryLock) {
                recoveryTimeoutJob?.cancel()
                recoveryTimeoutJob = null
                recoveryPolicy.reset()
            }
            // Code 1000 closes the signaling socket normally; onClosed then sees closed already
            // set and does not fail.
            socket?.close(1000, "closed")
            audioTrack?.setEnabled(false)
            audioTrack = null
            audioPlayback.close()
            peer?.close()
            videoTrack?.removeSink(frameSink)
            videoTrack = null
            // The peer is disposed before the factory that created it.
            peer?.dispose()
            peer = null
            renderer = null
            rtcConfiguration = null
            factory?.dispose()
            factoryEgl?.release()
            factoryEgl = null
        }
        // CLOSED is reported outside renderLock so the callback can call back into the session
        // without holding the lock.
        callbacks.onState(State.CLOSED)
    }

    /**
     * Requires a presented frame, a granted epoch and at least one open channel; send still checks
     * the specific channel it chose.
     */
    private fun canSend(): Boolean =
        !closed.get() &&
            firstFramePresented.get() &&
            epoch > 0 &&
            (control?.state() == DataChannel.State.OPEN || motion?.state() == DataChannel.State.OPEN)

    private fun send(data: ByteArray, reliable: Boolean) {
        val channel = if (reliable) control else motion
        if (channel?.state() != DataChannel.State.OPEN) return
        // The bytes are sent as a binary data channel message.
        channel.send(DataChannel.Buffer(ByteBuffer.wrap(data), true))
    }

    private fun sequence(): Long = ++sequence

    /**
     * Initializes WebRTC, creates an EGL context for the video decoder factory and builds the
     * factory around the native audio device module.
     */
    private fun createFactory(): PeerConnectionFactory {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false)
                .createInitializationOptions(),
        )
        factoryEgl = EglBase.create()
        val audioModule = NativeRemoteAudioPlayback.deviceModule(context)
        val factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioModule)
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(requireNotNull(factoryEgl).eglBaseContext))
            .createPeerConnectionFactory()
        // Release the creator's reference to the audio device module once the factory is built.
        audioModule.release()
        return factory
    }

    /**
     * Does nothing when no configuration exists (before start or after teardown); entries whose
     * builder throws are dropped, and the result is pushed to the live peer.
     */
    private fun applyIceServers(servers: List<RemoteIceServer>) {
        val configuration = rtcConfiguration ?: return
        configuration.iceServers = servers.mapNotNull { server ->
            runCatching {
                PeerConnection.IceServer.builder(server.urls)
                    .setUsername(server.username.orEmpty())
                    .setPassword(server.credential.orEmpty())
                    .createIceServer()
            }.getOrNull()
        }
        peer?.setConfiguration(configuration)
    }

    private fun openSocket(token: String) {
        // The session id is passed for both identifiers of the signal request.
        val request = api.remoteSignalRequest(generation, generation, token)
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                callbacks.onState(State.CONNECTING, "Waiting for the computer's video…")
                // Ask the host for the control epoch if none has arrived after five seconds.
                scope.launch {
                    delay(5_000)
                    // The request is sent at most once per socket open; there is no retry if the
                    // host stays silent.
                    if (!closed.get() && epoch == 0L) {
                        sendSignal(JSONObject().put("type", "controlReadyRequest")
                            .put("protocolVersion", JSONObject().put("major", 1).put("minor", 0)))
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) = handleSignal(text)
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = handleSignal(bytes.utf8())
            // After close, fail returns at once because closed is already set.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                fail(t.message ?: "Remote connection failed")
            // Answer the peer's close frame so the closing handshake completes and onClosed runs.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                if (!closed.get()) fail(reason.ifBlank { "Remote session closed" }) else Unit
        })
    }

    /**
     * Unparsable text and unknown message types are ignored; only offers, candidates, ICE server
     * updates, controlReady and close are acted on.
     */
    private fun handleSignal(raw: String) {
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return
        when (json.optString("type")) {
            "description" -> if (json.optString("descriptionType") == "offer") {
                val offer = json.optString("sdp")
                if (offer.isBlank()) return
                // A repeated identical offer replays the previous answer instead of renegotiating.
                if (remoteDescriptionSet && lastRemoteOfferSdp == offer) {
                    lastLocalAnswer?.let { answer ->
                        sendSignal(JSONObject().put("type", "description")
                            .put("descriptionType", "answer")
                            .put("sdp", answer.description))
                    }
                    return
                }
                // A new offer renegotiates the same PeerConnection with a fresh answer.
                remoteDescriptionSet = false
                val description = SessionDescription(SessionDescription.Type.OFFER, offer)
                peer?.setRemoteDescription(object : SdpObserverAdapter() {
                    override fun onSetSuccess() {
                        // Setting the flag and draining under the same monitor ensures every
                        // candidate is either queued before the drain or added directly
                        // afterwards.
                        synchronized(pendingCandidates) {
                            remoteDescriptionSet = true
                            lastRemoteOfferSdp = offer
                            while (pendingCandidates.isNotEmpty()) peer?.addIceCandidate(pendingCandidates.removeFirst())
                        }
                        peer?.createAnswer(object : SdpObserverAdapter() {
                            override fun onCreateSuccess(answer: SessionDescription) {
                                // The answer is remembered before it is applied, so a duplicate
                                // offer can replay it.
                                lastLocalAnswer = answer
                                peer?.setLocalDescription(object : SdpObserverAdapter() {
                                    override fun onSetSuccess() {
                                        // The recovery policy decides, in completeIceRecovery,
                                        // whether this sent answer ends a pending restart.
                                        if (sendSignal(JSONObject().put("type", "description")
                                                .put("descriptionType", "answer")
                                                .put("sdp", answer.description))
                                        ) {
                                            completeIceRecovery()
                                        }
                                    }
                                }, answer)
                            }
                            override fun onCreateFailure(error: String) = fail(error)
                        }, MediaConstraints())
                    }
                    override fun onSetFailure(error: String) = fail(error)
                }, description)
            }
            "candidate" -> {
                // A blank sdpMid becomes null and a missing line index defaults to 0.
                val candidate = IceCandidate(
                    json.optString("sdpMid").ifBlank { null },
                    json.optInt("sdpMLineIndex", 0),
                    json.optString("candidate"),
                )
                val ready = synchronized(pendingCandidates) {
                    remoteDescriptionSet.also { if (!it) pendingCandidates.addLast(candidate) }
                }
                // Added outside the lock: addIceCandidate waits on the signaling thread, which
                // takes the lock in onSetSuccess.
                if (ready) peer?.addIceCandidate(candidate)
            }
            "iceServers" -> {
                // urls may be an array or a single string; blank URLs are dropped and a server
                // with none is skipped.
                val servers = json.optJSONArray("iceServers") ?: return
                val parsed = (0 until servers.length()).mapNotNull { index ->
                    val server = servers.optJSONObject(index) ?: return@mapNotNull null
                    val urls = server.optJSONArray("urls")?.let { array ->
                        (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
                    } ?: server.optString("urls").takeIf { it.isNotBlank() }?.let(::listOf).orEmpty()
                    urls.takeIf { it.isNotEmpty() }?.let {
                        RemoteIceServer(
                            it,
                            server.optString("username").ifBlank { null },
                            server.optString("credential").ifBlank { null },
                        )
                    }
                }
                // Preserve the startup TURN/STUN set when a malformed/incomplete update arrives.
                if (parsed.isNotEmpty()) applyIceServers(parsed)
            }
            "controlReady" -> json.optLong("inputEpoch", 0L).also { epoch = it }
                .takeIf { it > 0 }?.let(callbacks::onControlReady)
            "close" -> fail(json.optString("reason", "Remote host closed the session"))
        }
    }

    /**
     * Returns false when there is no socket or OkHttp refuses the message, for example after the
     * socket closed.
     */
    private fun sendSignal(json: JSONObject): Boolean =
        socket?.send(json.toString()) == true

    /**
     * Starts a restart only when the recovery policy accepts the failure, then requests a new
     * offer from the host and arms a 15-second timeout.
     */
    private fun beginIceRecovery() {
        val shouldSend = synchronized(recoveryLock) {
            if (!recoveryPolicy.onIceFailed()) return@synchronized false
            recoveryTimeoutJob?.cancel()
            true
        }
        if (!shouldSend || closed.get()) return
        // Candidates arriving before the restart offer is applied are queued again.
        remoteDescriptionSet = false
        callbacks.onState(State.CONNECTING, "Remote transport is recovering…")
        sendSignal(JSONObject().put("type", "restartRequest")
            .put("reason", "ice_failed")
            .put("protocolVersion", JSONObject().put("major", 1).put("minor", 0)))
        // The job is created before being stored; if the answer already completed recovery or the
        // session closed meanwhile, the check below cancels it instead.
        val timeout = scope.launch {
            delay(ICE_RECOVERY_TIMEOUT_MS)
            val stillWaiting = synchronized(recoveryLock) { recoveryPolicy.awaitingAnswer }
            if (stillWaiting && !closed.get()) fail("Remote transport recovery timed out")
        }
        synchronized(recoveryLock) {
            if (recoveryPolicy.awaitingAnswer && !closed.get()) recoveryTimeoutJob = timeout else timeout.cancel()
        }
    }

    /**
     * When the policy accepts this answer as the restart reply, the timeout is cancelled and the
     * next frame is awaited before reporting VIEWING.
     */
    private fun completeIceRecovery() {
        val restored = synchronized(recoveryLock) {
            if (!recoveryPolicy.onRestartAnswer()) return@synchronized false
            recoveryTimeoutJob?.cancel()
            recoveryTimeoutJob = null
            true
        }
        if (restored) {
            awaitingRecoveredFrame = true
            // VIEWING is reported again once the renegotiated media path delivers a frame.
            callbacks.onState(State.CONNECTING, "Remote transport recovered; waiting for video…")
        }
    }

    /**
     * Forwards local candidates to the host, adopts incoming tracks and data channels, and turns
     * ICE state changes into state reports or recovery.
     */
    private fun observer() = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            sendSignal(JSONObject().put("type", "candidate")
                .put("candidate", candidate.sdp)
                .put("sdpMid", candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex))
        }
        // An audio track starts muted and enabled, and playback begins; a video track replaces the
        // previous one and receives frameSink.
        override fun onTrack(transceiver: RtpTransceiver) {
            val received = transceiver.receiver.track()
            if (received is AudioTrack) {
                synchronized(renderLock) {
                    if (closed.get()) return
                    audioTrack = received
                    // Start silent; the playback volume callback applies the actual volume.
                    received.setVolume(0.0)
                    received.setEnabled(true)
                    audioPlayback.start()
                }
                return
            }
            val track = transceiver.receiver.track() as? VideoTrack ?: return
            synchronized(renderLock) {
                if (closed.get()) return
                videoTrack?.removeSink(frameSink)
                videoTrack = track
                track.addSink(frameSink)
            }
        }
        override fun onDataChannel(channel: DataChannel) {
            // Channels are picked by label; any other label still gets an observer but is never
            // used for sending.
            when (channel.label()) { "control" -> control = channel; "motion" -> motion = channel }
            channel.registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(previousAmount: Long) = Unit
                override fun onStateChange() = Unit
                override fun onMessage(buffer: DataChannel.Buffer) {
                    // Copies the remaining bytes before decoding, since the buffer belongs to
                    // WebRTC.
                    val bytes = ByteArray(buffer.data.remaining()).also(buffer.data::get)
                    // A control-ready message sets the epoch and is reported; anything else is
                    // passed on as remote input.
                    RemoteInputCodec.decodeControlReady(bytes)?.also {
                        epoch = it
                        callbacks.onControlReady(it)
                    } ?: callbacks.onRemoteInput(bytes)
                }
            })
        }
        override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
        // DISCONNECTED and other intermediate states are ignored; only FAILED triggers recovery.
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            if (newState == PeerConnection.IceConnectionState.CONNECTED ||
                newState == PeerConnection.IceConnectionState.COMPLETED
            )
                callbacks.onState(State.CONNECTING, "Remote transport connected; waiting for video…")
            if (newState == PeerConnection.IceConnectionState.FAILED) beginIceRecovery()
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    /**
     * Same teardown as close, but cancels the socket abruptly, sends no released-state message,
     * logs the reason and reports FAILED; getAndSet makes repeated failures no-ops.
     */
    private fun fail(message: String) {
        synchronized(renderLock) {
            if (closed.getAndSet(true)) return
            synchronized(recoveryLock) {
                recoveryTimeoutJob?.cancel()
                recoveryTimeoutJob = null
                recoveryPolicy.reset()
            }
            Log.w("RemoteWebRtcSession", message)
            audioTrack?.setEnabled(false)
            audioTrack = null
            audioPlayback.close()
            socket?.cancel(); peer?.close()
            videoTrack?.removeSink(frameSink)
            videoTrack = null
            peer?.dispose()
            peer = null
            renderer = null
            rtcConfiguration = null
            factory?.dispose()
            factoryEgl?.release()
            factoryEgl = null
        }
        callbacks.onState(State.FAILED, message)
    }

    /**
     * Time allowed after a restart request for the host's new answer before the session fails.
     */
    private companion object { const val ICE_RECOVERY_TIMEOUT_MS = 15_000L }
}
