package com.belmevo.app.ui.remote

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns media sampling and transport health for a remote session.
 */
internal class RemoteMediaSession(
    private val signaling: RemoteSessionSignaling,
    private val peer: RemoteControllerPeer,
    private val agent: RemoteAgentChannel,
    private val scope: CoroutineScope,
    private val presentation: RemotePresentationState,
    private val inboundSilence: RemoteInboundSilencePolicy,
    private val input: RemoteInputBuffer,
    private val presentationProgress: RemotePresentationProgress,
) {
    private val closed = AtomicBoolean(false)
    private var foreground = false
    private var cellular = false
    private var thermalLimited = false
    private var motionChannelOpen = false
    private var controlChannelOpen = false
    private var iceConnected = false
    private var signalingAvailable = false
    private var transportAvailable = false
    private var silentPathRecovering = false
    private var silentOutageUnsettled = false
    private var silentResumeSamples = 0
    private var videoRecoveryActive = false
    private var presentedFrameVersion = 0L
    private var loggedVideoCodec: String? = null
    private var audioTicks = 0
    private var statistics: RemoteStatisticsSample? = null

    private var deadline: Job? = null
    private var videoDeadline: Job? = null
    private var flush: Job? = null

    fun network(usesCellular: Boolean) = scope.launch {
            // Stale sessions and repeated reports of the same network type are ignored.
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
            // updateNetwork suspends, so the session is checked again before signaling is touched.
            if (current()) {
                if (!signalingAvailable) signaling.expedite() else signaling.probe()
            }
            // A restart is requested only while reconnecting with transport still down.
            if (current() && !transportAvailable && presentation.phase == RemoteControllerPhase.Reconnecting)
                requestRestart("network_changed")
        }

    fun thermal(limited: Boolean) {
        thermalLimited = limited
    }

    internal suspend fun sampleReceiver() {
        while (true) {
            if (!current()) return
            delay(1_000)
            // No sampling in the background. Progress is reset so background time is not read as a
            // stall.
            if (!foreground) {
                presentationProgress.reset()
                continue
            }
            try {
                // Milliseconds come from the monotonic clock, so wall-clock changes do not skew
                // intervals.
                val nowMilliseconds = System.nanoTime() / 1_000_000
                val update = peer.sampleReceiver(
                    thermalLimited = thermalLimited,
                    nowMilliseconds = nowMilliseconds,
                )
                if (update == null) {
                    presentationProgress.reset()
                    continue
                }
                // The session may have closed during sampling, so it is checked again before any
                // state changes.
                if (!current()) return
                statistics = update.sample
                Log.i(
                    "RemoteMedia",
                    update.sample.record().entries.joinToString(" ") { (key, value) -> "$key=$value" },
                )
                // Silence is only acted on while transport is available. A path already marked
                // lost is not torn down again.
                if (inboundSilence.consume(update.sample.transportBytesReceived, update.sample.intervalSeconds) && transportAvailable) {
                    Log.i("RemoteRecovery", "inboundSilenceRecovery=1")
                    silentPathRecovering = true
                    silentResumeSamples = 0
                    transportLost()
                    silentOutageUnsettled = true
                } else if (silentPathRecovering && !transportAvailable && iceConnected && controlChannelOpen && motionChannelOpen) {
                    // Resuming needs two samples in a row with bytes received. A null or zero byte
                    // count resets the run to 0.
                    silentResumeSamples = if ((update.sample.transportBytesReceived ?: 0L) > 0L) silentResumeSamples + 1 else 0
                    if (silentResumeSamples >= 2) transportReady()
                }
                // With the 1 s delay, audio stats are logged about every 5 s.
                if (++audioTicks % 5 == 0)
                    Log.i(
                        "RemoteAudio",
                        update.sample.audio.record().entries.joinToString(" ") { (key, value) -> "$key=$value" },
                    )
                recordVideoCodec(update)
                if (update.restartRequired) {
                    fail("video_recovery_required")
                    return
                }
                // Stalls are judged only while Viewing or Controlling with no display switch
                // pending and no marker needed. Otherwise progress is reset so stale samples don't
                // carry over.
                val stalled =
                    if (presentation.phase in setOf(RemoteControllerPhase.Viewing, RemoteControllerPhase.Controlling) &&
                        !presentation.displaySwitchPending &&
                        !presentation.needsMarker
                    ) {
                        presentationProgress.sample(
                            context = presentation.presentationContext,
                            renderedFrameVersion = presentedFrameVersion,
                            totalFrames = update.sample.decodedFrames,
                            intervalSeconds = update.sample.intervalSeconds,
                            nowMilliseconds = nowMilliseconds,
                        )
                    } else {
                        presentationProgress.reset()
                        false
                    }
                // videoRecoveryActive keeps a second stall from starting another recovery and
                // deadline while one is running.
                if ((update.videoStalled || stalled) && !videoRecoveryActive &&
                    presentation.phase in setOf(RemoteControllerPhase.Viewing, RemoteControllerPhase.Controlling)
                ) {
                    videoRecoveryActive = true
                    presentation.requireFreshPresentation()
                    agent.invalidate()
                    scope.launch { agent.observe(false) }
                    input.clear(release = true)
                    // A pending input flush is cancelled so no queued input is sent while video
                    // recovery is in progress.
                    flush?.cancel()
                    flush = null
                    videoDeadline = scope.launch {
                        // Ten seconds in nanoseconds, drawn down only while in the foreground. At
                        // a 250 ms tick that is about 40 foreground ticks before the session
                        // fails.
                        var remaining = 10_000_000_000L
                        var previous = System.nanoTime()
                        while (current() && videoRecoveryActive) {
                            delay(250)
                            val current = System.nanoTime()
                            // Background time does not count toward the deadline. A negative delta
                            // is clamped to 0, so the budget can only shrink.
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

    private fun recordVideoCodec(update: RemoteReceiverUpdate) {
        update.sample.videoCodec?.let {
            if (it != loggedVideoCodec) {
                loggedVideoCodec = it
                Log.i("RemoteVideo", "codec=$it")
            }
        }
        update.codecFallback?.let {
            val hevc = update.sample.hevcDecoder
            Log.w(
                "RemoteVideo",
                "codecFallback=$it inputs=${hevc.inputs} errors=${hevc.errors}",
            )
        }
    }

    private fun armDeadline(timeoutNanoseconds: Long = 45_000_000_000L) {
        // An active deadline is not re-armed, so calling this again never extends the 45 s
        // foreground budget.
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
            if (!closed.get()) fail("remote_connection_timeout")
        }
    }

    internal fun fail(code: String) {
        // Failing after close does nothing, so repeated failures publish and shut down only once.
        if (closed.get()) return
        // Only codes made of lowercase letters and underscores, 1 to 64 characters, are kept. Any
        // other code is reported as "remote_connection_failed".
        val reason = code.takeIf { it.matches(Regex("[a-z_]{1,64}")) }
        milestone("fail:${reason ?: "remote_connection_failed"}")
        presentation.fail(reason ?: "remote_connection_failed")
        publish()
        shutdown(false)
    }

    fun close(): Job = shutdown(true)

}
