package com.belmevo.app.ui.remote

import com.belmevo.app.ui.remote.files.RemoteFileTransferCapability
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class RemoteMediaSession(
    private val bootstrap: RemoteSessionBootstrap,
    private val openSignal: suspend () -> RemoteSignalConnection,
    private val accountCurrent: () -> Boolean
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val closed = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    private val lock = Any()
    private val presentation = RemotePresentationState()
    private val mutable = MutableStateFlow(RemoteMediaState())
    private var foreground = false
    private var cellular = false
    private var suspendingInput = false
    private var signalingAvailable = false
    private var pixels: RemotePixelSize? = null
    private var displays: List<RemoteDisplayInfo>? = null
    private var cursor: RemoteCursorState? = null
    private var statistics: RemoteStatisticsSample? = null
    private var path: String? = null
    private var videoRecoveryActive = false
    private val privacy = RemotePrivacyTracker { publish() }
    private var startedAtNanos = 0L
    private val cursorReducer = RemoteCursorReducer(scope)
    private val peer = RemoteControllerPeer(
        context = bootstrap.context,
        scope = scope,
        accountCurrent = ::current,
        onEvent = presentation::peer,
        onStateChanged = {
            presentation.connection(it)
            publish()
        },
        onPixelSize = {
            pixels = it
            publish()
        },
        onCursorMessage = cursorReducer::accept,
        onCursorReset = cursorReducer::clear,
        onCursorPresented = {
            if (cursor?.frame != it) {
                // The cursor is dropped only when a frame other than the stored cursor's is
                // presented.
                cursor = null
                publish()
            }
        },
        onStatistics = {
            statistics = it
            publish()
        },
        onPath = {
            path = it
            publish()
        },
        onError = { code, expired, _ ->
            fail(if (expired) "peer_join_expired" else code)
        },
        onTerminal = { code ->
            if (presentation.phase != RemoteControllerPhase.Closed && presentation.phase != RemoteControllerPhase.Failed) {
                // A terminal report after the session already closed or failed does not overwrite
                // that outcome.
                fail(code)
            }
        },
        onWebRtcStage = { presentation.runtime("webrtc_$it"); publish() },
        onCaptureStage = {
            presentation.runtime("capture_$it")
            when (it) {
                "first_keyframe" -> milestone("first_keyframe")
                "first_frame" -> milestone("first_frame")
            }
            publish()
        },
        onOpaque = {
            if (!closed.get() && foreground) presentation.opaqueFirstFrame(peer.frameBuffer())
            publish()
        },
        onDataChannelState = {
            if (!closed.get() && foreground && it == "open" && signalingAvailable) {
                // The controller is announced only while in the foreground, with the data channel
                // open and signaling available.
                signaling.controllerReady()
            }
            publish()
        }
    )
    private val signaling = RemoteSessionSignaling(scope, bootstrap.account, ::openConnection, ::current) { event, value -> presentation.signaling(event, value); publish() }
    private val agent = RemoteAgentChannel(scope, signaling, ::current, closed)
    private val engine = RemotePeerEngine(
        peer, scope, presentation, closed, ::current, ::milestone,
        ::publish, { cursorReducer.clear() }, ::armDeadline, ::wallpaperActive,
        { if (!closed.get() && foreground) privacy.observe(RemotePrivacySignal.RESYNC) }, { videoRecoveryActive = it; publish() }
    ) { fail(it) }
    internal var clipboard: RemoteClipboardSession? = null
        private set
    private var fileLink: Long? = null
    private var fileChannelLost = false
    @Volatile private var fileHostFeatures: List<String>? = null
    @Volatile private var fileFeaturesUnavailable = false
    private var displaySwitchDelayed = false
    private var displaySwitchUnconfirmed = false
    /**
     * Buffers up to 4096 peer events for the wallpaper reader.
     */
    private val wallpaperEvents = Channel<RemotePeerEvent>(4096)
    /**
     * When wallpaper is not negotiable this is null and no reader is launched.
     */
    private val wallpaper = if (wallpaperNegotiable(bootstrap.config, bootstrap.host, bootstrap.account)) {
        WallpaperCacheBinding(WallpaperCacheRepository.shared(bootstrap.context), bootstrap.host.id, bootstrap.account, ::wallpaperActive, peer::send, wallpaperEvents)
    } else null

    private suspend fun openConnection(): RemoteSignalConnection {
        val connection = openSignal()
        // If the attempt was replaced, or applying the ICE servers throws, the socket is closed
        // before rethrowing, so no unused connection stays open.
        try { if (!current()) throw CancellationException("remote_attempt_replaced"); connection.iceServers?.let { peer.updateNetwork(it, cellular) } } catch (error: Exception) { connection.socket.close(); throw error }
        // Checked again because updateNetwork may have run while the account changed; a stale
        // connection is closed rather than returned.
        try { if (!current()) throw CancellationException("remote_attempt_replaced"); return connection } catch (error: Exception) { connection.socket.close(); throw error }
    }

    /**
     * Has a side effect: once the account is no longer current, the whole session is closed, so
     * every later check returns false.
     */
    private fun current(): Boolean {
        if (closed.get()) return false
        if (accountCurrent()) return true
        close()
        return false
    }

    private fun publish() {
        // Both input flags require the session to be open, in the foreground and not suspending
        // input, on top of what the presentation allows.
        mutable.value = RemoteMediaState(presentation.phase, presentation.presentationContext, presentation.inputEpoch,
            !closed.get() && foreground && !suspendingInput && presentation.availability.canAccept,
            !closed.get() && foreground && !suspendingInput && presentation.availability.canAcceptSystemAction,
            presentation.needsMarker, signalingAvailable, pixels, displays,
            presentation.activeDisplayId, presentation.displaySwitchPending || presentation.needsMarker || presentation.displaySwitchNeedsRebuild,
            cursor, statistics, path, presentation.controlUnavailableReason, presentation.failureCode,
            videoRecoveryActive, if (foreground && presentation.availability.canAccept) agent.context.value else null,
            displaySwitchDelayed, displaySwitchUnconfirmed, presentation.pendingDisplayId,
            clipboardAvailable = !closed.get() && clipboard?.isAvailable == true, remoteSettings = privacy.ui(),
            fileSupported = fileHostFeatures?.let(RemoteFileTransferCapability::hostSupportsFileTransfer),
            fileRetrying = !closed.get() && synchronized(lock) { fileLink != null },
            fileTemporarilyUnavailable = !closed.get() && synchronized(lock) { fileChannelLost },
            fileCapabilityUnavailable = fileFeaturesUnavailable)
    }

    fun start() {
        // Only the first call proceeds, and a session closed before starting never launches.
        if (!started.compareAndSet(false, true) || closed.get()) return
        scope.launch {
            try {
                if (!current()) return@launch
                startedAtNanos = System.nanoTime(); milestone("start"); presentation.request(); presentation.connecting()
                publish()
                armDeadline()
                peer.connect(bootstrap.iceServers, cellular)
                // Rechecked after the suspending connect, since the account may have changed while
                // it ran.
                if (!current()) return@launch
                signaling.start()
                launch { handleSignaling() }
                wallpaper?.let { launch { readWallpaperEvents(it) } }
                launch { handleStateChanges() }
                if (clipboard != null) {
                    launch { clipboard?.handleOutbound() }
                    launch { clipboard?.handleResponsesAndInbound() }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope is not reported as a
                // configuration failure.
                throw error
            } catch (error: Exception) {
                // Any other error during setup maps to a single failure code.
                fail("webrtc_configuration_failed")
            }
        }
    }

    private suspend fun readWallpaperEvents(binding: WallpaperCacheBinding) {
        val receiver = WallpaperReceiver(); var known: Long? = null
        // The request is sent only for the first open channel event; once known is set, later open
        // events are ignored.
        for (event in wallpaperEvents) { if (!current()) return; if (event is RemotePeerEvent.Channel && event.open && known == null) {
            val request = binding.repository.request(binding.host, binding.account) ?: continue; if (!current()) return
            // Send failures are swallowed, and known stays set, so the request is not retried on
            // this channel.
            known = request.first; runCatching { engine.send("wallpaper-v1", JSONObject().put("known", request.second).toString().encodeToByteArray()) }
        }
            // Reading stops after the first complete wallpaper is stored; messages before the
            // request was sent are ignored.
            if (event is RemotePeerEvent.Message && known != null) receiver.receive(event.bytes)?.let { binding.repository.store(binding.host, binding.account, known, it.first, it.second, ::current); return }
        }
    }
}
