package com.belmevo.app.ui.remote.files

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RemoteFileTaskEngine(
    private val downloads: RemoteFileDownloadTarget,
    private val legacy: RemoteFileTransferEngine,
    private val config: RemoteFileTaskEngineConfig = RemoteFileTaskEngineConfig(),
    private val blocking: CoroutineDispatcher = Dispatchers.IO
) : RemoteFileEndpoint {

    /** Serial dispatcher for the engine; all engine state is mutated on it. */
    private val serial = blocking.limitedParallelism(1)
    /**
     * With SupervisorJob, a failure in one child does not cancel the other drain loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + serial)

    /**
     * Both channels are unlimited, so trySend never fails on a full buffer; the only way a send is
     * refused is if the channel has been closed.
     */
    private val inbox = Channel<Inbound>(Channel.UNLIMITED)
    private val outbox = Channel<Pair<RemoteFileMessage, Long>>(Channel.UNLIMITED)
    private val tokens = AtomicLong(0)
    private var linkToken = 0L

    // === State (all mutated on serial) ===

    private var linkEpoch = 0L
    private var sender: RemoteFileSender? = null
    private var version: RemoteFileTransferProtocolVersion? = null
    private var versionSignal = CompletableDeferred<Unit>()
    private var legacyLink: Long? = null
    private var hostFeatures: List<String>? = null
    private var pendingFeatures: List<String>? = null
    private val framesAwaitingVersion = ArrayDeque<ByteArray>()
    private var closed = false
    private var ticker: Job? = null
    private var runCounter = 0L
    private var lastNotice = 0L
    private val order = mutableListOf<UUID>()
    private val taskTable = HashMap<UUID, RemoteFileTask>()
    private val runners = HashMap<UUID, Long>()
    private val meters = HashMap<UUID, RemoteFileSpeedMeter>()
    private val clockOrigin = System.nanoTime()
    internal var legacyRoots: Set<String> = emptySet()
    internal var rootTargets: Set<String> = emptySet()
    private val runs = HashMap<UUID, Long>()
    private val waiters = HashMap<UUID, Waiter>()
    private val earlyReplies = HashMap<UUID, Reply>()
    private val incoming = HashMap<UUID, Incoming>()
    private val opWaiters = HashMap<UUID, CompletableDeferred<OpReply>>()

    private val mutableTasks = MutableStateFlow<List<RemoteFileTask>>(emptyList())
    val tasks = mutableTasks.asStateFlow()

    private val mutableAttached = MutableStateFlow(false)
    val attached = mutableAttached.asStateFlow()

    /** Negotiated capabilities for the live link; null while detached. */
    private val mutableCapabilities = MutableStateFlow<RemoteFileTransferCapabilities?>(null)
    val capabilities = mutableCapabilities.asStateFlow()

    /** Last remote directory path. */
    @Volatile
    var lastRemotePath: String = ""

    init {
        // Drains inbound events in arrival order on the serial dispatcher.
        scope.launch { for (msg in inbox) handleInbound(msg) }
        // Single writer for outbound messages to the host.
        scope.launch {
            for ((message, epoch) in outbox) sendFileMessage(message, epoch)
        }
    }

    private class Waiter(
        val reply: CompletableDeferred<Reply>,
        val timeoutMillis: Long
    ) {
        /**
         * The deadline counts from construction and is mutable.
         */
        var deadline = nowMillis() + timeoutMillis
    }

    /**
     * The token comes from an atomic counter, so the caller has it before the attach is processed.
     * A later detach carrying an older token is then ignored.
     */
    override fun attach(sender: RemoteFileSender): Long =
        tokens.incrementAndGet().also { inbox.trySend(Inbound.Attach(sender, it)) }

    override fun detach(link: Long) {
        inbox.trySend(Inbound.Detach(link))
    }

    override fun receive(frame: ByteArray) {
        inbox.trySend(Inbound.Frame(frame))
    }

    override fun hostFeatures(features: List<String>) {
        inbox.trySend(Inbound.Features(features))
    }

    private suspend fun handleInbound(value: Inbound) {
        when (value) {
            is Inbound.Attach -> attachNow(value.sender, value.token)
            is Inbound.Detach ->
                // A detach for a stale link token is ignored.
                if (value.token == linkToken) detachNow()
            is Inbound.Features -> {
                // Once a version has been negotiated, features from the live link are not applied.
                // At detach they replace hostFeatures, or clear it to null if none were staged.
                if (sender != null && version != null) {
                    // A late declaration from the live link is staged and
                    // applied at the next detach.
                    pendingFeatures = value.features
                } else {
                    hostFeatures = value.features
                    // If the features arrive after attach, negotiation runs now instead of at
                    // attach.
                    if (sender != null) negotiate()
                }
            }
            Inbound.Suspend -> suspendNow()
            Inbound.Close -> closeNow()
            is Inbound.Frame -> {
                // Frames are dropped while closed or detached. Frames beyond
                // MAXIMUM_BUFFERED_FRAMES that arrive before negotiation are dropped too.
                if (closed || sender == null) return
                if (version != null) {
                    process(value.bytes)
                } else if (framesAwaitingVersion.size < MAXIMUM_BUFFERED_FRAMES) {
                    // Frames arriving before version negotiation are
                    // buffered, up to a limit.
                    framesAwaitingVersion.addLast(value.bytes)
                }
            }
        }
    }

    private suspend fun attachNow(newSender: RemoteFileSender, token: Long) {
        if (closed) return
        // Replacing a live sender runs a full detach first, so linkEpoch goes up twice and
        // in-flight work for the old link is interrupted.
        if (sender != null) detachNow()
        linkEpoch += 1
        linkToken = token
        sender = newSender
        mutableAttached.value = true
        // With no host features known yet, the link stays attached but unnegotiated until Features
        // arrive.
        if (hostFeatures != null) {
            negotiate()
        } else {
            notifyChange()
        }
    }

    /**
     * Negotiates the protocol version from the host features and publishes
     * the capabilities. Version1 attaches the legacy engine. Frames buffered
     * before negotiation replay in arrival order, inside this drain.
     */
    private suspend fun negotiate() {
        val active = sender ?: return
        val negotiated = RemoteFileTransferCapability.negotiatedVersion(hostFeatures)
        version = negotiated
        mutableCapabilities.value = RemoteFileTransferCapabilities.forVersion(negotiated)
        if (negotiated == RemoteFileTransferProtocolVersion.V1) {
            legacyLink = legacy.attach(active)
        }
        versionSignal.complete(Unit)
        // process may detach mid-replay, and detachNow clears the remaining buffered frames, so
        // the loop also checks sender.
        while (framesAwaitingVersion.isNotEmpty() && sender != null) {
            process(framesAwaitingVersion.removeFirst())
        }
        notifyChange()
        schedule()
    }

    private fun detachNow() {
        if (sender == null) return
        // This must be read before version is reset below.
        val wasLegacy = version == RemoteFileTransferProtocolVersion.V1
        linkEpoch += 1
        sender = null
        version = null
        hostFeatures = pendingFeatures
        pendingFeatures = null
        mutableCapabilities.value = null
        // The previous signal may already be complete, so the next link gets a fresh one.
        versionSignal = CompletableDeferred()
        framesAwaitingVersion.clear()
        legacyLink?.let(legacy::detach)
        legacyLink = null
        mutableAttached.value = false
        interruptLink(wasLegacy)
        notifyChange()
    }

    private fun interruptLink(wasLegacy: Boolean) {
        // Legacy tasks fail; active tasks on newer versions go back to waiting.
        runs.clear()
        resolveAllWaiters(Reply.LinkLost)
        // The waiters are snapshotted and the map cleared before any of them is failed.
        val parked = opWaiters.values.toList()
        opWaiters.clear()
        parked.forEach {
            it.completeExceptionally(
                RemoteFileTransferException(RemoteFileFailure.ConnectionLost)
            )
        }
        incoming.values.forEach { it.close() }
        incoming.clear()
        // On newer versions, only active tasks without a legacyTransferId go back to Waiting.
        // Their meters reset so speed is measured afresh.
        if (wasLegacy) failLegacyTasks() else order.forEach { id ->
            val current = taskTable[id]
            if (current != null && current.state.isActive &&
                current.legacyTransferId == null
            ) {
                taskTable[id] = current.copy(state = RemoteFileTaskState.Waiting)
                meters[id]?.reset()
            }
        }
    }
}
