package com.belmevo.app.ui.remote

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class RemoteMediaSession(
    private val bootstrap: RemoteSessionBootstrap,
    private val lookupHostFeatures: suspend () -> List<String>,
    private val privacyConfirmMillis: Long,
    private val privacyControlReadyFallbackMillis: Long
) {
    internal lateinit var scope: CoroutineScope
    lateinit var state: StateFlow<RemoteMediaState>
        private set
    internal lateinit var presentation: RemotePresentationState
    private lateinit var signaling: RemoteSessionSignaling
    private lateinit var agent: RemoteAgentChannel
    internal lateinit var privacy: RemotePrivacyTracker
    internal lateinit var input: RemoteInputBuffer
    private lateinit var cursors: RemoteCursorReconciler
    internal lateinit var cursorEcho: RemoteCursorEchoGate
    private var claimedFeatures: List<String>? = null
    private var featureLookup: Deferred<List<String>?>? = null
    private var restartPending = false
    private var restartRequests = 0
    private var displays: List<RemoteDisplayInfo> = emptyList()
    private var cursor: RemoteCursorState? = null
    private var privacyFirstState: Job? = null
    private var readinessDeadline: Job? = null
    private var readyPull: Job? = null
    private var transportAvailable = false
    private var signalingAvailable = false
    private var silentOutageUnsettled = false
    private var relativeInputPixels: RemotePixelSize? = null

    internal var flush: Job? = null

    private fun transportLost() {
        if (!current()) {
            return
        }
        // Read before presentation.transportLost() changes the phase, so only the first loss of a
        // live connection logs and requests a restart.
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
        input.clear(notify = true)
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
            // While a silent outage is unsettled the count is kept, so repeated drops cannot go
            // past three restart requests before control is ready again.
            if (!silentOutageUnsettled) {
                restartRequests = 0
            }
            requestRestart("ice_disconnected")
        }
        if (!signalingAvailable) {
            signaling.expedite()
        } else if (wasConnected) {
            signaling.probe()
        }
        publish()
    }

    private suspend fun hostSupports(feature: String): Boolean {
        if (bootstrap.session.hostFeatures?.contains(feature) == true) return true
        claimedFeatures?.let { return feature in it }
        // Concurrent callers share one in-flight lookup rather than each starting their own.
        val running = featureLookup?.takeIf { it.isActive } ?: scope.async {
            try {
                lookupHostFeatures()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                null
            }
        }.also { featureLookup = it }
        // A failed lookup yields null and is not cached, so a later call tries again; only a
        // successful list is kept in claimedFeatures.
        val features = running.await() ?: return false
        claimedFeatures = features
        return feature in features
    }

    private fun requestRestart(reason: String) {
        if (!signalingAvailable || restartRequests >= 3) {
            return
        }
        if (bootstrap.session.hostFeatures?.contains("ice.restartRequest.v1") == true) {
            restartRequests += 1
            signaling.enqueue(RemoteSignal.RestartRequest(reason))
            return
        }
        // Only one background feature check runs at a time; later reasons are dropped until it
        // finishes.
        if (restartPending) {
            return
        }
        restartPending = true
        scope.launch {
            try {
                // The lookup suspends, so every gate is checked again afterwards: the session may
                // be stale, the transport may be back, or the cap of three may have been reached
                // meanwhile.
                if (!hostSupports("ice.restartRequest.v1") || !current() || transportAvailable ||
                    !signalingAvailable || restartRequests >= 3
                ) {
                    return@launch
                }
                restartRequests += 1
                signaling.enqueue(RemoteSignal.RestartRequest(reason))
            } finally {
                // Cleared even on cancellation, so a cancelled check does not block later
                // requests.
                restartPending = false
            }
        }
    }

    private suspend fun receiveHost(message: RemoteHostMessage) {
        when (message) {
            is RemoteHostMessage.ControlReady -> controlReady(message.inputEpoch)
            is RemoteHostMessage.ControlUnavailable -> {
                agent.observe(false)
                releaseInput()
                presentation.controlUnavailable(message.inputEpoch, message.reason)
                privacy.controlUnavailable()
                armPrivacyFirstStateDeadline(controlSettled = true)
                input.clear(notify = true)
            }
            is RemoteHostMessage.DisplayList -> {
                displays = message.displays
                val active = presentation.activeDisplayId
                // The host's active display is adopted only when none is shown yet or the shown
                // one has left the list.
                if (active == null || displays.none { it.id == active }) {
                    presentation.displayActive(message.activeId, null)
                }
            }
            is RemoteHostMessage.DisplayActive -> {
                presentation.displayActive(message.displayId, message.frameMarkerToken)
                cursorEcho.reset()
                cursor = cursors.activate(message.displayId)
                if (presentation.displaySwitchNeedsRebuild && !presentation.needsMarker) {
                    fail("display_switch_timeout")
                }
            }
            is RemoteHostMessage.Cursor -> cursors.receive(
                message = message.cursor,
                activeDisplayId = presentation.activeDisplayId,
                pendingDisplayId = presentation.pendingDisplayId
            )?.let { value ->
                relativeInputPixels = RemotePixelSize(value.logicalWidth, value.logicalHeight)
                cursorEcho.receive(value)?.let { cursor = it }
            }
            is RemoteHostMessage.AgentContext -> agent.receive(message.context)
            is RemoteHostMessage.PrivacyState -> privacy.receive(message.state)
        }
    }

    private fun controlReady(epoch: Long) {
        presentation.controlReady(epoch)
        // Compared after presentation.controlReady, so a stale epoch is logged as ignored.
        milestone(
            if (presentation.inputEpoch == epoch) {
                "controlReady:$epoch"
            } else {
                "controlReadyIgnored:$epoch"
            }
        )
        // A null epoch means control was not accepted, so the pending readiness timers stay armed.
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

    private fun armPrivacyFirstStateDeadline(controlSettled: Boolean) {
        if (!privacy.awaitingFirstState) {
            return
        }
        // A settled control state restarts the timer with the confirm timeout; otherwise an
        // already running fallback timer is left alone.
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
                // The session fails only if the first state expired while the transport is still
                // down.
                if (privacy.expireFirstState() && !transportAvailable) {
                    fail("privacy_confirm_timeout")
                }
            }
        }
    }

    private fun lookupPrivacySupport() {
        if (!privacy.beginLookup()) {
            return
        }
        // Published first so the lookup in progress becomes visible before the host answers.
        publish()
        scope.launch {
            val features = try {
                lookupHostFeatures()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                null
            }
            // The session may have been replaced while the lookup was suspended.
            if (!current()) {
                return@launch
            }
            privacy.lookupFinished(features)
            publish()
        }
    }
}
