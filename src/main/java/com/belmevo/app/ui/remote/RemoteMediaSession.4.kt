package com.belmevo.app.ui.remote

import com.belmevo.app.ui.remote.files.RemoteFileEndpoint
import com.belmevo.app.ui.remote.files.RemoteFileSender
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RemoteMediaSession internal constructor(
    internal val peer: RemoteControllerPeer,
    pumpDispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val clipboard: RemoteClipboardSession? = null,
    private val refreshHostFeatures: (suspend () -> List<String>)? = null,
    internal val files: RemoteFileEndpoint? = null,
    private val wallpaper: WallpaperCacheBinding? = null
) {
    /**
     * One-at-a-time dispatch keeps launched session work from running concurrently. SupervisorJob
     * keeps one failed child from cancelling the others.
     */
    internal val scope = CoroutineScope(pumpDispatcher.limitedParallelism(1) + SupervisorJob())
    private val closed = AtomicBoolean()
    private val lock = Any()

    private val events = Channel<RemotePeerEvent>(128)
    private val wallpaperEvents = Channel<RemotePeerEvent>(128)
    /**
     * Only the newest 8 clipboard payloads are kept. When full, the oldest is dropped instead of
     * failing the session.
     */
    private val clipboardInbox = Channel<ByteArray>(8, BufferOverflow.DROP_OLDEST)
    val state: StateFlow<RemoteMediaState> = MutableStateFlow(RemoteMediaState())
    private var queuedBytes = 0
    private var featureRefresh: Job? = null
    @Volatile
    internal var fileHostFeatures: List<String>? = null
    private var fileLink: Long? = null
    private var fileChannelLost = false
    private var iceConnected = false
    private var controlChannelOpen = false
    private var motionChannelOpen = false
    private var transportAvailable = false

    internal fun receiveNative(event: RemotePeerEvent) {
        // Wallpaper traffic goes to its own channel, so it is not counted against the byte budget
        // below.
        if ((event is RemotePeerEvent.Message && event.label == "wallpaper-v1") ||
            (event is RemotePeerEvent.Channel && event.label == "wallpaper-v1")
        ) {
            if (!closed.get() && wallpaper != null) {
                wallpaperEvents.trySend(event)
            }
            return
        }
        if (event is RemotePeerEvent.Message && event.label == "clipboard") {
            if (!closed.get() && clipboard != null) {
                clipboardInbox.trySend(event.bytes)
            }
            return
        }
        if (routeFile(event)) {
            return
        }
        // Non-message events count as zero bytes but still take a slot among the 128 queued
        // events.
        val bytes = (event as? RemotePeerEvent.Message)?.bytes?.size ?: 0
        // Caps a single message and the total bytes still waiting for readNative.
        val overflow = synchronized(lock) {
            if (closed.get()) return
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
            // Failing is launched on the scope so it runs outside the lock.
            scope.launch { fail("webrtc_event_overflow") }
        }
    }

    private fun routeFile(event: RemotePeerEvent): Boolean {
        val label = when (event) {
            is RemotePeerEvent.Channel -> event.label
            is RemotePeerEvent.Message -> event.label
            else -> return false
        }
        if (label != "file") return false
        // File events are consumed even without an endpoint, so they never reach the general
        // queue.
        val endpoint = files ?: return true
        var ready = false
        synchronized(lock) {
            if (closed.get()) return true
            when {
                event is RemotePeerEvent.Channel &&
                    event.open &&
                    fileLink == null -> {
                    // Features that are already known reach the endpoint before it is attached.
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
                        // Clearing the features makes the next attach fetch them again.
                        fileHostFeatures = null
                        ready = true
                    }
                }

                event is RemotePeerEvent.Message && fileLink != null -> {
                    endpoint.receive(event.bytes)
                }
            }
        }
        if (ready) {
            scope.launch {
                if (current()) {
                    publish()
                    // The fetch runs only if the link still exists when this coroutine runs.
                    if (fileLink != null) refreshHostFeatures()
                }
            }
        }
        return true
    }

    fun refreshHostFeatures() {
        val refresh = refreshHostFeatures ?: return
        scope.launch {
            // A fetch is skipped when features are already known or one is still running. The
            // check runs on the single-lane scope, so two fetches never overlap.
            if (!current() || fileHostFeatures != null) return@launch
            val active = featureRefresh
            if (active?.isActive == true) return@launch
            featureRefresh = launch {
                val features = refresh()
                // Results that arrive after the session has closed are dropped.
                if (current()) {
                    fileHostFeatures = features
                    files?.hostFeatures(features)
                }
            }
        }
    }

    private suspend fun sendFile(bytes: ByteArray): Boolean {
        // Throws rather than returning false once closed.
        if (closed.get()) throw RemoteWireException("webrtc_closed")
        return peer.sendFile(bytes)
    }

    internal suspend fun readNative() {
        try {
            for (event in events) {
                synchronized(lock) {
                    // This releases the bytes counted in receiveNative, freeing budget before the
                    // event is handled.
                    queuedBytes -= (event as? RemotePeerEvent.Message)?.bytes?.size ?: 0
                }
                if (!current()) return
                when (event) {
                    is RemotePeerEvent.Candidate -> peer.localCandidate(event.value)
                    is RemotePeerEvent.Ice -> when (event.state) {
                        "connected", "completed" -> {
                            iceConnected = true
                            // ICE alone is not enough. Both channels must also be open.
                            if (controlChannelOpen && motionChannelOpen) transportReady()
                        }

                        "disconnected", "failed" -> {
                            iceConnected = false
                            transportLost()
                        }

                        "closed" -> fail("webrtc_closed")
                    }

                    is RemotePeerEvent.Channel -> if (event.label == "clipboard") {
                        if (!event.open) clipboard?.channelClosed()
                    } else if (event.label == "control" || event.label == "motion") {
                        if (event.label == "control") {
                            controlChannelOpen = event.open
                        } else {
                            motionChannelOpen = event.open
                        }
                        if (controlChannelOpen && motionChannelOpen) transportReady()
                        else if (transportAvailable) transportLost()
                    }

                    is RemotePeerEvent.Message -> {
                        val message = peer.receiveData(event.label, event.bytes)
                        if (message != null && current()) receiveHost(message)
                    }

                    is RemotePeerEvent.Failure -> {
                        // A peer failure is treated as a recoverable transport loss. Any other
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
            // Cancellation is rethrown so it still stops the reader.
            throw error
        } catch (error: Exception) {
            // Any other error while handling an event ends the session.
            fail("webrtc_host_message_failed")
        }
    }

}
