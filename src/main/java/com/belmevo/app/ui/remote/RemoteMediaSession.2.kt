package com.belmevo.app.ui.remote

import android.util.Log
import com.belmevo.app.ui.remote.files.RemoteFileEndpoint
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class RemoteMediaSession(
  ownerScope: CoroutineScope,
  private val bootstrap: RemoteSessionBootstrap,
  makeEngine: (onEvent: (RemotePeerEvent) -> Unit) -> RemotePeerEngine,
  private val openSignal: suspend () -> RemoteSignalConnection,
  private val accountCurrent: () -> Boolean,
  private var cellular: Boolean = false,
  private val readinessTimeoutMillis: Long = 5_000,
  private val clipboardHost: RemoteClipboardHost? = null,
  private val lookupHostFeatures: suspend () -> List<String> = { emptyList() },
  private val privacyConfirmMillis: Long = 10_000,
  internal val files: RemoteFileEndpoint? = null,
  private val refreshHostFeatures: (suspend () -> List<String>)? = null,
  private val privacyControlReadyFallbackMillis: Long = 60_000,
  private val wallpaper: WallpaperCacheBinding? = null,
) {
  private var audioTicks = 0
  private var claimedFeatures: List<String>? = null
  private var cleanup: Job? = null
  private var controlChannelOpen = false
  private var cursor: RemoteCursorState? = null
  private var deadline: Job? = null
  private var displayDeadline: Job? = null
  internal var displayNotice: Job? = null
  internal var displaySwitchDelayed = false
  internal var displaySwitchUnconfirmed = false
  private var encodedPixels: RemotePixelSize? = null
  private var featureLookup: Deferred<List<String>>? = null
  private var featureRefresh: Job? = null
  private var fileChannelLost = false
  @Volatile internal var fileFeaturesUnavailable = false
  private var fileLink: Long? = null
  private var firstFrameLogged = false
  internal var flush: Job? = null
  private var iceConnected = false
  private var loggedVideoCodec: String? = null
  private var motionChannelOpen = false
  private var motionTimestamp: Long? = null
  private var path: String? = null
  private var pixels: RemotePixelSize? = null
  private var presentedFrameVersion = 0L
  private var privacyFirstState: Job? = null
  private var queuedBytes = 0
  private var readinessDeadline: Job? = null
  private var readyPull: Job? = null
  private var readyPulls = 0
  private var relativeInputPixels: RemotePixelSize? = null
  private var restartPending = false
  private var restartRequests = 0
  private var signalRejoinGrace: Job? = null
  private var signalingAvailable = false
  private var silentOutageUnsettled = false
  private var silentPathRecovering = false
  private var silentResumeSamples = 0
  private var startedAtNanos = 0L
  private var statistics: RemoteStatisticsSample? = null
  private var suspendingInput = false
  private var thermalLimited = false
  private var transportAvailable = false
  private var videoDeadline: Job? = null
  private var videoRecoveryActive = false

  // Child of the owner's job, so cancelling the owner cancels this session. Being a supervisor,
  // one failed child coroutine does not cancel its siblings.
  private val lifetime = SupervisorJob(ownerScope.coroutineContext[Job])
  // The lifetime job replaces the owner's job in this context, so every launch here ends when the
  // session's lifetime is cancelled.
  internal val scope = CoroutineScope(ownerScope.coroutineContext + lifetime)
  private val closed = AtomicBoolean(false)
  private val started = AtomicBoolean(false)
  private val lock = Any()
  private val events = Channel<RemotePeerEvent>(capacity = 256)
  internal val presentation = RemotePresentationState(UUID.randomUUID().toString())
  private val mutable =
    MutableStateFlow(
      RemoteMediaState(
        null, null, null, false, false, false, false, null,
        null, null, false, null, null, null, null, null, false, null, false, false, null, false, null, false, 0,
        false, null, null, false, false, false, null, -1, null,
      ),
    )
  val state: StateFlow<RemoteMediaState> = mutable.asStateFlow()
  internal var foreground = true
  private val inboundSilence = RemoteInboundSilencePolicy()
  internal val sending = Mutex()
  private val pointerMotion = RemotePointerMotionFilter()
  private var displays: List<RemoteDisplayInfo> = emptyList()
  private val cursors = RemoteCursorReconciler()
  internal val cursorEcho = RemoteCursorEchoGate()
  internal val gestures = RemoteGestureMapper()
  internal val input = RemoteInputBuffer(128)
  private val presentationProgress = RemotePresentationProgress()
  internal val privacy = RemotePrivacyTracker(bootstrap.session.hostFeatures)
  @Volatile internal var fileHostFeatures: List<String> = bootstrap.session.hostFeatures
  // The engine is built before signaling and peer because peer wraps it. Property initialisers run
  // in declaration order.
  private val engine = makeEngine(::onPeerEvent)
  // The last lambda is re-evaluated on each call, so it always sees the current control channel
  // and transport flags.
  private val signaling =
    RemoteSessionSignaling(
      scope,
      ::onSignal,
      ::onSignalSent,
      ::signalAvailability,
      { reason -> fail(reason) },
      { controlChannelOpen && transportAvailable },
    )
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
  private val clipboardInbox = Channel<ByteArray>(capacity = 320)
  internal val clipboard: RemoteClipboardSession? =
    clipboardHost?.let { host ->
      RemoteClipboardSession(
        host.enabled.value,
        scope,
        { bytes -> peer.sendClipboard(bytes) },
        host::receive,
        { event ->
          if (event is RemoteClipboardEvent.Availability && !closed.get()) publish()
          // Only availability events trigger a publish, and never after close. The host still
          // receives every event.
          host.event(event)
        },
      )
    }
  private val wallpaperEvents = Channel<RemotePeerEvent>(capacity = 8)

  val sessionId: String
    get() = bootstrap.session.id

  private fun milestone(event: String) {
    // Stays -1 until the start time is recorded. For example, 2_500_000_000 ns elapsed logs as
    // 2500.
    val elapsed = if (startedAtNanos == 0L) -1L else (System.nanoTime() - startedAtNanos) / 1_000_000
    val sessionId = bootstrap.session.id.take(8)
    // Falls back to the path in the last statistics sample, then to "-".
    Log.i("RemoteRecovery", "session=$sessionId event=$event elapsedMs=$elapsed path=${path ?: statistics?.path ?: "-"}")
  }

  internal fun signalAvailability(available: Boolean) {
    signalingAvailable = available
    // Any pending grace job is cancelled first, so repeated availability changes never leave two
    // rejoin timers running.
    signalRejoinGrace?.cancel()
    signalRejoinGrace = null
    // The readiness wait is armed only when signaling and transport are both up.
    if (available && transportAvailable) armReadinessWait()
    // Signaling came back while reconnecting: give the transport a grace period, then restart.
    if (available && presentation.phase == RemoteControllerPhase.Reconnecting && !transportAvailable) {
      signalRejoinGrace = scope.launch {
        // Three-second grace for the transport to recover on its own before forcing a restart.
        delay(3_000)
        // Conditions are checked again after the delay because the session, signaling or transport
        // may have changed meanwhile.
        if (current() && signalingAvailable && !transportAvailable) {
          requestRestart("signal_rejoin")
        }
      }
    }
    publish()
  }

  suspend fun observeAgent(enabled: Boolean): Boolean =
    current() && agent.observe(enabled).also { publish() }

  suspend fun resolveAgent(
    target: RemoteAgentContext,
    bindingSessionId: String? = null,
  ): RemoteAgentContext? = if (!current()) null else agent.resolve(target, bindingSessionId)

}
