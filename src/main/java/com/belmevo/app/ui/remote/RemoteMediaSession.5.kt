package com.belmevo.app.ui.remote

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RemoteMediaSession internal constructor(values: Map<String, String?>) {
    internal val device = values.requiredRemote(RemoteLaunchExtra.DEVICE)
    internal val stream = values.requiredRemote(RemoteLaunchExtra.STREAM)
    private val inputGate = RemoteInputGate(stream)
    internal val presentation = RemotePresentationState(inputGate, stream, ::publish)
    internal val clipboard: RemoteClipboardSession? = clipboardHost?.let { host ->
        RemoteClipboardSession(host, RemoteClipboardSealedChannel(stream), ::publish)
    }
    /**
     * Holds at most 8 sealed payloads; a ninth arrival drops the oldest, so a slow reader loses
     * early clipboard updates rather than blocking the sender.
     */
    private val clipboardInbox = Channel<ByteArray>(capacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)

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

    internal suspend fun followClipboardToggle(session: RemoteClipboardSession) {
        val enabled = clipboardHost?.enabled ?: return
        enabled.collect { value ->
            if (current()) session.setLocalEnabled(value)
        }
    }

    suspend fun sendClipboard(content: RemoteClipboardContent): Boolean {
        // Returns false when there is no clipboard host or the session is no longer current.
        val session = clipboard ?: return false
        if (!current()) return false
        session.sendExplicit(content)
        return true
    }

    internal suspend fun receiveSignal(signal: RemoteSignal) {
        if (!current()) return
        when (signal) {
            is RemoteSignal.Description -> {
                // A fresh description ends any pending rejoin grace before the peer sees it.
                signalRejoinGrace?.cancel()
                signalRejoinGrace = null
                peer.receive(signal)
            }
            is RemoteSignal.Candidate -> try {
                peer.receive(signal)
            } catch (cause: Exception) {
                if (cause !is CancellationException) {
                    val kind = RemoteIceCandidateKind.of(signal.candidate)
                    val mid = signal.sdpMid
                    val index = signal.sdpMLineIndex
                    val exception = cause::class.java.simpleName
                    val code = (cause as? RemoteWireException)?.code ?: "-"
                    Log.w("RemoteRecovery", "candidateRejected $kind mid=$mid line=$index error=$exception:$code")
                }
                // Rejection is logged (cancellation excluded) and then still propagates to the
                // caller.
                throw cause
            }
            is RemoteSignal.IceServers -> peer.updateNetwork(signal.servers, cellular)
            is RemoteSignal.ControlReady -> controlReady(signal.inputEpoch)
            is RemoteSignal.Path -> path = signal.path
            else -> Unit
        }
        // Handling may have ended this session, so state is published only if it is still current.
        if (current()) publish()
    }
    private fun transportReady() {
        // The milestone is recorded only on the first transition to available.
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
    private fun armReadinessWait() {
        // Requires both transport and signaling.
        if (!transportAvailable || !signalingAvailable) return
        // Only one deadline runs at a time; an active one is kept rather than restarted.
        if (presentation.needsRecoveredControlReadiness) if (readinessDeadline?.isActive != true) {
            readinessDeadline = scope.launch {
                delay(readinessTimeoutMillis)
                if (current() && transportAvailable && presentation.needsRecoveredControlReadiness) {
                    fail("control_readiness_timeout")
                }
            }
        }
        if (readyPull != null) return
        readyPull = scope.launch {
            // Two pulls at most: the first 1.5 s after launch, the second 3 s later (4.5 s total),
            // each sent only while no input epoch has arrived.
            for (delayMillis in listOf(1_500L, 3_000L)) {
                delay(delayMillis)
                if (!current() || presentation.inputEpoch != null || !controlChannelOpen || readyPulls >= 2) return@launch
                if (!hostSupports("control.readyRequest.v1")) return@launch
                // State is checked again after the capability lookup so a request is not sent once
                // the epoch has arrived or the session is stale.
                if (!current() || presentation.inputEpoch != null) return@launch
                readyPulls++
                milestone("readyPull:$readyPulls")
                signaling.enqueue(RemoteSignal.ControlReadyRequest)
            }
        }
    }

}
