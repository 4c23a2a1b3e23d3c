package com.belmevo.app.ui.remote

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RemoteMediaSession internal constructor(
    context: Context,
    private val bootstrap: RemoteSessionBootstrap,
    internal val peer: RemoteControllerPeer
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the session scope and its other jobs.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val lock = Object()
    internal val presentation = RemotePresentationState()
    internal val sending = Mutex()
    internal val input = RemoteInputBuffer()
    internal val gestures = RemoteGestureMapper()
    private var cursor = RemoteCursorState()
    private val pointerMotion = RemotePointerMotionFilter()
    internal val cursorEcho = RemoteCursorEchoGate()
    private val agent = RemoteAgentChannel(context)
    internal var foreground = false
    internal var flush: Job? = null
    private var suspendingInput = false
    private var motionTimestamp: Long? = null

    private fun flushInput() {
        // Only one flusher runs at a time, so events keep their queue order.
        if (flush?.isActive == true) return
        flush = scope.launch {
            var backpressureStartedNs: Long? = null
            try {
                while (current() && !input.isEmpty) {
                    val batch = input.drain()
                    var index = 0
                    while (index < batch.size) {
                        val event = batch[index]
                        // A stale epoch or a backgrounded session stops the flush, and the rest of
                        // the drained batch is dropped.
                        if (!current() || !foreground || event.inputEpoch != presentation.inputEpoch) {
                            return@launch
                        }
                        // Only "display.presented" bypasses the availability check; other events
                        // that cannot be sent are skipped, not requeued.
                        if (event.kind != "display.presented" && !presentation.availability.canSend(event)) {
                            index++
                            continue
                        }
                        try {
                            val accepted = withTimeout(1_000L) { peer.send(event) }
                            // A refused unreliable event is dropped, while a refused reliable
                            // event enters the backpressure retry path.
                            if (!accepted && event.isReliable) {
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
                            // Backpressure is allowed for 1 s in total (1_000_000_000 ns), counted
                            // from the first refusal since the last accepted send.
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
                // This rethrows only if the flusher itself was cancelled; a timeout from
                // withTimeout is handled as transport loss.
                currentCoroutineContext().ensureActive()
                transportLost()
            } catch (_: Exception) {
                transportLost()
            }
        }
    }

    private suspend fun releaseInput() {
        suspendingInput = true
        publish()
        try {
            // Join before clearing, so a running flusher cannot prepend events back after the
            // buffer is emptied.
            flush?.cancelAndJoin()
            flush = null
            input.clear(true)
            motionTimestamp = null
            pointerMotion.reset()
            cursorEcho.end(cursor)
            // With no input epoch, no release packets are sent, but the finally block still clears
            // suspendingInput.
            val cancelEpoch = presentation.inputEpoch ?: return
            val releasePackets = gestures.cancel(bootstrap.session.id)
                .map { release -> release.copy(inputEpoch = cancelEpoch) }
            sendReleases(releasePackets)
        } finally {
            suspendingInput = false
            publish()
        }
    }

    private suspend fun sendReleases(releases: List<RemoteInputEvent>) {
        // The 1 s bound covers the wait for the sending lock too; the first failed send skips the
        // remaining releases.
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

}
