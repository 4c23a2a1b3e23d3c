package com.belmevo.app.ui.remote.files

import com.google.gson.Gson
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Runs Remote Files transfers over an attached [RemoteFileSender].
 *
 * All mutable state is confined to [serial], a single-threaded view of [blocking]. Link
 * events and incoming frames are queued on [inbox] and handled in order by one coroutine;
 * outgoing messages are queued on [outbox] and sent in order by another.
 */
class RemoteFileTransferEngine(
    private val role: RemoteFileTransferRole,
    private val storage: RemoteFileTransferStorage,
    private val acceptTimeoutMillis: Long = 90_000,
    private val verifyTimeoutMillis: Long = 60_000,
    private val fetchTimeoutMillis: Long = 120_000,
    private val listTimeoutMillis: Long = 60_000,
    private val onDiagnostic: (RemoteFileTransferDiagnostic) -> Unit = { _ -> },
    private val blocking: CoroutineDispatcher = Dispatchers.IO,
) : RemoteFileEndpoint {
    private sealed interface Inbound {
        class Attach(val sender: RemoteFileSender, val token: Long) : Inbound
        class Detach(val token: Long) : Inbound
        class Frame(val bytes: ByteArray) : Inbound
    }

    // At most one coroutine runs on this view at a time, so the plain vars below are read and
    // written without locks.
    private val serial = blocking.limitedParallelism(1)
    private val scope = CoroutineScope(SupervisorJob() + serial)
    private val inbox = Channel<Inbound>(capacity = Channel.UNLIMITED)
    private val outbox = Channel<Pair<RemoteFileMessage, Long>>(capacity = Channel.UNLIMITED)

    private var sender: RemoteFileSender? = null
    private var linkToken = 0L
    private var linkEpoch = 0L
    private val tokens = AtomicLong(0)
    private var closed = false

    private val order = mutableListOf<UUID>()
    private val outgoing = HashMap<UUID, Outgoing>()
    private val incoming = HashMap<UUID, Incoming>()
    private val waiters = HashMap<UUID, CompletableDeferred<Reply>>()
    private val earlyReplies = HashMap<UUID, Reply>()
    private val listWaiters = HashMap<UUID, CompletableDeferred<RemoteFileListing>>()
    private val framesAwaitingAttach = ArrayDeque<ByteArray>()
    private var pumpJob: Job? = null
    private var lastProgressNotice = 0L
    private var runCounter = 0L

    private val mutableItems = MutableStateFlow<List<RemoteFileTransferItem>>(emptyList())
    val items: StateFlow<List<RemoteFileTransferItem>> = mutableItems.asStateFlow()

    private val mutableAttached = MutableStateFlow(false)

    /** Whether a sender is currently attached. */
    val attached: StateFlow<Boolean> = mutableAttached.asStateFlow()

    init {
        scope.launch { for (event in inbox) handleInbound(event) }
        scope.launch {
            for ((message, epoch) in outbox) {
                sendFileMessage(message, epoch)
            }
        }
    }

    override fun attach(sender: RemoteFileSender): Long {
        // Attach can be called from any thread, so tokens are counted atomically outside serial.
        // The token is returned before the attach is handled, and the caller passes it back to
        // detach.
        val token = tokens.incrementAndGet()
        // The inbox is unlimited, so trySend never suspends the caller.
        inbox.trySend(Inbound.Attach(sender, token))
        return token
    }

    override fun detach(link: Long) {
        inbox.trySend(Inbound.Detach(link))
    }

    override fun receive(frame: ByteArray) {
        inbox.trySend(Inbound.Frame(frame))
    }

    private suspend fun handleInbound(value: Inbound) {
        when (value) {
            is Inbound.Attach -> attachNow(value.sender, value.token)
            is Inbound.Detach -> {
                // Only the current link may detach; stale tokens are ignored.
                if (value.token == linkToken) detachNow()
                // Returning here skips the drain below; only an Attach reaches it.
                return
            }
            is Inbound.Frame -> {
                // Frames that arrive before a sender is attached are held until one is.
                if (sender == null && !closed) {
                    framesAwaitingAttach.addLast(value.bytes)
                    return
                }
                process(value.bytes)
                return
            }
        }
        // Frames held while unattached are replayed in arrival order once a sender is set. If the
        // attach was ignored because the engine is closed, sender stays null and they stay queued.
        while (sender != null && framesAwaitingAttach.isNotEmpty()) {
            process(framesAwaitingAttach.removeFirst())
        }
    }

    private fun attachNow(newSender: RemoteFileSender, token: Long) {
        if (closed) return
        // Replacing a live sender without a detach still pauses its transfers first.
        if (sender != null) pauseAll()
        // Each attach and detach gives a new epoch, so work started under one link can be told
        // apart from work under the next.
        linkEpoch += 1
        linkToken = token
        sender = newSender
        for (id in order) {
            val transfer = outgoing[id]
            if (transfer != null && transfer.item.state == RemoteFileTransferState.WaitingForConnection) {
                transfer.item = transfer.item.copy(state = RemoteFileTransferState.Queued)
            }
        }
        val epoch = linkEpoch
        // Resume fetches that were in progress and have no open output yet.
        for (id in order.toList()) {
            val transfer = incoming[id] ?: continue
            if (transfer.fetch == null || transfer.item.state.isTerminal || transfer.output != null) continue
            requestFetch(id, epoch)
        }
        mutableAttached.value = true
        notifyChange()
        schedulePump()
    }

    private fun detachNow() {
        // Detaching with no sender leaves the epoch and state unchanged.
        if (sender == null) return
        linkEpoch += 1
        sender = null
        mutableAttached.value = false
        pauseAll()
        notifyChange()
    }

    companion object {
        const val BACKPRESSURE_RETRY_MILLIS = 4L
        const val MAXIMUM_CONCURRENT_INCOMING = 4
        const val PROGRESS_INTERVAL_MILLIS = 120L
        private val gson = Gson()
    }
}
