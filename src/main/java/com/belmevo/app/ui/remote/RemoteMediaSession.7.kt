package com.belmevo.app.ui.remote

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class RemoteMediaSession(
    initialState: RemoteMediaState,
    private val bootstrap: RemoteSessionBootstrap,
    internal val scope: CoroutineScope,
    private val privacyConfirmMillis: Long,
) {
    private val _state = MutableStateFlow(initialState)
    private val lock = Any()
    internal val sending = Mutex()
    internal val privacy = RemotePrivacyTracker()
    private var deadline: Job? = null
    private var displayDeadline: Job? = null
    internal var displaySwitchDelayed = false
    private var videoDeadline: Job? = null
    internal var foreground = false
    private var encodedPixels: RemotePixelSize? = null
    private var pixels: RemotePixelSize? = null
    private var suspendingInput = false
    private var transportAvailable = false
    private var displays: List<RemoteDisplayInfo> = emptyList()
    internal val peer = RemoteControllerPeer()

    val state: StateFlow<RemoteMediaState> = _state.asStateFlow()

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

    internal val presentation = RemotePresentationState()
    internal val gestures = RemoteGestureMapper(clock = { System.nanoTime() })

    // ---- Private machinery ----

    private suspend fun sendPrivacy(settings: RemotePrivacySettings) {
        // Pick the notice by priority: known unsupported, then failed lookup, then control not
        // ready.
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
        // These checks come before begin, so no sequence is used when the event could not be sent.
        if (
            inputEpoch == null || !foreground || !transportAvailable || suspendingInput ||
            !presentation.availability.canAcceptSystemAction
        ) {
            privacy.post(RemotePrivacyNoticeKind.ControlNotReady)
            publish()
            return
        }
        // A null sequence ends the request without publishing anything.
        val sequence = privacy.begin(settings) ?: return
        publish()
        val event = RemoteInputCodec.privacySet(sequence, bootstrap.session.id, inputEpoch, settings)
        val accepted = try {
            // A timeout yields null, so `== true` treats it as a refusal; the 1000 ms also covers
            // the wait for the sending mutex.
            withTimeoutOrNull(1000L) {
                sending.withLock {
                    peer.send(event)
                }
            } == true
        } catch (error: CancellationException) {
            // Rethrow cancellation so the coroutine still stops; any other send failure counts as
            // not accepted.
            throw error
        } catch (_: Exception) {
            false
        }
        // The session may have stopped being current during the send, so leave its state
        // untouched.
        if (!current()) return
        if (!accepted) {
            privacy.abandon(sequence, RemotePrivacyNoticeKind.ControlNotReady)
            publish()
            return
        }
        // Give up on the request if the peer never confirms the new privacy state.
        scope.launch {
            delay(privacyConfirmMillis)
            // Publish only when abandon reports true for this sequence.
            if (current() && privacy.abandon(sequence, RemotePrivacyNoticeKind.NoResponse)) publish()
        }
    }

    fun present(context: String, width: Int, height: Int, marker: Long?): Job {
        return scope.launch {
            // Frames with a side outside 1..16384 (e.g. 0 or 20000) are dropped without a state
            // change.
            if (!current() || !foreground || width !in 1..16_384 || height !in 1..16_384) return@launch
            if (!presentation.present(context, marker, { enqueue(gestures.displayPresented(it), true) })) return@launch
            // Wrap to 1 instead of overflowing, so the version never goes negative or back to 0
            // once a frame is shown.
            presentedFrameVersion = if (presentedFrameVersion == Long.MAX_VALUE) 1 else presentedFrameVersion + 1
            if (!firstFrameLogged) {
                firstFrameLogged = true
                milestone("firstFrame")
            }
            encodedPixels = RemotePixelSize(width, height)
            // When the active display is not in displays, null is passed in place of its size.
            pixels = RemoteGeometry.contentRect(displays.firstOrNull { it.id == presentation.activeDisplayId }?.let { RemotePixelSize(it.pixelWidth, it.pixelHeight) }, RemotePixelSize(width, height)).let { RemotePixelSize(it.width, it.height) }
            videoRecoveryActive = false
            videoDeadline?.cancel()
            videoDeadline = null
            deadline?.cancel()
            deadline = null
            // The display deadline keeps running while a marker is still needed.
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

    val inputTarget: RemoteInputTarget?
        get() {
            val value = state.value
            // A target exists only for the current session with input allowed and a known epoch.
            return if (current() && value.canAcceptInput && value.inputEpoch != null)
                RemoteInputTarget(sessionId, value.presentationContext, value.inputEpoch)
            else null
        }

    private var videoRecoveryActive = false
    private var presentedFrameVersion = 0L
    private var firstFrameLogged = false
}
