/*
 * Runs one remote-control session over a peer connection. It connects the peer and signaling, then
 * passes native peer events through a bounded channel to a single reader. It tracks transport,
 * control readiness, display switching and privacy state, and turns local gestures into
 * epoch-stamped input events that are sent in order. Fields that receiveNative touches from the
 * engine callback (queued byte count, file link and loss flag) are guarded by lock, and so is
 * shutdown. Every state change ends in publish(), which rebuilds the snapshot exposed as state.
 * start() launches the reader, sampler and optional clipboard and wallpaper loops; fail() and
 * close() both lead to shutdown(), which releases held input and closes the peer exactly once.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.ui.settings.DebugLogger
import android.content.Context
import com.belmevo.app.ui.remote.files.RemoteFileEndpoint
import com.belmevo.app.ui.remote.files.RemoteFileSender
import com.belmevo.app.ui.remote.files.RemoteFileTransferCapability
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Owns media sampling and transport health for a remote session.
 */
class RemoteMediaSession(
  ownerScope: CoroutineScope,
  private val bootstrap: RemoteSessionBootstrap,
  makeEngine: (onEvent: (RemotePeerEvent) -> Unit) -> RemotePeerEngine,
  private val openSignal: suspend () -> RemoteSignalConnection,
  private val accountCurrent: () -> Boolean,
  private var cellular: Boolean = false,
  private val readinessTimeoutMillis: Long = 5_000,
  private val clipboardHost: RemoteClipboardHost? = null,
  private val lookupHostFeatures: suspend () -> List<String>? = { emptyList() },
  private val privacyConfirmMillis: Long = 10_000,
  internal val files: RemoteFileEndpoint? = null,
  private val refreshHostFeatures: (suspend () -> List<String>?)? = null,
  private val privacyControlReadyFallbackMillis: Long = 60_000,
  private val wallpaper: WallpaperCacheBinding? = null,
) {

  // Counts successful receiver samples so sampleReceiver logs audio statistics only on every fifth
  // one.
  private var audioTicks = 0
  // Feature list cached by hostSupports after a successful lookup; it stays null until then, and a
  // failed lookup leaves it null.
  private var claimedFeatures: List<String>? = null
  // Set once by shutdown; while it is set, later shutdown calls return this same job.
  private var cleanup: Job? = null
  private var controlChannelOpen = false
  private var cursor: RemoteCursorState? = null
  // Connection deadline from armDeadline; present() cancels it once a frame is shown.
  private var deadline: Job? = null
  private var displayDeadline: Job? = null
  internal var displayNotice: Job? = null
  internal var displaySwitchDelayed = false
  internal var displaySwitchUnconfirmed = false
  private var encodedPixels: RemotePixelSize? = null
  // In-flight lookup shared by concurrent hostSupports calls, so they all await a single
  // lookupHostFeatures call.
  private var featureLookup: Deferred<List<String>?>? = null
  private var featureRefresh: Job? = null
  private var fileChannelLost = false
  @Volatile internal var fileFeaturesUnavailable = false
  // Handle returned by the file endpoint when the file channel attaches; non-null means the
  // channel is attached. Guarded by lock.
  private var fileLink: Long? = null
  private var firstFrameLogged = false
  internal var flush: Job? = null
  private var iceConnected = false
  private var loggedVideoCodec: String? = null
  private var motionChannelOpen = false
  private var motionTimestamp: Long? = null
  private var path: String? = null
  private var pixels: RemotePixelSize? = null
  // Bumped for every accepted frame in present(). The sampler compares it with decoded frame
  // counts to spot a stalled picture, and agent admissions carry it.
  private var presentedFrameVersion = 0L
  private var privacyFirstState: Job? = null
  // Bytes of Message events waiting in events. receiveNative adds to it and readNative subtracts
  // from it under lock, within a 2 MiB cap.
  private var queuedBytes = 0
  private var readinessDeadline: Job? = null
  private var readyPull: Job? = null
  // Control-ready requests sent so far; nothing here resets it, so at most two are sent per
  // session.
  private var readyPulls = 0
  // Logical size reported with the host cursor. It is preferred over the encoded frame size when
  // scaling trackpad deltas, and it is cleared when a display switch begins.
  private var relativeInputPixels: RemotePixelSize? = null
  private var restartPending = false
  // Restart requests sent since transportLost last zeroed it; requestRestart stops at three.
  private var restartRequests = 0
  private var signalRejoinGrace: Job? = null
  private var signalingAvailable = false
  // True after an inbound-silence loss until control becomes ready again. While it is set, further
  // losses keep the restart count instead of zeroing it.
  private var silentOutageUnsettled = false
  private var silentPathRecovering = false
  // Consecutive samples with received bytes while recovering from silence; two in a row restore
  // the transport.
  private var silentResumeSamples = 0
  // Zero means start() has not run yet, which milestone reports as an elapsed time of -1.
  private var startedAtNanos = 0L
  private var statistics: RemoteStatisticsSample? = null
  private var suspendingInput = false
  private var thermalLimited = false
  private var transportAvailable = false
  private var videoDeadline: Job? = null
  private var videoRecoveryActive = false
  // Supervisor child of the owner's job. Cancelling the owner cancels the session, a failing child
  // coroutine does not cancel its siblings, and shutdown cancels it to stop all session work.
  private val lifetime = SupervisorJob(ownerScope.coroutineContext[Job])
  internal val scope = CoroutineScope(ownerScope.coroutineContext + lifetime)
  private val closed = AtomicBoolean(false)
  private val started = AtomicBoolean(false)
  // Guards state that the engine callback touches: queuedBytes, fileLink, fileChannelLost and the
  // body of shutdown.
  private val lock = Any()
  // Bounded hand-off from the engine callback to readNative; when it is full, trySend fails and
  // receiveNative treats that as overflow.
  private val events = Channel<RemotePeerEvent>(capacity = 256)
  internal val presentation = RemotePresentationState(UUID.randomUUID().toString())
  private val mutable = MutableStateFlow(RemoteMediaState())
  val state: StateFlow<RemoteMediaState> = mutable.asStateFlow()
  internal var foreground = true
  // Fed each sample's received byte count, and reports when the inbound path has gone quiet.
  private val inboundSilence = RemoteInboundSilencePolicy()
  internal val sending = Mutex()
  private val pointerMotion = RemotePointerMotionFilter()
  private var displays: List<RemoteDisplayInfo> = emptyList()
  private val cursors = RemoteCursorReconciler()
  internal val cursorEcho = RemoteCursorEchoGate()
  internal val gestures = RemoteGestureMapper()
  // enqueue fails the session once this buffer reports it is over reliable capacity; flushInput
  // drains it in batches.
  internal val input = RemoteInputBuffer(128)
  private val presentationProgress = RemotePresentationProgress()
  internal val privacy = RemotePrivacyTracker(bootstrap.session.hostFeatures)
  @Volatile internal var fileHostFeatures: List<String>? = bootstrap.session.hostFeatures
  // The engine delivers every native event to receiveNative.
  private val engine = makeEngine(::receiveNative)
  // Signaling receives the connection opener, the signal handler, an availability callback, a
  // failure route into fail(), and a predicate that is true only while the control channel is open
  // and the transport is available.
  private val signaling =
    RemoteSessionSignaling(
      scope,
      ::openConnection,
      ::receiveSignal,
      ::signalAvailability,
      { reason -> fail(reason) },
      { controlChannelOpen && transportAvailable },
    )
  // Outbound signals from the peer are queued on signaling rather than sent directly.
  internal val peer = RemoteControllerPeer(engine) { signal -> signaling.enqueue(signal) }
  private val agent =
    RemoteAgentChannel(
      {
        // Agent input is only admitted once there is both an input target and an active display.
        inputTarget?.let { target ->
          presentation.activeDisplayId?.let { displayId ->
            RemoteAgentAdmission(target, displayId, presentedFrameVersion)
          }
        }
      },
      { event -> peer.send(event) },
    )
  // Clipboard payloads from the peer wait here for readClipboard.
  private val clipboardInbox = Channel<ByteArray>(capacity = 320)
  // Exists only when a clipboard host is supplied. Availability events republish state before they
  // reach the host, unless the session is closed.
  internal val clipboard: RemoteClipboardSession? =
    clipboardHost?.let { host ->
      RemoteClipboardSession(
        host.enabled.value,
        scope,
        { bytes -> peer.sendClipboard(bytes) },
        host::apply,
        { event ->
          if (event is RemoteClipboardEvent.Availability && !closed.get()) publish()
          host.event(event)
        },
      )
    }
  // Wallpaper channel events queued for readWallpaperEvents; only eight fit at a time.
  private val wallpaperEvents = Channel<RemotePeerEvent>(capacity = 8)
  val sessionId: String
    get() = bootstrap.session.id
  // Logs a recovery milestone with the first eight characters of the session id, the milliseconds
  // since start (2_500_000_000 ns elapsed gives 2500) and the path. The path comes from the last
  // path signal, else from the statistics path, else it is "-".
  private fun milestone(event: String) {
    val elapsed = if (startedAtNanos == 0L) -1L else (System.nanoTime() - startedAtNanos) / 1_000_000
    val sessionId = bootstrap.session.id.take(8)
    DebugLogger.log("I", "RemoteRecovery", "session=$sessionId event=$event elapsedMs=$elapsed path=${path ?: statistics?.path ?: "-"}")
  }
  // Called when signaling's connection comes or goes. Any pending rejoin grace is dropped first,
  // so only the latest availability change can lead to a restart.
  internal fun signalAvailability(available: Boolean) {
    signalingAvailable = available
    signalRejoinGrace?.cancel()
    signalRejoinGrace = null
    // The readiness wait needs both signaling and transport, so regaining signaling may be the
    // step that arms it.
    if (available && transportAvailable) armReadinessWait()
    // Signaling came back while reconnecting: give the transport a grace period, then restart.
    if (available && presentation.phase == RemoteControllerPhase.Reconnecting && !transportAvailable) {
      signalRejoinGrace = scope.launch {
        delay(3_000)
        if (current() && signalingAvailable && !transportAvailable) {
          requestRestart("signal_rejoin")
        }
      }
    }
    publish()
  }
  // Returns false without observing once the session is not current; otherwise it republishes
  // after the agent observation changes.
  suspend fun observeAgent(enabled: Boolean): Boolean =
    current() && agent.observe(enabled).also { publish() }
  // Gives null once the session is not current; otherwise the agent channel resolves the target.
  suspend fun resolveAgent(
    target: RemoteAgentContext,
    bindingSessionId: String? = null,
  ): RemoteAgentContext? = if (!current()) null else agent.resolve(target, bindingSessionId)

    // Opener passed to signaling. If the session stopped being current, or the ICE server update
    // throws, the socket is closed before the error propagates; the second check catches a close
    // that happened during the update.
    internal suspend fun openConnection(): RemoteSignalConnection {
        val connection = openSignal()
        try { if (!current()) throw CancellationException("remote_attempt_replaced"); connection.iceServers?.let { peer.updateNetwork(it, cellular) } } catch (error: Exception) { connection.socket.close(); throw error }
        try { if (!current()) throw CancellationException("remote_attempt_replaced"); return connection } catch (error: Exception) { connection.socket.close(); throw error }
    }
    // Any check can end the session: when the account is no longer current, close() runs and false
    // is returned, so callers simply stop.
    internal fun current(): Boolean {
        if (closed.get()) return false
        if (accountCurrent()) return true
        close()
        return false
    }
    // Rebuilds the whole snapshot. Both input flags also require an open, foregrounded session
    // that is not releasing input. The agent context appears only while the session is
    // foregrounded and accepting input. File flags are read under lock because receiveNative
    // changes them.
    internal fun publish() {
        mutable.value = RemoteMediaState(presentation.phase, presentation.presentationContext, presentation.inputEpoch,
            !closed.get() && foreground && !suspendingInput && presentation.availability.canAccept,
            !closed.get() && foreground && !suspendingInput && presentation.availability.canAcceptSystemAction,
            presentation.needsMarker, signalingAvailable, pixels, displays,
            presentation.activeDisplayId, presentation.displaySwitchPending || presentation.needsMarker || presentation.displaySwitchNeedsRebuild,
            cursor, statistics, path, presentation.controlUnavailableReason, presentation.failureCode,
            videoRecoveryActive, if (foreground && presentation.availability.canAccept) agent.context.value else null,
            displaySwitchDelayed, displaySwitchUnconfirmed, presentation.pendingDisplayId,
            clipboardAvailable = !closed.get() && clipboard?.isAvailable == true, privacy = privacy.ui(),
            fileTransferSupported = fileHostFeatures?.let(RemoteFileTransferCapability::hostSupportsFileTransfer),
            fileChannelOpen = !closed.get() && synchronized(lock) { fileLink != null },
            fileChannelLost = !closed.get() && synchronized(lock) { fileChannelLost },
            fileFeaturesUnavailable = fileFeaturesUnavailable)
    }
    // Launches the session only on the first call; later calls, and calls after close, do nothing.
    fun start() {
        if (!started.compareAndSet(false, true) || closed.get()) return
        scope.launch {
            try {
                if (!current()) return@launch
                startedAtNanos = System.nanoTime(); milestone("start"); presentation.request(); presentation.connecting()
                publish()
                // Armed before peer.connect, so a connect that never completes still ends in
                // remote_connection_timeout after 45 s of foreground time.
                armDeadline()
                peer.connect(bootstrap.iceServers, cellular)
                if (!current()) return@launch
                // Signaling starts only after the peer is configured, so incoming descriptions and
                // candidates reach a connected peer.
                signaling.start()
                // The loops run as children of this launch, so they stop when lifetime is
                // cancelled.
                launch { runNative() }
                launch { runSampler() }
                if (clipboard != null) {
                    launch { runClipboard() }
                    launch { runFollowClipboard() }
                }
                wallpaper?.let { launch { runWallpaperEvents(it) } }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                fail("webrtc_configuration_failed")
            }
        }
    }
    // Handles one wallpaper exchange. On the first channel-open that yields a repository request,
    // it sends the known value. It then stores the first complete payload the receiver assembles
    // and returns. Messages that arrive before a request is sent are ignored.
    internal suspend fun readWallpaperEvents(binding: WallpaperCacheBinding) {
        val receiver = WallpaperReceiver(); var known: Long? = null
        for (event in wallpaperEvents) { if (!current()) return; if (event is RemotePeerEvent.Channel && event.open && known == null) {
            // With no request, the loop keeps waiting for another open event.
            val request = binding.repository.request(binding.host, binding.account) ?: continue; if (!current()) return
            // known is set before the send, so a failed send still lets replies be read, and later
            // open events do not send again.
            known = request.first; runCatching { engine.send("wallpaper-v1", JSONObject().put("known", request.second).toString().encodeToByteArray()) }
        }
            if (event is RemotePeerEvent.Message && known != null) receiver.receive(event.bytes)?.let { binding.repository.store(binding.host, binding.account, known, it.first, it.second, ::current); return }
        }
    }

    // Called directly by the engine. Wallpaper, clipboard and file traffic go to their own routes,
    // and every other event goes into events for readNative.
    internal fun receiveNative(event: RemotePeerEvent) {
        if ((event is RemotePeerEvent.Message && event.label == "wallpaper-v1") ||
            (event is RemotePeerEvent.Channel && event.label == "wallpaper-v1")
        ) {
            // Wallpaper events are kept only while the session is open and a binding exists; a
            // full channel drops the event.
            if (!closed.get() && wallpaper != null) {
                wallpaperEvents.trySend(event)
            }
            return
        }
        if (event is RemotePeerEvent.Message && event.label == "clipboard") {
            // Clipboard payloads are kept only while a clipboard session exists; a full inbox
            // drops the payload.
            if (!closed.get() && clipboard != null) {
                clipboardInbox.trySend(event.bytes)
            }
            return
        }
        if (routeFile(event)) {
            return
        }
        val bytes = (event as? RemotePeerEvent.Message)?.bytes?.size ?: 0
        // Caps a single message and the total bytes still waiting for readNative.
        val overflow = synchronized(lock) {
            if (closed.get()) return
            // Example: with 2_090_000 bytes queued, a 10_000-byte message makes 2_100_000, above
            // the 2_097_152 limit, so it overflows. A message over 65_536 bytes overflows on its
            // own. Non-message events count as zero bytes but still overflow when the 256-slot
            // channel is full.
            if (bytes > 64 * 1024 ||
                queuedBytes + bytes > 2 * 1024 * 1024 ||
                events.trySend(event).isFailure
            ) {
                true
            } else {
                queuedBytes += bytes
                false
            }
        }
        if (overflow) {
            // fail runs on scope rather than on the engine's calling thread.
            scope.launch { fail("webrtc_event_overflow") }
        }
    }
    // Returns true for every event labelled file, so receiveNative stops routing it. An open
    // attaches the endpoint once and clears the lost flag. A close detaches it, marks the channel
    // lost and drops cached host features. Messages reach the endpoint only while it is attached.
    private fun routeFile(event: RemotePeerEvent): Boolean {
        val label = when (event) {
            is RemotePeerEvent.Channel -> event.label
            is RemotePeerEvent.Message -> event.label
            else -> return false
        }
        if (label != "file") return false
        // Without a file endpoint, file events are consumed and dropped.
        val endpoint = files ?: return true
        var ready = false
        synchronized(lock) {
            if (closed.get()) return true
            when {
                event is RemotePeerEvent.Channel &&
                    event.open &&
                    fileLink == null -> {
                    // Known host features are passed to the endpoint before it attaches.
                    fileHostFeatures?.let(endpoint::hostFeatures)
                    fileLink = endpoint.attach(object : RemoteFileSender {
                        override suspend fun send(bytes: ByteArray) = sendFile(bytes)
                    })
                    fileChannelLost = false
                    ready = true
                }

                event is RemotePeerEvent.Channel && !event.open -> {
                    fileLink?.let {
                        endpoint.detach(it)
                        fileLink = null
                        fileChannelLost = true
                        fileHostFeatures = null
                        ready = true
                    }
                }

                event is RemotePeerEvent.Message && fileLink != null -> {
                    endpoint.receive(event.bytes)
                }
            }
        }
        // Publishing and the feature refresh happen outside the lock, and only after an attach or
        // detach, never after plain messages.
        if (ready) {
            scope.launch {
                if (current()) {
                    publish()
                    // After an attach, the features dropped by an earlier detach are fetched
                    // again.
                    if (fileLink != null) refreshHostFeatures()
                }
            }
        }
        return true
    }
    // Fetches host features for file transfer only when none are known. A refresh that is already
    // running is reused rather than started twice, and results that arrive after the session ended
    // are discarded.
    fun refreshHostFeatures() {
        val refresh = refreshHostFeatures ?: return
        scope.launch {
            if (!current() || fileHostFeatures != null) return@launch
            val active = featureRefresh
            if (active?.isActive == true) return@launch
            featureRefresh = launch {
                val features = refresh()
                if (current()) {
                    fileHostFeatures = features
                    features?.let { files?.hostFeatures(it) }
                }
            }
        }
    }
    // Sender given to the file endpoint; after shutdown it throws webrtc_closed instead of
    // reaching the peer.
    private suspend fun sendFile(bytes: ByteArray): Boolean {
        if (closed.get()) throw RemoteWireException("webrtc_closed")
        return peer.sendFile(bytes)
    }
    // Single consumer of events. Each event's bytes are first returned to the queue budget, then
    // events are applied in arrival order with a publish after each. Any non-cancellation error
    // fails the session.
    internal suspend fun readNative() {
        try {
            for (event in events) {
                synchronized(lock) {
                    queuedBytes -= (event as? RemotePeerEvent.Message)?.bytes?.size ?: 0
                }
                if (!current()) return
                when (event) {
                    is RemotePeerEvent.Candidate -> peer.localCandidate(event.value)
                    is RemotePeerEvent.Ice -> when (event.state) {
                        "connected", "completed" -> {
                            // ICE alone does not restore transport; both data channels must also
                            // be open.
                            iceConnected = true
                            if (controlChannelOpen && motionChannelOpen) transportReady()
                        }

                        "disconnected", "failed" -> {
                            iceConnected = false
                            transportLost()
                        }

                        "closed" -> fail("webrtc_closed")
                    }

                    is RemotePeerEvent.Channel -> if (event.label == "clipboard") {
                        // Only a closing clipboard channel is handled here, because receiveNative
                        // routes clipboard messages elsewhere.
                        if (!event.open) clipboard?.channelClosed()
                    } else if (event.label == "control" || event.label == "motion") {
                        if (event.label == "control") {
                            controlChannelOpen = event.open
                        } else {
                            motionChannelOpen = event.open
                        }
                        // Losing either channel after the transport was up counts as a transport
                        // loss.
                        if (controlChannelOpen && motionChannelOpen) transportReady()
                        else if (transportAvailable) transportLost()
                    }

                    is RemotePeerEvent.Message -> {
                        val message = peer.receiveData(event.label, event.bytes)
                        if (message != null && current()) receiveHost(message)
                    }

                    is RemotePeerEvent.Failure -> {
                        // A peer failure is treated as a recoverable loss; every other failure
                        // code ends the session.
                        if (event.code == "webrtc_peer_failed") {
                            iceConnected = false
                            transportLost()
                        } else fail(event.code)
                    }
                }
                if (current()) publish()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fail("webrtc_host_message_failed")
        }
    }

    // Applies queued clipboard payloads until shutdown cancels the inbox or the session stops
    // being current.
    internal suspend fun readClipboard(session: RemoteClipboardSession) {
        for (sealed in clipboardInbox) {
            if (!current()) return
            // A payload that fails to apply is skipped; cancellation still ends the loop.
            try {
                session.receive(sealed)
            } catch (cause: CancellationException) {
                throw cause
            } catch (ignored: Exception) {
            }
        }
    }
    // Mirrors every change of the host's clipboard switch into the session; returns at once when
    // no host is supplied.
    internal suspend fun followClipboardToggle(session: RemoteClipboardSession) {
        val enabled = clipboardHost?.enabled ?: return
        enabled.collect { value ->
            if (current()) session.setLocalEnabled(value)
        }
    }
    // Returns false when there is no clipboard or the session is not current. true only means the
    // content was handed to the clipboard session.
    suspend fun sendClipboard(content: RemoteClipboardContent): Boolean {
        val session = clipboard ?: return false
        if (!current()) return false
        session.sendExplicit(content)
        return true
    }
    // Handles one signal from signaling. A new description cancels any pending rejoin-grace
    // restart.
    internal suspend fun receiveSignal(signal: RemoteSignal) {
        if (!current()) return
        when (signal) {
            is RemoteSignal.Description -> {
                signalRejoinGrace?.cancel()
                signalRejoinGrace = null
                peer.receive(signal)
            }
            is RemoteSignal.Candidate -> try {
                peer.receive(signal)
            } catch (cause: Exception) {
                // A rejected candidate is logged with its kind, mid, line index and error class
                // and code, then rethrown to signaling.
                if (cause !is CancellationException) {
                    val kind = RemoteIceCandidateKind.of(signal.candidate)
                    val mid = signal.sdpMid
                    val index = signal.sdpMLineIndex
                    val exception = cause::class.java.simpleName
                    val code = (cause as? RemoteWireException)?.code ?: "-"
                    DebugLogger.log("W", "RemoteRecovery", "candidateRejected $kind mid=$mid line=$index error=$exception:$code")
                }
                throw cause
            }
            is RemoteSignal.IceServers -> peer.updateNetwork(signal.servers, cellular)
            is RemoteSignal.ControlReady -> controlReady(signal.inputEpoch)
            is RemoteSignal.Path -> path = signal.path
            else -> Unit
        }
        if (current()) publish()
    }
    // Marks the transport usable, clears the silent-outage recovery state and the rejoin grace,
    // and arms the readiness wait. The milestone is logged only on the change from unavailable.
    private fun transportReady() {
        if (!transportAvailable) milestone("transportReady")
        transportAvailable = true
        silentPathRecovering = false
        silentResumeSamples = 0
        inboundSilence.reset()
        signalRejoinGrace?.cancel()
        signalRejoinGrace = null
        presentation.transportReady()
        armReadinessWait()
    }
    // Needs both transport and signaling. When recovered readiness is required, the session fails
    // after readinessTimeoutMillis (5 s by default) unless readiness arrives. Separately, it asks
    // the host for control readiness after 1.5 s and again 3 s later, but only if the host
    // supports it and no input epoch has arrived.
    private fun armReadinessWait() {
        if (!transportAvailable || !signalingAvailable) return
        if (presentation.needsRecoveredControlReadiness) if (readinessDeadline?.isActive != true) {
            readinessDeadline = scope.launch {
                delay(readinessTimeoutMillis)
                if (current() && transportAvailable && presentation.needsRecoveredControlReadiness) {
                    fail("control_readiness_timeout")
                }
            }
        }
        // Once started, a pull job stays until transportLost or controlReady clears it, so arming
        // again does not restart its schedule.
        if (readyPull != null) return
        readyPull = scope.launch {
            for (delayMillis in listOf(1_500L, 3_000L)) {
                delay(delayMillis)
                if (!current() || presentation.inputEpoch != null || !controlChannelOpen || readyPulls >= 2) return@launch
                // hostSupports may suspend on a feature lookup, so the state is checked again
                // after it.
                if (!hostSupports("control.readyRequest.v1")) return@launch
                if (!current() || presentation.inputEpoch != null) return@launch
                readyPulls++
                milestone("readyPull:$readyPulls")
                signaling.enqueue(RemoteSignal.ControlReadyRequest)
            }
        }
    }

    // Handles loss of the data path. It drops the agent context, queued and in-flight input,
    // cursor echo and privacy and readiness timers. It arms a 60 s foreground deadline only if no
    // deadline is already running, then requests an ICE restart and nudges signaling. Only a loss
    // out of a non-reconnecting phase logs a milestone and requests a restart.
    private fun transportLost() {
        if (!current()) {
            return
        }
        // Read before presentation.transportLost() changes the phase.
        val wasConnected = presentation.phase != RemoteControllerPhase.Reconnecting
        if (wasConnected) {
            milestone("transportLost")
        }
        transportAvailable = false
        presentation.transportLost()
        agent.invalidate()
        scope.launch {
            agent.observe(false)
        }
        input.clear(true)
        flush?.cancel()
        flush = null
        cursorEcho.reset()
        privacy.transportLost()
        privacyFirstState?.cancel()
        privacyFirstState = null
        readyPull?.cancel()
        readyPull = null
        readinessDeadline?.cancel()
        readinessDeadline = null
        // Sixty seconds, in nanoseconds, for the transport to come back.
        armDeadline(60_000_000_000L)
        if (wasConnected) {
            // Repeated silence-triggered losses before control is ready again keep their restart
            // count, so they stay within the cap of three.
            if (!silentOutageUnsettled) {
                restartRequests = 0
            }
            requestRestart("ice_disconnected")
        }
        // With signaling down, reconnection is hurried; with it up, a probe checks it after a real
        // disconnect.
        if (!signalingAvailable) {
            signaling.expedite()
        } else if (wasConnected) {
            signaling.probe()
        }
        publish()
    }
    // Checks the bootstrap features first, then the cached claimed list, then a shared lookup.
    // Example: a feature missing from bootstrap but present in the looked-up list is cached and
    // returns true.
    private suspend fun hostSupports(feature: String): Boolean {
        if (bootstrap.session.hostFeatures?.contains(feature) == true) return true
        claimedFeatures?.let { return feature in it }
        val running = featureLookup?.takeIf { it.isActive } ?: scope.async {
            try {
                lookupHostFeatures()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                null
            }
        }.also { featureLookup = it }
        // A failed lookup yields null, which returns false and is not cached, so the next call
        // looks up again.
        val features = running.await() ?: return false
        claimedFeatures = features
        return feature in features
    }
    // Sends restart requests only while signaling is up, at most three between resets in
    // transportLost. With the feature in the bootstrap list it sends at once. Otherwise a single
    // lookup at a time decides, and the conditions are rechecked after it because the transport
    // may have returned meanwhile.
    private fun requestRestart(reason: String) {
        if (!signalingAvailable || restartRequests >= 3) {
            return
        }
        if (bootstrap.session.hostFeatures?.contains("ice.restartRequest.v1") == true) {
            restartRequests += 1
            signaling.enqueue(RemoteSignal.RestartRequest(reason))
            return
        }
        if (restartPending) {
            return
        }
        restartPending = true
        scope.launch {
            try {
                if (!hostSupports("ice.restartRequest.v1") || !current() || transportAvailable ||
                    !signalingAvailable || restartRequests >= 3
                ) {
                    return@launch
                }
                restartRequests += 1
                signaling.enqueue(RemoteSignal.RestartRequest(reason))
            } finally {
                restartPending = false
            }
        }
    }
    private suspend fun receiveHost(message: RemoteHostMessage) {
        when (message) {
            is RemoteHostMessage.ControlReady -> controlReady(message.inputEpoch)
            is RemoteHostMessage.ControlUnavailable -> {
                // Control is gone. The agent stops observing and held input is released before the
                // presentation records the unavailability, then the privacy first-state timer
                // restarts with the confirm timeout.
                agent.observe(false)
                releaseInput()
                presentation.controlUnavailable(message.inputEpoch, message.reason)
                privacy.controlUnavailable()
                armPrivacyFirstStateDeadline(controlSettled = true)
                input.clear(true)
            }
            is RemoteHostMessage.DisplayList -> {
                displays = message.displays
                val active = presentation.activeDisplayId
                // The current display is kept while the new list still contains it; otherwise the
                // host's active id is taken, with no frame marker.
                if (active == null || displays.none { it.id == active }) {
                    presentation.displayActive(message.activeId, null)
                }
            }
            is RemoteHostMessage.DisplayActive -> {
                presentation.displayActive(message.displayId, message.frameMarkerToken)
                cursorEcho.reset()
                cursor = cursors.activate(message.displayId)
                // A switch that needed a rebuild but now awaits no marker cannot complete, so the
                // session fails.
                if (presentation.displaySwitchNeedsRebuild && !presentation.needsMarker) {
                    fail("display_switch_timeout")
                }
            }
            is RemoteHostMessage.Cursor -> cursors.receive(
                cursor = message.cursor,
                activeDisplay = presentation.activeDisplayId,
                pendingDisplay = presentation.pendingDisplayId
            )?.let { value ->
                relativeInputPixels = RemotePixelSize(value.logicalWidth, value.logicalHeight)
                // The relative input size follows every cursor value the reconciler accepts, but
                // the shown cursor changes only when the echo gate passes the value through.
                cursorEcho.receive(value)?.let { cursor = it }
            }
            is RemoteHostMessage.AgentContext -> agent.receive(message.context)
            is RemoteHostMessage.PrivacyState -> privacy.receive(message.state)
        }
    }
    // Hands the epoch to presentation, which may keep a different one; the milestone shows whether
    // this epoch was taken. The rest runs whenever any epoch is held: silent-outage state clears,
    // the pull and readiness timers stop, a privacy support lookup starts if needed, and the
    // privacy timer restarts.
    private fun controlReady(epoch: Long) {
        presentation.controlReady(epoch)
        milestone(
            if (presentation.inputEpoch == epoch) {
                "controlReady:$epoch"
            } else {
                "controlReadyIgnored:$epoch"
            }
        )
        if (presentation.inputEpoch == null) {
            return
        }
        silentOutageUnsettled = false
        readyPull?.cancel()
        readyPull = null
        readinessDeadline?.cancel()
        readinessDeadline = null
        if (privacy.needsLookup) {
            lookupPrivacySupport()
        }
        armPrivacyFirstStateDeadline(controlSettled = true)
    }
    // Arms a timer for the host's first privacy state, only while one is awaited. Settled control
    // restarts it with privacyConfirmMillis (10 s by default). Otherwise a running timer is kept,
    // and a new one uses the 60 s fallback. On expiry the state is marked overdue, and the session
    // fails only if the transport is down.
    private fun armPrivacyFirstStateDeadline(controlSettled: Boolean) {
        if (!privacy.awaitingFirstState) {
            return
        }
        if (controlSettled) {
            privacyFirstState?.cancel()
            privacyFirstState = null
        }
        val running = privacyFirstState
        if (running == null || !running.isActive) {
            val timeoutMillis = if (controlSettled) {
                privacyConfirmMillis
            } else {
                privacyControlReadyFallbackMillis
            }
            privacyFirstState = scope.launch {
                delay(timeoutMillis)
                if (privacy.markStateOverdue() && !transportAvailable) {
                    fail("privacy_confirm_timeout")
                }
            }
        }
    }
    // Starts a privacy support lookup only when the tracker allows one, publishing the pending
    // state first. A lookup error is recorded as a null result.
    private fun lookupPrivacySupport() {
        if (!privacy.beginLookup()) {
            return
        }
        publish()
        scope.launch {
            val features = try {
                lookupHostFeatures()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                null
            }
            if (!current()) {
                return@launch
            }
            privacy.lookupFinished(features)
            publish()
        }
    }

    // Maps a tap to an action based on the current privacy UI state: send settings, show a notice,
    // or retry the support lookup.
    fun togglePrivacyScreen(): Job = scope.launch {
        if (!current()) return@launch
        when (val tap = RemotePrivacyPolicy.tap(privacy.ui())) {
            is RemotePrivacyAction.Send -> sendPrivacy(tap.settings)
            is RemotePrivacyAction.Notice -> {
                privacy.post(tap.kind)
                publish()
            }
            RemotePrivacyAction.RetryLookup -> {
                privacy.post(RemotePrivacyNoticeKind.SupportUnknown)
                privacy.resetLookup()
                lookupPrivacySupport()
                publish()
            }
            RemotePrivacyAction.None -> Unit
        }
    }
    fun setPrivacy(settings: RemotePrivacySettings): Job = scope.launch {
        if (current()) sendPrivacy(settings)
    }
    // Sends a privacy request only when the tracker allows it and input can be sent now; otherwise
    // it posts a notice giving the reason. A send that throws, is refused or takes over 1 s
    // abandons the request. An accepted request is abandoned with NoResponse if no confirmation
    // arrives within privacyConfirmMillis.
    private suspend fun sendPrivacy(settings: RemotePrivacySettings) {
        if (!privacy.canRequest) {
            privacy.post(
                when {
                    privacy.ui().supported == false -> RemotePrivacyNoticeKind.UpdateRequired
                    privacy.ui().lookupFailed -> RemotePrivacyNoticeKind.SupportUnknown
                    else -> RemotePrivacyNoticeKind.ControlNotReady
                },
            )
            publish()
            return
        }
        val inputEpoch = presentation.inputEpoch
        if (
            inputEpoch == null || !foreground || !transportAvailable || suspendingInput ||
            !presentation.availability.canAcceptSystemAction
        ) {
            privacy.post(RemotePrivacyNoticeKind.ControlNotReady)
            publish()
            return
        }
        // A null sequence from begin ends the call without a notice.
        val sequence = privacy.begin(settings) ?: return
        publish()
        val event = RemoteInputCodec.privacySet(sequence, bootstrap.session.id, inputEpoch, settings)
        val accepted = try {
            withTimeoutOrNull(1000L) {
                // Shares the sending mutex with release packets, so the two are never interleaved.
                sending.withLock {
                    peer.send(event)
                }
            } == true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
        if (!current()) return
        if (!accepted) {
            privacy.abandon(sequence, RemotePrivacyNoticeKind.ControlNotReady)
            publish()
            return
        }
        // Give up on the request if the peer never confirms the new privacy state.
        scope.launch {
            delay(privacyConfirmMillis)
            // abandon returns true only while that sequence is still pending, so a confirmed
            // request causes no extra publish.
            if (current() && privacy.abandon(sequence, RemotePrivacyNoticeKind.NoResponse)) publish()
        }
    }
    // Records a displayed frame. Sizes outside 1..16_384 are ignored, and presentation decides
    // whether the context and marker are accepted. On acceptance it may enqueue a
    // display-presented event, which skips the availability check.
    fun present(context: String, width: Int, height: Int, marker: Long?): Job {
        return scope.launch {
            if (!current() || !foreground || width !in 1..16_384 || height !in 1..16_384) return@launch
            if (!presentation.present(context, marker, { enqueue(gestures.displayPresented(it), true) })) return@launch
            // Wraps to 1, not 0, so the version never returns to its initial value.
            presentedFrameVersion = if (presentedFrameVersion == Long.MAX_VALUE) 1 else presentedFrameVersion + 1
            if (!firstFrameLogged) {
                firstFrameLogged = true
                milestone("firstFrame")
            }
            encodedPixels = RemotePixelSize(width.toDouble(), height.toDouble())
            // contentRect fits the active display's pixel size into the encoded frame size, and
            // receives null when no listed display matches.
            pixels = RemoteGeometry.contentRect(displays.firstOrNull { it.id == presentation.activeDisplayId }?.let { RemotePixelSize(it.pixelWidth.toDouble(), it.pixelHeight.toDouble()) }, RemotePixelSize(width.toDouble(), height.toDouble())).let { RemotePixelSize(it.width, it.height) }
            // A fresh frame ends video recovery and the connection deadline.
            videoRecoveryActive = false
            videoDeadline?.cancel()
            videoDeadline = null
            deadline?.cancel()
            deadline = null
            // The display-switch deadline stays while a marker is still awaited.
            if (!presentation.needsMarker) {
                displayDeadline?.cancel()
                displayDeadline = null
                displaySwitchDelayed = false
            }
            if (presentation.phase == RemoteControllerPhase.Viewing || presentation.phase == RemoteControllerPhase.Controlling) {
                if (privacy.needsLookup) lookupPrivacySupport()
                armPrivacyFirstStateDeadline(controlSettled = false)
            }
            publish()
        }
    }
    // Built from the last published state, so it reflects the most recent publish(). It is null
    // when the session is not current, cannot accept input or has no input epoch.
    val inputTarget: RemoteInputTarget?
        get() {
            val value = state.value
            return if (current() && value.canAcceptInput && value.inputEpoch != null)
                RemoteInputTarget(sessionId, value.presentationContext, value.inputEpoch)
            else null
        }

  // Runs on the scope's dispatcher but under the caller's job, so the caller's cancellation
  // applies. The text is sent only if the target still matches.
  suspend fun commitText(value: String, target: RemoteInputTarget): Boolean = withContext(scope.coroutineContext.minusKey(Job)) {
    inputTarget == target && enqueue(gestures.committedText(value))
  }
  suspend fun restoreDictation(deleteCount: Int, replacement: String, target: RemoteInputTarget): Boolean = withContext(scope.coroutineContext.minusKey(Job)) {
    if (inputTarget != target) return@withContext false
    // Erase the dictated characters, then type the replacement.
    val erase = (1..deleteCount).flatMap { gestures.key(51, 0, true) + gestures.key(51, 0, false) }
    // Example: a deleteCount of 3 gives six key events, a down and an up per character; 0 or a
    // negative count gives none.
    enqueue(erase + gestures.text(replacement))
  }
  fun voiceReturn(): Job = scope.launch {
    // inputTarget also checks current(), so this returns once the session has ended.
    if (inputTarget == null) return@launch
    enqueue(gestures.key(36, 0, true) + gestures.key(36, 0, false))
  }
  fun imeText(value: String): Job = scope.launch { if (current()) enqueue(gestures.imeText(value)) }
  fun text(value: String): Job = scope.launch { if (current()) enqueue(gestures.text(value)) }
  fun key(code: Int, modifiers: Int, down: Boolean): Job = scope.launch { if (current()) enqueue(gestures.key(code, modifiers, down)) }
  fun pressKey(code: Int, modifiers: Int): Job = scope.launch { if (current()) enqueue(gestures.key(code, modifiers, true) + gestures.key(code, modifiers, false)) }
  // Without an explicit point, the click goes to the cursor's target in the presented pixels, or
  // to no point when no frame has been shown.
  fun tap(secondary: Boolean = false, point: RemotePointerPoint? = null, clickCount: Int? = null): Job = scope.launch {
    if (!current()) return@launch
    val fallback = point ?: pixels?.let { RemoteGeometry.clickTarget(cursor, it) }
    enqueue(if (secondary) gestures.tapSecondary(fallback) else gestures.tapPrimary(fallback, clickCount))
  }
  fun move(dx: Double, dy: Double): Job = scope.launch { if (current()) enqueue(gestures.move(dx, dy)) }
  fun scroll(dx: Double, dy: Double): Job = scope.launch { if (current()) enqueue(gestures.scroll(dx, dy)) }
  // Starts a motion: resets smoothing, records the start time, opens the cursor echo window and
  // predicts a takeover cursor so the local cursor moves at once.
  fun beginMotion(atMillis: Long): Job = scope.launch {
    if (!current() || !presentation.availability.canAccept) return@launch
    pointerMotion.reset()
    motionTimestamp = atMillis
    cursorEcho.begin()
    pixels?.let { size -> RemoteCursorPrediction.takeover(cursor, presentation.activeDisplayId.orEmpty(), size.width, size.height)?.let { cursor = it } }
    publish()
  }
  fun trackpadMotion(dx: Double, dy: Double, atMillis: Long): Job = scope.launch {
    if (!current()) return@launch
    // Seconds since the previous motion sample: 1016 ms after 1000 gives 0.016. The first sample
    // assumes one 60 Hz frame.
    val elapsed = motionTimestamp?.let { (atMillis - it).toDouble() / 1_000.0 } ?: (1.0 / 60.0)
    motionTimestamp = atMillis
    val velocity = pointerMotion.apply(dx, dy, elapsed)
    // A motion the filter reduces to zero sends nothing.
    if (velocity == 0.0 to 0.0) return@launch
    val size = pixels ?: return@launch
    // Deltas are scaled to the host cursor's logical size when known, else to the encoded frame
    // size, else to the presented size.
    val target = relativeInputPixels ?: encodedPixels ?: size
    val encoded = RemoteGeometry.encodedDelta(velocity.first, velocity.second, size, target)
    if (!enqueue(gestures.move(encoded.first, encoded.second))) return@launch
    // The predicted cursor moves only when the event was queued.
    cursor = RemoteCursorPrediction.relative(cursor, velocity.first, velocity.second, presentation.activeDisplayId.orEmpty(), size.width, size.height)
    publish()
  }

    /**
     * A remote pointer move ended: clears the motion timestamp and closes
     * the cursor echo window with the current cursor.
     */
    fun endMotion() = scope.launch {
        motionTimestamp = null
        cursorEcho.end(cursor)
    }
    // A drag starts at the cursor's click target, or with no point when no frame has been shown.
    fun drag(down: Boolean) = scope.launch {
        if (!current()) return@launch
        val events = if (down) {
            gestures.beginDrag(
                pixels?.let { RemoteGeometry.clickTarget(cursor, it) },
            )
        } else gestures.endDrag()
        enqueue(events)
    }
    fun cancelGestures() = scope.launch {
        if (current()) releaseInput()
    }
    // Touches need a presented frame. A queued touch moves the cursor to its point; for example, x
    // 960 in a frame 1920 wide gives normalizedX 0.5. Ending or cancelling closes the echo window
    // even if nothing was queued.
    fun directTouch(point: RemotePointerPoint, phase: RemoteTouchPhase) = scope.launch {
        if (!current()) return@launch
        val pixels = pixels ?: return@launch
        if (phase == RemoteTouchPhase.Began) cursorEcho.begin()
        val events = gestures.directTouch(point, phase)
        if (enqueue(events)) {
            cursor = (cursor ?: RemoteCursorPrediction.takeover(
                null, presentation.activeDisplayId.orEmpty(), pixels.width, pixels.height,
            ))?.copy(
                normalizedX = point.normalizedX ?: (point.x / pixels.width).coerceIn(0.0, 1.0),
                normalizedY = point.normalizedY ?: (point.y / pixels.height).coerceIn(0.0, 1.0),
            )
            publish()
        }
        if (phase == RemoteTouchPhase.Ended || phase == RemoteTouchPhase.Cancelled) {
            cursorEcho.end(cursor)
        }
    }
    // Switches to a listed display. It stops the agent and releases held input, then continues
    // only if presentation accepts the switch for the first event's sequence. The cursor state,
    // echo and relative size are reset, and awaitDisplaySwitch then waits for confirmation.
    fun selectDisplay(id: String) = scope.launch {
        if (!current() || displays.none { display -> display.id == id }) return@launch
        if (!presentation.availability.canAccept) return@launch
        agent.observe(false)
        releaseInput()
        if (!current() || !foreground) return@launch
        val events = gestures.selectDisplay(id)
        if (events.isEmpty()) return@launch
        if (!presentation.beginDisplaySwitch(id, events.first().sequence)) return@launch
        displaySwitchDelayed = false
        displaySwitchUnconfirmed = false
        displayNotice?.cancel()
        displayNotice = null
        cursors.beginDisplaySwitch()
        cursorEcho.reset()
        relativeInputPixels = null
        enqueue(events)
        publish()
        displayDeadline?.cancel()
        val context = presentation.presentationContext
        // The deadline runs as a child of this selection coroutine.
        displayDeadline = launch { awaitDisplaySwitch(context) }
    }
    // Stamps each event with the current input epoch before buffering; when the flag is set the
    // per-event availability check is skipped.
    internal fun enqueue(events: List<RemoteInputEvent>, resending: Boolean = false): Boolean {
        // Refuses input when the session is closed, backgrounded, releasing input or without an
        // epoch. The whole list is rejected if any event cannot be sent, so part of a gesture is
        // never queued alone.
        if (!current() || !foreground || suspendingInput) return false
        val epoch = presentation.inputEpoch ?: return false
        if (events.isEmpty()) return false
        if (!resending && events.any { event -> !presentation.availability.canSend(event) }) return false
        events.forEach { event -> input.append(event.copy(inputEpoch = epoch)) }
        // Overflow is fatal: the session fails with input_queue_overflow.
        if (input.isOverReliableCapacity) {
            fail("input_queue_overflow")
            return false
        }
        flushInput()
        return true
    }

    // Starts one sender loop if none is running. It drains batches in order and sends each event
    // with a 1 s timeout.
    private fun flushInput() {
        if (flush?.isActive == true) return
        flush = scope.launch {
            var backpressureStartedNs: Long? = null
            try {
                while (current() && !input.isEmpty) {
                    val batch = input.drain()
                    var index = 0
                    while (index < batch.size) {
                        val event = batch[index]
                        // An epoch change or backgrounding ends the loop, and the rest of the
                        // drained batch is discarded.
                        if (!current() || !foreground || event.inputEpoch != presentation.inputEpoch) {
                            return@launch
                        }
                        // Events that can no longer be sent are skipped, except the
                        // display-presented notice.
                        if (event.kind != "display.presented" && !presentation.availability.canSend(event)) {
                            index++
                            continue
                        }
                        try {
                            val accepted = withTimeout(1_000L) { peer.send(event) }
                            // A refused unreliable event is dropped; a refused reliable one
                            // becomes backpressure.
                            if (!accepted && event.isReliable()) {
                                throw RemoteWireException("webrtc_control_backpressure")
                            }
                            backpressureStartedNs = null
                            index++
                        } catch (error: RemoteWireException) {
                            if (error.code != "webrtc_control_backpressure") throw error
                            val now = System.nanoTime()
                            val started = backpressureStartedNs ?: now.also {
                                backpressureStartedNs = it
                            }
                            // Backpressure is retried every 50 ms and becomes a write timeout
                            // after a full second since the first refusal. Any successful send
                            // resets that clock.
                            if (now - started >= 1_000_000_000L) {
                                throw RemoteWireException("webrtc_control_write_timeout")
                            }
                            // Requeue the unsent remainder and retry the batch after a short pause.
                            input.prepend(batch.drop(index))
                            delay(50)
                            break
                        }
                    }
                }
            } catch (error: CancellationException) {
                // ensureActive rethrows when this loop itself was cancelled. A send timeout from
                // withTimeout is also a CancellationException but leaves the loop active, so it is
                // handled as a transport loss.
                currentCoroutineContext().ensureActive()
                transportLost()
            } catch (_: Exception) {
                transportLost()
            }
        }
    }
    // Releases everything held on the host. It blocks new input and publishes, waits for the
    // sender loop to stop, clears buffers and motion state, then sends release events for the
    // current epoch. The flag is cleared and published again even when there is no epoch or
    // sending fails.
    private suspend fun releaseInput() {
        suspendingInput = true
        publish()
        try {
            flush?.cancelAndJoin()
            flush = null
            input.clear(true)
            motionTimestamp = null
            pointerMotion.reset()
            cursorEcho.end(cursor)
            val cancelEpoch = presentation.inputEpoch ?: return
            val releasePackets = gestures.cancel(bootstrap.session.id)
                .map { release -> release.copy(inputEpoch = cancelEpoch) }
            sendReleases(releasePackets)
        } finally {
            suspendingInput = false
            publish()
        }
    }
    // Sends releases in order under the sending mutex. It gives up on the batch after 1 s in total
    // and stops at the first packet that fails.
    private suspend fun sendReleases(releases: List<RemoteInputEvent>) {
        withTimeoutOrNull(1_000L) {
            sending.withLock {
                for (packet in releases) {
                    try {
                        peer.send(packet)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        break
                    }
                }
            }
        }
    }
    // Moving to the background requires a fresh presentation and releases held input; returning to
    // the foreground resumes audio. The publish comes first, so the input flags change at once.
    fun foreground(active: Boolean): Job = scope.launch {
        if (!current()) return@launch
        if (!active && foreground) presentation.requireFreshPresentation()
        foreground = active
        publish()
        if (active) peer.resumeAudio()
        if (!active) {
            agent.observe(false)
            releaseInput()
        }
    }

    // Reacts only to a change of network type. It reconfigures the peer and fails the session if
    // that throws. It then nudges signaling and, while reconnecting without transport, requests a
    // restart.
    fun network(usesCellular: Boolean) = scope.launch {
            if (!current() || cellular == usesCellular) return@launch
            cellular = usesCellular
            try {
                peer.updateNetwork(cellular = cellular)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                fail("webrtc_configuration_failed")
                return@launch
            }
            if (current()) {
                if (!signalingAvailable) signaling.expedite() else signaling.probe()
            }
            if (current() && !transportAvailable && presentation.phase == RemoteControllerPhase.Reconnecting)
                requestRestart("network_changed")
        }
    // Read by the next receiver sample.
    fun thermal(limited: Boolean) {
        thermalLimited = limited
    }
    // Samples receiver statistics once a second while the session is current. Backgrounded or
    // empty samples reset stall tracking. Each sample drives silence detection, silent-path
    // recovery, logging, forced recovery and video stall detection, then a publish.
    internal suspend fun sampleReceiver() {
        while (true) {
            if (!current()) return
            delay(1_000)
            if (!foreground) {
                presentationProgress.reset()
                continue
            }
            try {
                val nowMilliseconds = System.nanoTime() / 1_000_000
                val update = peer.sampleReceiver(
                    thermalLimited = thermalLimited,
                    nowMillis = nowMilliseconds,
                )
                if (update == null) {
                    presentationProgress.reset()
                    continue
                }
                if (!current()) return
                statistics = update.sample
                DebugLogger.log(
                    "I",
                    "RemoteMedia",
                    update.sample.record().entries.joinToString(" ") { (key, value) -> "$key=$value" },
                )
                // Inbound silence with a usable transport is treated as a loss.
                // silentOutageUnsettled is set only afterwards, so transportLost still zeroes the
                // restart count for the first such loss.
                if (inboundSilence.consume(update.sample.transportBytesReceived, update.sample.intervalSeconds) && transportAvailable) {
                    DebugLogger.log("I", "RemoteRecovery", "inboundSilenceRecovery=1")
                    silentPathRecovering = true
                    silentResumeSamples = 0
                    transportLost()
                    silentOutageUnsettled = true
                } else if (silentPathRecovering && !transportAvailable && iceConnected && controlChannelOpen && motionChannelOpen) {
                    // Example: samples receiving 500, 0, 300 and 200 bytes give counts 1, 0, 1 and
                    // 2, and the fourth sample restores the transport.
                    silentResumeSamples = if ((update.sample.transportBytesReceived ?: 0L) > 0L) silentResumeSamples + 1 else 0
                    if (silentResumeSamples >= 2) transportReady()
                }
                if (++audioTicks % 5 == 0)
                    DebugLogger.log(
                        "I",
                        "RemoteAudio",
                        update.sample.audio.record().entries.joinToString(" ") { (key, value) -> "$key=$value" },
                    )
                recordVideoCodec(update)
                // A required restart from the receiver ends both sampling and the session.
                if (update.restartRequired) {
                    fail("video_recovery_required")
                    return
                }
                // Stall tracking runs only while viewing or controlling with no display switch or
                // marker pending; otherwise its history is reset.
                val stalled =
                    if (presentation.phase in setOf(RemoteControllerPhase.Viewing, RemoteControllerPhase.Controlling) &&
                        !presentation.displaySwitchPending &&
                        !presentation.needsMarker
                    ) {
                        presentationProgress.sample(
                            context = presentation.presentationContext,
                            presented = presentedFrameVersion,
                            decodedFrames = update.sample.decodedFrames,
                            intervalSeconds = update.sample.intervalSeconds,
                            nowMillis = nowMilliseconds,
                        )
                    } else {
                        presentationProgress.reset()
                        false
                    }
                // Starts video recovery once. It drops queued input and the agent and requires a
                // fresh frame. It fails with video_recovery_required after 10 s of foreground time
                // without one; present() cancels it.
                if ((update.videoStalled || stalled) && !videoRecoveryActive &&
                    presentation.phase in setOf(RemoteControllerPhase.Viewing, RemoteControllerPhase.Controlling)
                ) {
                    videoRecoveryActive = true
                    presentation.requireFreshPresentation()
                    agent.invalidate()
                    scope.launch { agent.observe(false) }
                    input.clear(true)
                    flush?.cancel()
                    flush = null
                    videoDeadline = scope.launch {
                        var remaining = 10_000_000_000L
                        var previous = System.nanoTime()
                        while (current() && videoRecoveryActive) {
                            delay(250)
                            val current = System.nanoTime()
                            if (foreground) remaining -= (current - previous).coerceAtLeast(0)
                            previous = current
                            if (remaining <= 0) {
                                fail("video_recovery_required")
                                return@launch
                            }
                        }
                    }
                }
                publish()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failed sample is skipped; the next tick samples again.
            }
        }
    }
    // Logs the codec only when it changes. A codec fallback is logged, with decoder input and
    // error counts, every time it is reported.
    private fun recordVideoCodec(update: RemoteReceiverUpdate) {
        update.sample.videoCodec?.let {
            if (it != loggedVideoCodec) {
                loggedVideoCodec = it
                DebugLogger.log("I", "RemoteVideo", "codec=$it")
            }
        }
        update.codecFallback?.let {
            val hevc = update.sample.hevcDecoder
            DebugLogger.log(
                "W",
                "RemoteVideo",
                "codecFallback=$it inputs=${hevc.inputs} errors=${hevc.errors}",
            )
        }
    }
    // Fails with remote_connection_timeout after the given foreground time, 45 s by default,
    // counted in 250 ms steps; background time is not counted. A running deadline is kept, not
    // replaced.
    private fun armDeadline(timeoutNanoseconds: Long = 45_000_000_000L) {
        if (deadline?.isActive == true) return
        deadline = scope.launch {
            try {
                var remaining = timeoutNanoseconds
                var previous = System.nanoTime()
                while (!closed.get()) {
                    delay(250)
                    val current = System.nanoTime()
                    if (foreground) remaining -= (current - previous).coerceAtLeast(0)
                    previous = current
                    if (remaining <= 0) break
                }
            } catch (error: CancellationException) {
                throw error
            }
            // A deadline ended by close returns quietly; only an expired budget fails.
            if (!closed.get()) fail("remote_connection_timeout")
        }
    }
    // Marks the session failed and shuts it down, once only. Codes must be 1 to 64 lowercase
    // letters or underscores. For example, webrtc_closed is kept, while a code with digits or
    // capitals is logged and shown as remote_connection_failed.
    internal fun fail(code: String) {
        if (closed.get()) return
        val reason = code.takeIf { it.matches(Regex("[a-z_]{1,64}")) }
        milestone("fail:${reason ?: "remote_connection_failed"}")
        presentation.fail(reason ?: "remote_connection_failed")
        publish()
        shutdown(false)
    }
    // Ends the session as a close, which also calls presentation.end().
    fun close(): Job = shutdown(true)

    // Runs once under lock; later calls return the same cleanup job. closed is set first so other
    // paths stop. The file, agent, clipboard and wallpaper routes then close, releases are built
    // while the epoch is still known, signaling and events stop, and lifetime is cancelled before
    // the final cleanup.
    private fun shutdown(end: Boolean): Job = synchronized(lock) {
        cleanup ?: let {
            closed.set(true)
            fileLink?.let { link -> files?.detach(link) }
            fileLink = null
            agent.close()
            val clipboard = clipboard
            clipboard?.close()
            clipboardInbox.cancel()
            wallpaperEvents.cancel()
            val epoch = presentation.inputEpoch
            // Release every input still held down, stamped with the current input epoch.
            val releases = epoch?.let { activeEpoch ->
                gestures.cancel(bootstrap.session.id).map { event -> event.copy(inputEpoch = activeEpoch) }
            }.orEmpty()
            // Cleared before publishing so the snapshot no longer accepts input.
            foreground = false
            // Only close() passes true, so after fail() the failed presentation state is left in
            // place.
            if (end) {
                presentation.end()
            }
            publish()
            signaling.close()
            events.cancel()
            // events is cancelled, so its byte count starts again at zero.
            queuedBytes = 0
            lifetime.cancel()
            // Runs outside the cancelled lifetime so the peer is always closed.
            scope.launch(NonCancellable) {
                try {
                    sendReleases(releases)
                } finally {
                    try {
                        peer.close()
                    } finally {
                        // Cleared after the peer closes, so the final published state shows no
                        // cursor, frame size or signaling.
                        controlChannelOpen = false
                        signalingAvailable = false
                        cursor = null
                        pixels = null
                        foreground = false
                        publish()
                    }
                }
            }.also { job ->
                cleanup = job
            }
        }
    }
}


private const val RESTART_FEATURE = "ice.restartRequest.v1"

private const val CONTROL_READY_FEATURE = "control.readyRequest.v1"

private const val PEER_FAILED = "webrtc_peer_failed"

private const val DELETE_KEY = 51
