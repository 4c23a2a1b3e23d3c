package com.belmevo.app.ui.remote

import com.belmevo.app.ui.remote.files.RemoteFileEndpoint
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

// Excerpt of RemoteMediaSession. This part holds the shutdown routine, which closes the
// session's resources, releases held input, and launches the asynchronous peer teardown.
// Members declared in other parts and used here:
//   fun publish()
//   private suspend fun sendReleases(releases: List<RemoteInputEvent>)
class RemoteMediaSession(
    private val bootstrap: RemoteSessionBootstrap,
    parent: Job,
    val files: RemoteFileEndpoint?,
    internal val peer: RemoteControllerPeer,
    private val signaling: RemoteSessionSignaling,
    internal val clipboard: RemoteClipboardSession?,
) {
    private var cleanup: Job? = null
    private var controlChannelOpen = false
    private var cursor: RemoteCursorState? = null
    private var fileLink: Long? = null
    private var pixels: RemotePixelSize? = null
    private var queuedBytes = 0
    private var signalingAvailable = false
    private val closed = AtomicBoolean(false)
    private val lock = Any()
    internal var foreground = false
    val presentation = RemotePresentationState()
    internal val gestures = RemoteGestureMapper()
    private val lifetime: CompletableJob = SupervisorJob(parent)
    internal val scope = CoroutineScope(lifetime + Dispatchers.Main.immediate)
    private val events = Channel<RemotePeerEvent>(Channel.UNLIMITED)
    private val clipboardInbox = Channel<ByteArray>(capacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val agent = RemoteAgentChannel(config = bootstrap.session.agent, parentJob = lifetime)
    private val wallpaperEvents = Channel<RemotePeerEvent>(capacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    private fun shutdown(end: Boolean): Job = synchronized(lock) {
        // Shutdown runs once: a later call, with either flag, gets back the first call's cleanup
        // job.
        cleanup ?: let {
            // Set first so other paths see the session as closed while the rest is torn down.
            closed.set(true)
            fileLink?.let { link -> files?.detach(link) }
            fileLink = null
            agent.close()
            val clipboard = clipboard
            clipboard?.close()
            clipboardInbox.cancel()
            wallpaperEvents.cancel()
            // The epoch is read before presentation.end(); when it is null, no releases are sent.
            val epoch = presentation.inputEpoch
            // Release every input still held down, stamped with the current input epoch.
            val releases = epoch?.let { activeEpoch ->
                gestures.cancel(bootstrap.session.id).map { event -> event.copy(epoch = activeEpoch) }
            }.orEmpty()
            foreground = false
            // Only the end flag decides whether the presentation itself is ended.
            if (end) {
                presentation.end()
            }
            // The first publish shows the closed state before the asynchronous peer teardown
            // finishes.
            publish()
            signaling.close()
            events.cancel()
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
                        // These resets run even if sending releases or peer.close() throws.
                        controlChannelOpen = false
                        signalingAvailable = false
                        cursor = null
                        pixels = null
                        foreground = false
                        // The second publish reports the state after the peer is closed.
                        publish()
                    }
                }
            }.also { job ->
                cleanup = job
            }
        }
    }
}
