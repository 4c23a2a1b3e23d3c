/*
 * Moves files in both directions across one attached link and keeps a timeline of transfer items,
 * published through the items flow. A sending side offers a file with its size and SHA-256. It
 * waits for an acceptance carrying the offset to resume from, streams 16 KiB chunks from there,
 * then waits for a verdict. A receiving side writes chunks into a partial file beside JSON
 * metadata, so a later offer with the same id, size and hash resumes instead of restarting, and
 * checks the hash before handing the file to storage. A controller can also request listings and
 * fetches, which a host serves through its browser. Every attach, detach and close bumps a link
 * epoch, and a per-run token lets cancel, retry and pause stop a running send at its next check.
 */
package com.belmevo.app.ui.remote.files

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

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

    // Events fed to the inbox loop by attach, detach and receive, which may be called from any
    // thread; the token ties a detach to the attach that returned it.
    private sealed interface Inbound {
        class Attach(val sender: RemoteFileSender, val token: Long) : Inbound
        class Detach(val token: Long) : Inbound
        class Frame(val bytes: ByteArray) : Inbound
    }
    // Single-threaded view of the blocking dispatcher: code dispatched here never runs in
    // parallel, so the plain maps and vars below need no locks. A coroutine that suspends, for
    // example to await a reply or to hop to blocking for disk work, lets the inbox loop run
    // meanwhile.
    private val serial = blocking.limitedParallelism(1)
    // SupervisorJob keeps one failed child coroutine from cancelling the inbox and outbox loops;
    // close cancels the whole scope as its last step.
    private val scope = CoroutineScope(SupervisorJob() + serial)
    // Unlimited capacity means trySend from any thread succeeds without suspending until the
    // channel is closed.
    private val inbox = Channel<Inbound>(capacity = Channel.UNLIMITED)
    // Each message carries the link epoch it was queued under, so sendFrame drops it if the link
    // has changed by the time its turn comes.
    private val outbox = Channel<Pair<RemoteFileMessage, Long>>(capacity = Channel.UNLIMITED)
    private var sender: RemoteFileSender? = null
    // Token of the attach that is current; only a detach carrying this value is honoured.
    private var linkToken = 0L
    // Incremented by every attach, detach and close. Code that suspends captures it first and
    // compares afterwards to notice that the link it started on is gone.
    private var linkEpoch = 0L
    // Atomic because attach hands out tokens on the caller's thread, before the event reaches
    // serial.
    private val tokens = AtomicLong(0)
    private var closed = false
    // Insertion order of every live id, shared by outgoing and incoming records; it sets both the
    // pump's queue order and the order of the published snapshot.
    private val order = mutableListOf<UUID>()
    private val outgoing = HashMap<UUID, Outgoing>()
    private val incoming = HashMap<UUID, Incoming>()
    // At most one pending reply per outgoing id, completed by resolveReply when an Accept, Reject,
    // Done, Failed or Cancel arrives.
    private val waiters = HashMap<UUID, CompletableDeferred<Reply>>()
    // Replies that arrived while no waiter was registered for a non-terminal outgoing id;
    // awaitReply and the streaming loop consume them.
    private val earlyReplies = HashMap<UUID, Reply>()
    // Callers of list waiting for a Listing or ListFailed that carries their request id.
    private val listWaiters = HashMap<UUID, CompletableDeferred<RemoteFileListing>>()
    // Raw frames received while no sender is attached, replayed in arrival order right after the
    // next attach.
    private val framesAwaitingAttach = ArrayDeque<ByteArray>()
    // Non-null while a pump coroutine runs; schedulePump checks it so only one pump exists at a
    // time.
    private var pumpJob: Job? = null
    // Time of the last full notifyChange on the now() clock, used to throttle progress-only
    // updates.
    private var lastProgressNotice = 0L
    // Source of run tokens; each runOutgoing call takes the next value.
    private var runCounter = 0L
    private val mutableItems = MutableStateFlow<List<RemoteFileTransferItem>>(emptyList())
    val items: StateFlow<List<RemoteFileTransferItem>> = mutableItems.asStateFlow()
    private val mutableAttached = MutableStateFlow(false)
    /** Whether a sender is currently attached. */
    val attached: StateFlow<Boolean> = mutableAttached.asStateFlow()
    // Two long-lived consumers: one handles inbound events strictly in order, the other sends
    // queued control messages strictly in order, so a message held up by backpressure delays every
    // later one. Both loops end when close closes the channels.
    init {
        scope.launch { for (event in inbox) handleInbound(event) }
        scope.launch {
            for ((message, epoch) in outbox) {
                sendFileMessage(message, epoch)
            }
        }
    }
    // The token is returned before the attach has been processed; the caller keeps it for detach,
    // and a detach carrying an older token is ignored.
    override fun attach(sender: RemoteFileSender): Long {
        val token = tokens.incrementAndGet()
        inbox.trySend(Inbound.Attach(sender, token))
        return token
    }
    override fun detach(link: Long) {
        inbox.trySend(Inbound.Detach(link))
    }
    override fun receive(frame: ByteArray) {
        inbox.trySend(Inbound.Frame(frame))
    }
    // Only an Attach falls through to the replay loop below, because Detach and Frame return
    // early. If attachNow declined because the engine is closed, sender is still null and nothing
    // is replayed.
    private suspend fun handleInbound(value: Inbound) {
        when (value) {
            is Inbound.Attach -> attachNow(value.sender, value.token)
            is Inbound.Detach -> {
                // Only the current link may detach; stale tokens are ignored.
                if (value.token == linkToken) detachNow()
                return
            }
            is Inbound.Frame -> {
                // Frames that arrive before a sender is attached are held until one is.
                if (sender == null && !closed) {
                    framesAwaitingAttach.addLast(value.bytes)
                    return
                }
                // Reached with a sender attached, or after close, where process drops the frame at
                // once.
                process(value.bytes)
                return
            }
        }
        // The sender check is repeated on each pass because processing a frame can suspend, and
        // the outbox loop may detach the link meanwhile; the remaining frames then stay held for
        // the next attach.
        while (sender != null && framesAwaitingAttach.isNotEmpty()) {
            process(framesAwaitingAttach.removeFirst())
        }
    }
    // A second attach first pauses everything on the old link, which completes all reply and list
    // waiters, before the epoch moves on.
    private fun attachNow(newSender: RemoteFileSender, token: Long) {
        if (closed) return
        if (sender != null) pauseAll()
        linkEpoch += 1
        linkToken = token
        sender = newSender
        // Sends parked while disconnected become Queued, so the pump started at the end picks them
        // up.
        for (id in order) {
            val transfer = outgoing[id]
            if (transfer != null && transfer.item.state == RemoteFileTransferState.WaitingForConnection) {
                transfer.item = transfer.item.copy(state = RemoteFileTransferState.Queued)
            }
        }
        // Fetches are re-requested under the new epoch, so their timeouts and messages belong to
        // this link.
        val epoch = linkEpoch
        // Resume fetches that were in progress and have no open output yet.
        for (id in order.toList()) {
            val transfer = incoming[id] ?: continue
            if (transfer.fetch == null || transfer.item.state.isTerminal || transfer.output != null) continue
            requestFetch(id, epoch)
        }
        mutableAttached.value = true
        notifyChange()
        // schedulePump does nothing without a sender, which is why it runs only after sender is
        // set.
        schedulePump()
    }
    // Does nothing when already detached, so a second detach, or a failing send after a detach,
    // cannot bump the epoch twice.
    private fun detachNow() {
        if (sender == null) return
        linkEpoch += 1
        sender = null
        mutableAttached.value = false
        // Every unfinished transfer goes to WaitingForConnection and all reply and list waiters
        // are completed, so suspended sends and listings wake up instead of waiting out their
        // timeouts.
        pauseAll()
        notifyChange()
    }
    companion object {
        /**
         * Matches the 4 ms that sendFrame waits between attempts while the sender reports it
         * cannot take a frame.
         */
        const val BACKPRESSURE_RETRY_MILLIS = 4L
        /**
         * Matches the limit of 4 unfinished incoming transfers that handleOffer counts against.
         */
        const val MAXIMUM_CONCURRENT_INCOMING = 4
        /**
         * Matches the 120 ms spacing that notifyProgress checks.
         */
        const val PROGRESS_INTERVAL_MILLIS = 120L
        private val gson = Gson()

        /**
         * Monotonic milliseconds from nanoTime. Only differences are meaningful, so it serves
         * durations and progress throttling rather than wall-clock times.
         */
        private fun now(): Long = System.nanoTime() / 1_000_000

        internal fun sha256Digest(): MessageDigest = MessageDigest.getInstance("SHA-256")

        /**
         * Lowercase, two digits per byte; masking with 0xff avoids sign extension, so the byte -1
         * renders as ff and a 32-byte SHA-256 digest becomes 64 characters.
         */
        internal fun hex(bytes: ByteArray): String =
            bytes.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }

        /**
         * Hashes a file in 1 MiB reads and returns the lowercase hex digest with the byte count.
         * Reading stops with TooLarge as soon as the running count passes 2 GiB, so an oversized
         * file is not read to its end.
         */
        internal fun digestOf(file: File): Pair<String, Long> {
            val digest = sha256Digest()
            var size = 0L
            file.inputStream().use { input ->
                val buffer = ByteArray(1024 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    size += read
                    if (size > 2_147_483_648L) {
                        throw RemoteFileTransferException(RemoteFileFailure.TooLarge)
                    }
                }
            }
            return hex(digest.digest()) to size
        }

        /**
         * Maps an exception to a failure reason, and the order of checks matters. A transfer
         * exception keeps its own reason. The message text is checked before the
         * FileNotFoundException type, so a FileNotFoundException whose message contains Permission
         * denied yields PermissionDenied rather than NotFound.
         */
        fun failure(error: Throwable): RemoteFileFailure = when {
            error is RemoteFileTransferException -> error.reason
            error is SecurityException -> RemoteFileFailure.PermissionDenied
            (error.message ?: "").let { it.contains("ENOSPC") || it.contains("No space left", true) } -> RemoteFileFailure.DiskFull
            (error.message ?: "").let { it.contains("EACCES") || it.contains("Permission denied", true) } -> RemoteFileFailure.PermissionDenied
            error is FileNotFoundException -> RemoteFileFailure.NotFound
            else -> RemoteFileFailure.IoError
        }

        /**
         * Only names ending in .part or .json are touched, and a directory that cannot be listed
         * is skipped without error. Example: with nowMillis at 100,000,000, a file modified at
         * 13,000,000 is 87,000,000 ms old and is deleted.
         */
        fun purgeExpiredPartials(directory: File, nowMillis: Long = System.currentTimeMillis()) {
            val entries = directory.listFiles() ?: return
            for (entry in entries) {
                if (!(entry.name.endsWith(".part") || entry.name.endsWith(".json"))) {
                    continue
                }
                // Partials and their metadata expire after one day.
                if (nowMillis - entry.lastModified() > 86_400_000L) {
                    entry.delete()
                }
            }
        }
    }

    // Opens the partial file for id, ready for appending, and returns the write offset with a
    // digest already fed the bytes kept from earlier attempts. Any failure, including a thrown
    // transfer exception, comes back as a failed Result for handleOffer to map.
    private fun preparePartial(id: UUID, size: Long, sha256: String): Result<Prepared> =
        runCatching {
            val directory = storage.partials
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw IOException("partials_unavailable")
            }
            val file = partialFile(id)
            val metadata = metaFile(id)
            // Missing or malformed metadata, and fields of the wrong type, simply count as absent,
            // so the partial is treated as fresh instead of failing the offer.
            var parsed: JsonObject? = null
            try {
                parsed = gson.fromJson(metadata.readText(), JsonObject::class.java)
            } catch (_: Throwable) {
                parsed = null
            }
            // -1 marks a missing partial file so that the range check below fails.
            var offset = if (file.isFile) file.length() else -1L
            var stored: Long? = null
            try {
                stored = parsed?.get("size")?.asLong
            } catch (_: Throwable) {
                stored = null
            }
            var digest: String? = null
            try {
                digest = parsed?.get("sha256")?.asString
            } catch (_: Throwable) {
                digest = null
            }
            // An existing partial is only resumed when its metadata matches the expected size and hash.
            val reusable = parsed != null && stored == size && digest == sha256 && offset in 0..size
            // A fresh start discards old bytes and rewrites the metadata before any data is
            // written, so a later resume is checked against this size and hash. Example: stored
            // size 1000 with an offered size of 2000 does not match, so the partial is deleted and
            // the offset becomes 0.
            if (!reusable) {
                file.delete()
                val descriptor = JsonObject().apply {
                    addProperty("createdMs", System.currentTimeMillis())
                    addProperty("sha256", sha256)
                    addProperty("size", size)
                }
                metadata.writeText(descriptor.toString())
                offset = 0
            }
            // A null free-space answer skips the check. Example: a 10 MiB file with 4 MiB already
            // kept needs at least 6 MiB plus 256 MiB free.
            val free = storage.availableBytes(directory)
            // Require 256 MiB of headroom beyond the bytes still to be written.
            if (free != null && free < size - offset + 268_435_456L) {
                throw RemoteFileTransferException(RemoteFileFailure.DiskFull)
            }
            if (!file.exists() && !file.createNewFile()) {
                throw RemoteFileTransferException(RemoteFileFailure.PermissionDenied)
            }
            // Re-reading the kept prefix makes the final digest cover the whole file, not only the
            // bytes received on this attempt; a short read means the file shrank, and it fails
            // with IoError.
            val running = sha256Digest()
            if (offset > 0) {
                file.inputStream().use { input ->
                    val buffer = ByteArray(1024 * 1024)
                    var remaining = offset
                    while (remaining > 0) {
                        val read = input.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
                        if (read <= 0) {
                            throw RemoteFileTransferException(RemoteFileFailure.IoError)
                        }
                        running.update(buffer, 0, read)
                        remaining -= read
                    }
                }
            }
            // setLength trims anything past offset (nothing when resuming, where offset equals the
            // file length) and seek places writes there. On failure the file is closed here,
            // because no caller holds it yet.
            val random = RandomAccessFile(file, "rw")
            try {
                random.setLength(offset)
                random.seek(offset)
            } catch (error: Exception) {
                random.close()
                throw error
            }
            Prepared(output = random, digest = running, offset = offset)
        }
    // Per-id receive state. fetch is set only on records that a controller creates in fetch, which
    // marks them as requests this side made.
    private class Incoming(
        var item: RemoteFileTransferItem,
        val fetch: Pair<RemoteFileRoot, List<String>>? = null,
    ) {
        /**
         * Hash announced in the offer, compared with digest in finalizeIncoming.
         */
        var sha256: String = ""
        /**
         * Byte offset the next chunk must start at, which equals the bytes written so far.
         */
        var expected: Long = 0
        /**
         * Open only while Transferring; receiveChunk drops chunks while it is null.
         */
        var output: RandomAccessFile? = null
        var digest: MessageDigest = sha256Digest()
        var startedAt: Long? = null
        var resumedFrom: Long = 0
        /**
         * Epoch of the latest Fetch sent, so an older timeout can tell it has been superseded.
         */
        var fetchEpoch: Long = 0
    }
    // Per-id send state. sha256 caches the file hash across runs, while runToken and
    // cancelRequested decide whether a running runOutgoing still owns the item.
    private class Outgoing(
        var item: RemoteFileTransferItem,
        val source: File,
        val removeAfterTransfer: Boolean,
    ) {
        /**
         * Null until a run hashes the file; cleared after a hash mismatch so the next run hashes
         * it again.
         */
        var sha256: String? = null
        var startedAt: Long? = null
        var resumedFrom: Long = 0
        var cancelRequested: Boolean = false
        /**
         * Token of the run allowed to act on this item. runOutgoing sets it; cancel, retry and
         * serveFetch null it, so an older run stops at its next owns check.
         */
        var runToken: Long? = null
    }
    // Result of preparePartial: the open output, a digest seeded with the existing bytes, and the
    // offset to resume from.
    private class Prepared(val output: RandomAccessFile, val digest: MessageDigest, val offset: Long)

    /** Result of a send attempt. */
    enum class SendOutcome { Sent, LinkLost }
    /** Outcome of waiting for the remote side's answer. */
    internal sealed interface Reply {
        /**
         * Offset the receiver wants bytes from; it is above zero when the receiver kept a partial.
         */
        data class Accepted(val offset: Long) : Reply
        data class Done(val savedName: String) : Reply
        data class Rejected(val reason: RemoteFileFailure) : Reply
        data class Failed(val reason: RemoteFileFailure) : Reply
        /**
         * Cancelled comes from a local or peer cancel, or from an older waiter being replaced.
         * Timeout is made by awaitReply, and LinkLost comes from pauseAll and close.
         */
        data object Cancelled : Reply
        data object Timeout : Reply
        data object LinkLost : Reply
    }

    // Runs on the scope, so close returns at once and its effects land in order with other events;
    // a second close does nothing. Unfinished transfers in both directions fail with
    // ConnectionLost and all waiters fail. The scope is cancelled last, so this coroutine
    // completes its other steps first.
    fun close() {
        scope.launch {
            if (closed) return@launch
            closed = true
            linkEpoch += 1
            sender = null
            mutableAttached.value = false
            for (id in order) {
                val out = outgoing[id]
                if (out != null) {
                    if (!out.item.state.isTerminal) {
                        out.item = out.item.copy(
                            state = RemoteFileTransferState.Failed(RemoteFileFailure.ConnectionLost),
                        )
                    }
                    // Sources marked removeAfterTransfer are deleted for every outgoing record
                    // here, whatever the record's state.
                    if (out.removeAfterTransfer) out.source.delete()
                }
                val inc = incoming[id]
                if (inc != null && !inc.item.state.isTerminal) {
                    closeOutput(inc)
                    inc.item = inc.item.copy(
                        state = RemoteFileTransferState.Failed(RemoteFileFailure.ConnectionLost),
                    )
                    // Controllers never keep partials.
                    if (role is RemoteFileTransferRole.Controller) removePartial(id)
                }
            }
            resolveAllWaiters(Reply.LinkLost)
            failListWaiters(RemoteFileFailure.ConnectionLost)
            framesAwaitingAttach.clear()
            // Closing the channels ends both loops started in init; after this, trySend from
            // attach, detach, receive and fireAndForget fails and the event is dropped.
            inbox.close()
            outbox.close()
            pumpJob?.cancel()
            notifyChange()
            scope.cancel()
        }
    }

    // MARK: - API
    /**
     * Queues up to 20 files for sending and returns their ids in source order.
     */
    suspend fun send(sources: List<RemoteFileTransferSource>): List<UUID> = withContext(serial) {
        // A closed engine queues nothing and returns an empty list.
        if (closed) return@withContext emptyList<UUID>()
        val results = mutableListOf<UUID>()
        // Sources past the twentieth are ignored, so the returned list can be shorter than
        // sources.
        for (source in sources.take(20)) {
            val id = UUID.randomUUID()
            // length() reads 0 for a missing file. runOutgoing replaces this size with the counted
            // bytes once it hashes the file.
            val size = source.file.length()
            val baseState = if (sender == null) RemoteFileTransferState.WaitingForConnection else RemoteFileTransferState.Queued
            // An unreadable source outranks an oversized one; files over 2 GiB are rejected.
            val state = when {
                !source.file.isFile || !source.file.canRead() -> RemoteFileTransferState.Failed(RemoteFileFailure.NotFound)
                size > 2_147_483_648L -> RemoteFileTransferState.Failed(RemoteFileFailure.TooLarge)
                else -> baseState
            }
            // Failed items are still recorded, so they appear in the timeline and can be retried
            // or dismissed.
            outgoing[id] = Outgoing(
                item = RemoteFileTransferItem(
                    id = id,
                    direction = RemoteFileTransferDirection.Outgoing,
                    name = RemoteFileNaming.sanitized(source.name),
                    size = size,
                    transferred = 0,
                    state = state,
                ),
                source = source.file,
                removeAfterTransfer = source.removeAfterTransfer,
            )
            order.add(id)
            results.add(id)
        }
        notifyChange()
        // Does nothing without a sender; the items then wait until attachNow requeues them.
        schedulePump()
        results
    }
    /**
     * Requests one remote file; returns null when the engine is closed, is not a controller,
     * or the path is empty or invalid.
     */
    suspend fun fetch(root: RemoteFileRoot, path: List<String>, size: Long): UUID? =
        withContext(serial) {
            // path.isEmpty is checked before isValidPath, which also keeps path.last below from
            // throwing.
            if (closed || role !is RemoteFileTransferRole.Controller || path.isEmpty() || !RemoteFileNaming.isValidPath(path)) return@withContext null
            val id = UUID.randomUUID()
            incoming[id] = Incoming(
                RemoteFileTransferItem(
                    id = id,
                    direction = RemoteFileTransferDirection.Incoming,
                    name = RemoteFileNaming.sanitized(path.last()),
                    size = size,
                    transferred = 0,
                    state = if (sender == null) RemoteFileTransferState.WaitingForConnection
                    else RemoteFileTransferState.Preparing,
                ),
                root to path,
            )
            order.add(id)
            notifyChange()
            // Without a sender the record stays WaitingForConnection, and attachNow sends the
            // request later.
            if (sender != null) requestFetch(id, linkEpoch)
            id
        }
    /**
     * Lists one remote directory and awaits its snapshot, correlated by a fresh UUID.
     */
    suspend fun list(root: RemoteFileRoot, path: List<String>): RemoteFileListing = withContext(serial) {
        if (closed || role !is RemoteFileTransferRole.Controller) {
            throw RemoteFileTransferException(RemoteFileFailure.Unsupported)
        }
        if (sender == null) throw RemoteFileTransferException(RemoteFileFailure.ConnectionLost)
        if (!root.isKnown || !RemoteFileNaming.isValidPath(path)) {
            throw RemoteFileTransferException(RemoteFileFailure.NotFound)
        }
        // The epoch is captured before launching, so a request that cannot go out on this link is
        // dropped rather than sent on a later one.
        val id = UUID.randomUUID()
        val epoch = linkEpoch
        val deferred = CompletableDeferred<RemoteFileListing>()
        listWaiters[id] = deferred
        // The request is sent from a separate coroutine while this one suspends on the deferred;
        // that frees serial so the inbox loop can deliver the reply.
        scope.launch { sendListRequest(id, root, path, epoch) }
        val listing = withTimeoutOrNull(listTimeoutMillis) { deferred.await() }
        if (listing != null) return@withContext listing
        // The deadline may pass just as the listing arrives; a completed deferred still delivers it.
        if (!deferred.isCompleted) {
            // Once the waiter is removed, a late Listing for this id finds nothing and is ignored.
            listWaiters.remove(id)
            throw RemoteFileTransferException(RemoteFileFailure.Timeout)
        }
        deferred.await()
    }
    /** Cancels a transfer on the engine's scope. */
    fun cancel(id: UUID) {
        // Returns at once; the cancel is applied in order with other events.
        scope.launch { cancelNow(id) }
    }
    // Cancels whichever side has a non-terminal record for id, checking outgoing first; for an
    // unknown or finished id it only republishes the snapshot.
    private fun cancelNow(id: UUID) {
        val out = outgoing[id]
        val inc = incoming[id]
        when {
            out != null && !out.item.state.isTerminal -> {
                // The peer is told only when an offer may have gone out; a Queued or
                // WaitingForConnection item has sent nothing in its current run.
                val wasStarted = out.item.state != RemoteFileTransferState.Queued &&
                    out.item.state != RemoteFileTransferState.WaitingForConnection
                // Setting cancelRequested and clearing runToken make owns false, so a running
                // runOutgoing stops at its next check, and resolveReply wakes it if it is waiting.
                out.cancelRequested = true
                out.runToken = null
                out.item = out.item.copy(state = RemoteFileTransferState.Cancelled)
                if (wasStarted && sender != null) fireAndForget(RemoteFileMessage.Cancel(id))
                resolveReply(id, Reply.Cancelled)
                finishOutgoing(id, "cancelled")
            }
            inc != null && !inc.item.state.isTerminal -> {
                // The output is closed before the partial is deleted, and nothing from this
                // transfer is kept for resuming.
                closeOutput(inc)
                inc.item = inc.item.copy(state = RemoteFileTransferState.Cancelled)
                removePartial(id)
                if (sender != null) fireAndForget(RemoteFileMessage.Cancel(id))
                emitDiagnostic(inc, "cancelled")
            }
        }
        notifyChange()
    }

    // Handles an offer for either role. It reuses or creates the record, prepares the partial off
    // serial, then replies Accept with the resume offset. It sends Reject instead when the offer
    // is unwanted, too large, over the concurrency limit, or preparation fails.
    private suspend fun handleOffer(id: UUID, name: String, size: Long, sha256: String) {
        // Captured before preparePartial suspends, so a link change during preparation can be
        // detected.
        val epoch = linkEpoch
        val record = when (role) {
            RemoteFileTransferRole.Controller -> {
                val existing = incoming[id]
                // A controller only takes offers that answer one of its own live fetch requests.
                if (existing == null || existing.fetch == null || existing.item.state.isTerminal) {
                    fireAndForget(RemoteFileMessage.Reject(id, RemoteFileFailure.Unsupported))
                    return
                }
                existing
            }

            is RemoteFileTransferRole.Host -> {
                val existing = incoming[id]
                // A repeat offer of a file already saved with the same hash and size is answered
                // from the record. A sender that missed the first Done then completes without
                // resending.
                if (
                    existing != null && existing.item.state == RemoteFileTransferState.Done &&
                    existing.sha256 == sha256 && existing.item.size == size &&
                    existing.item.savedName != null
                ) {
                    fireAndForget(RemoteFileMessage.Accept(id, size))
                    fireAndForget(RemoteFileMessage.Done(id, existing.item.savedName!!))
                    return
                }
                // An unfinished record is reused, so an offer after a reconnect resumes the same
                // partial.
                if (existing != null && !existing.item.state.isTerminal) existing else {
                    // At most four unfinished incoming transfers at a time.
                    if (incoming.values.count { !it.item.state.isTerminal } >= 4) {
                        // Busy is sent before any record exists, so the rejected id leaves no row
                        // here.
                        fireAndForget(RemoteFileMessage.Reject(id, RemoteFileFailure.Busy))
                        return
                    }
                    Incoming(
                        RemoteFileTransferItem(
                            id = id,
                            direction = RemoteFileTransferDirection.Incoming,
                            name = RemoteFileNaming.sanitized(name),
                            size = size,
                            transferred = 0,
                            state = RemoteFileTransferState.Preparing,
                        ),
                    ).also { if (id !in order) order.add(id) }
                }
            }
        }
        // An output left open by an earlier offer is closed before preparePartial reopens the
        // file.
        closeOutput(record)
        record.item = record.item.copy(
            name = if (role is RemoteFileTransferRole.Host) RemoteFileNaming.sanitized(name) else record.item.name,
            size = size,
            state = RemoteFileTransferState.Preparing,
        )
        record.sha256 = sha256
        incoming[id] = record
        notifyChange()
        // Offers larger than 2 GiB are refused.
        if (size > 2_147_483_648L) {
            rejectIncoming(id, RemoteFileFailure.TooLarge)
            return
        }
        // File work runs on the blocking dispatcher and other events may be handled meanwhile, so
        // everything is checked again afterwards.
        val prepared = withContext(blocking) { preparePartial(id, size, sha256) }
        val current = incoming[id]
        // If the link changed, the record was removed, or it left Preparing through a cancel or
        // failure, the prepared output is closed unused. A record still Preparing on a changed
        // link goes to WaitingForConnection until the next offer.
        if (linkEpoch != epoch || current == null || current.item.state != RemoteFileTransferState.Preparing) {
            prepared.getOrNull()?.output?.let { runCatching { it.close() } }
            if (current != null && current.item.state == RemoteFileTransferState.Preparing) {
                current.item = current.item.copy(state = RemoteFileTransferState.WaitingForConnection)
                notifyChange()
            }
            return
        }
        prepared.exceptionOrNull()?.let { failure ->
            rejectIncoming(id, failure(failure))
            return
        }
        val result = prepared.getOrThrow()
        current.output = result.output
        current.digest = result.digest
        // Both counters start at the resume offset, so the next chunk must begin there and
        // progress already shows the kept bytes.
        current.expected = result.offset
        current.resumedFrom = result.offset
        current.startedAt = now()
        current.item = current.item.copy(
            transferred = result.offset,
            state = RemoteFileTransferState.Transferring,
        )
        notifyChange()
        fireAndForget(RemoteFileMessage.Accept(id, result.offset))
        // A partial that already holds every byte will get no chunks, so it is verified at once.
        // Example: offset 5000 for a size of 5000.
        if (result.offset == size) finalizeIncoming(id)
    }
    private fun rejectIncoming(id: UUID, reason: RemoteFileFailure) {
        val record = incoming[id] ?: return
        record.item = record.item.copy(state = RemoteFileTransferState.Failed(reason))
        fireAndForget(RemoteFileMessage.Reject(id, reason))
        emitDiagnostic(record, reason.raw)
        notifyChange()
    }
    // Appends a chunk only if it starts exactly at the next expected byte and fits within the
    // announced size; anything else fails the transfer as a protocol error and tells the peer.
    // Example: with expected 32768 and size 40000, a 16384-byte chunk overruns (49152 > 40000),
    // while a 7232-byte chunk completes the file.
    private suspend fun receiveChunk(id: UUID, offset: Long, payload: ByteArray) {
        val record = incoming[id] ?: return
        // No output means the record is not receiving, so the chunk is dropped without a reply.
        val output = record.output ?: return
        if (record.item.state != RemoteFileTransferState.Transferring) return
        if (offset != record.expected || offset + payload.size > record.item.size) {
            failIncoming(id, RemoteFileFailure.ProtocolError, tellPeer = true)
            return
        }
        try {
            output.write(payload)
        } catch (exception: Exception) {
            // Write errors are narrowed to DiskFull or IoError; causes that would otherwise map to
            // PermissionDenied or NotFound become IoError here.
            failIncoming(
                id,
                if (failure(exception) == RemoteFileFailure.DiskFull) RemoteFileFailure.DiskFull
                else RemoteFileFailure.IoError,
                tellPeer = true,
            )
            return
        }
        record.digest.update(payload)
        record.expected += payload.size
        record.item = record.item.copy(transferred = record.expected)
        // The last chunk goes straight to verification; other chunks refresh the snapshot only if
        // 120 ms have passed.
        if (record.expected == record.item.size) finalizeIncoming(id) else notifyProgress()
    }
    // Closes the output and compares the full-file digest with the offered hash. It then hands the
    // partial to storage under the item's name and reports Done with the name storage chose.
    private suspend fun finalizeIncoming(id: UUID) {
        val record = incoming[id] ?: return
        closeOutput(record)
        // digest() also resets the MessageDigest, so the accumulated value is used only for this
        // comparison.
        if (hex(record.digest.digest()) != record.sha256) {
            failIncoming(id, RemoteFileFailure.HashMismatch, tellPeer = true)
            return
        }
        record.item = record.item.copy(state = RemoteFileTransferState.Verifying)
        notifyChange()
        val deliveredName = record.item.name
        val saved = withContext(blocking) {
            runCatching { storage.deliver(partialFile(id), deliveredName) }
        }.getOrElse { failure ->
            failIncoming(id, failure(failure), tellPeer = true)
            return
        }
        // The metadata is deleted once delivery succeeds; what happens to the partial file itself
        // is up to storage.deliver.
        metaFile(id).delete()
        // Delivery suspended, so a cancel or a replaced record in the meantime means this result
        // is no longer reported.
        if (incoming[id] !== record || record.item.state != RemoteFileTransferState.Verifying)
            return
        record.item = record.item.copy(
            state = RemoteFileTransferState.Done,
            savedName = saved.savedName,
            localUri = saved.localUri,
        )
        // The name sent to the peer is sanitized again, while the local item keeps the name
        // storage returned.
        fireAndForget(RemoteFileMessage.Done(id, RemoteFileNaming.sanitized(saved.savedName)))
        emitDiagnostic(record, "done")
        notifyChange()
    }

    /**
     * Fails an in-flight receive exactly once, deleting the partial file and, when asked, telling
     * the peer to stop. A transfer that already reached a terminal state is left untouched, so a
     * late failure can never overwrite a completion the user already saw.
     */
    private fun failIncoming(
        id: UUID,
        message: RemoteFileFailure,
        tellPeer: Boolean,
    ) {
        val record = incoming[id] ?: return
        if (record.item.state.isTerminal) return
        closeOutput(record)
        record.item = record.item.copy(state = RemoteFileTransferState.Failed(message))
        // With both partial files gone, a later attempt for this id starts from zero.
        removePartial(id)
        if (tellPeer) fireAndForget(RemoteFileMessage.Failed(id = id, reason = message))
        emitDiagnostic(record, message.raw)
        notifyChange()
    }
    /**
     * Asks the host for a file. Rather than wait forever for a reply that may never come, the
     * request expires and fails after [fetchTimeoutMillis].
     */
    private fun requestFetch(
        id: UUID,
        epoch: Long,
    ) {
        // Only controller fetch records have fetch set; any other id is ignored.
        val record = incoming[id] ?: return
        val fetch = record.fetch ?: return
        record.item = record.item.copy(state = RemoteFileTransferState.Preparing)
        // Recording the epoch on the record lets a later requestFetch for the same id turn this
        // timer into a no-op.
        record.fetchEpoch = epoch
        fireAndForget(RemoteFileMessage.Fetch(id = id, root = fetch.first, path = fetch.second))
        // Example: a fetch is sent under epoch 3, then a reconnect moves the link to epoch 5 and
        // requests again. When the first timer fires it finds fetchEpoch 5 and returns.
        scope.launch {
            delay(fetchTimeoutMillis)
            val current = incoming[id] ?: return@launch
            if (current.fetchEpoch != epoch || linkEpoch != epoch || current.item.state != RemoteFileTransferState.Preparing) {
                // The link changed, or the request moved past preparing — nothing left to time out.
                return@launch
            }
            failIncoming(id, RemoteFileFailure.Timeout, tellPeer = false)
        }
    }

    // -- Outgoing (host) ----------------------------------------------------
    /**
     * Browsing touches the host's disk, so it runs off the main thread, and the reply is sent
     * with the link epoch captured *before* the work started.
     */
    private fun serveList(
        requestId: UUID,
        root: RemoteFileRoot,
        path: List<String>,
    ) {
        // Any role other than Host, or a host without a browser, answers ListFailed.
        val host = role as? RemoteFileTransferRole.Host
        val browser = host?.browser
        if (browser == null) {
            // Only a host with a browser can serve listings.
            fireAndForget(RemoteFileMessage.ListFailed(requestId = requestId, reason = RemoteFileFailure.Unsupported))
            return
        }
        val epoch = linkEpoch
        scope.launch {
            // The message built by listingReply is sent under the captured epoch, so it is dropped
            // if the link changed while the listing ran.
            val reply = withContext(blocking) { listingReply(requestId, browser, root, path) }
            sendFileMessage(reply, epoch)
        }
    }
    // Host side of a fetch: resolves the path to a file off serial and queues it as an outgoing
    // item under the controller's id, so the controller's replies match its own fetch record.
    private fun serveFetch(
        id: UUID,
        root: RemoteFileRoot,
        path: List<String>,
    ) {
        val host = role as? RemoteFileTransferRole.Host
        val browser = host?.browser
        if (browser == null) {
            fireAndForget(RemoteFileMessage.Reject(id = id, reason = RemoteFileFailure.Unsupported))
            return
        }
        // A retry of a receive we already know about keeps its identity: the viewer has one row
        // per transfer, so a fresh one would orphan the first.
        outgoing[id]?.let { existing ->
            if (existing.item.state.isTerminal || existing.item.state == RemoteFileTransferState.WaitingForConnection) {
                // Only finished or parked records are requeued; a repeated Fetch for a send that
                // is queued or running is ignored by the return below.
                existing.item = existing.item.copy(transferred = 0L, state = RemoteFileTransferState.Queued)
                existing.cancelRequested = false
                // Clearing runToken and any early reply detaches an older run and stale verdicts
                // from the new attempt.
                existing.runToken = null
                earlyReplies.remove(id)
                notifyChange()
                schedulePump()
            }
            return
        }
        val epoch = linkEpoch
        scope.launch {
            // A path that cannot be resolved is rejected with the mapped failure, under the epoch
            // captured before the lookup.
            val file = withContext(blocking) { resolveFile(browser, root, path) }.getOrElse { cause ->
                sendFileMessage(
                    RemoteFileMessage.Reject(
                        id = id,
                        reason = failure(cause),
                    ),
                    epoch,
                )
                return@launch
            }
            // A closed engine, or a record created for this id meanwhile, drops the request.
            if (closed || outgoing[id] != null) return@launch
            val item = RemoteFileTransferItem(
                id = id,
                direction = RemoteFileTransferDirection.Outgoing,
                name = RemoteFileNaming.sanitized(path.last()),
                size = file.length(),
                transferred = 0L,
                state = if (sender == null) RemoteFileTransferState.WaitingForConnection else RemoteFileTransferState.Queued,
            )
            // removeAfterTransfer is false, so files served this way are never deleted by this
            // engine.
            outgoing[id] = Outgoing(item, file, false)
            order += id
            notifyChange()
            schedulePump()
        }
    }
    /** Starts the pump unless one is already running, the engine is closed or nobody can receive. */
    private fun schedulePump() {
        if (pumpJob != null || closed || sender == null) return
        // The pump runs on the scope, so it interleaves with inbox handling at every suspension.
        pumpJob = scope.launch { pump() }
    }
    /**
     * Sends queued files strictly one at a time, in queue order, until none is left queued. If a
     * file was queued while the pump was finishing, it starts again.
     */
    private suspend fun pump() {
        while (!closed && sender != null) {
            val next =
                order.firstOrNull { outgoing[it]?.item?.state == RemoteFileTransferState.Queued }
                    ?: break
            runOutgoing(next)
        }
        // Cleared before the recheck so that the schedulePump call below is not blocked by this
        // finishing job.
        pumpJob = null
        if (!closed && sender != null && order.any { outgoing[it]?.item?.state == RemoteFileTransferState.Queued }) {
            schedulePump()
        }
    }

    // One attempt for one item: hash if needed, offer, wait for Accept, stream from the accepted
    // offset, then wait for the verdict. owns is checked after every suspension, because cancel,
    // retry or a peer Cancel may have taken the item away. A run that lost ownership returns
    // without touching state.
    private suspend fun runOutgoing(id: UUID) {
        var send = outgoing[id] ?: return
        // The epoch of this attempt; frames are sent only while the link is unchanged.
        val epoch = linkEpoch
        val run = ++runCounter
        send.runToken = run
        send.item = send.item.copy(state = RemoteFileTransferState.Preparing)
        // startedAt survives retries, so diagnostics measure from the first attempt.
        if (send.startedAt == null) {
            send.startedAt = now()
        }
        notifyChange()

        // The file is hashed once per item unless a mismatch cleared the hash; the counted size
        // replaces the size read at queue time.
        if (send.sha256 == null) {
            val source = send.source
            val hashed = withContext(blocking) {
                runCatching {
                    val digest = MessageDigest.getInstance("SHA-256")
                    var size = 0L
                    source.inputStream().use { input ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            digest.update(buffer, 0, read)
                            size += read
                        }
                    }
                    digest.digest().joinToString("") { "%02x".format(it) } to size
                }
            }
            if (!owns(id, run)) return
            send = outgoing[id] ?: return
            val error = hashed.exceptionOrNull()
            if (error != null) {
                failOutgoing(id, failure(error), false, run)
                return
            }
            val (sha256, size) = hashed.getOrThrow()
            // Files above 2 GiB are refused.
            if (size > 2_147_483_648L) {
                failOutgoing(id, RemoteFileFailure.TooLarge, false, run)
                return
            }
            send.sha256 = sha256
            send.item = send.item.copy(size = size)
        }

        val sha256 = send.sha256 ?: return
        // If the link changed while hashing, the item is put back rather than offered under a
        // stale epoch.
        if (linkEpoch != epoch) {
            pause(id, run)
            return
        }
        // A reply left over from an earlier attempt must not answer this offer.
        earlyReplies.remove(id)
        val offer = RemoteFileMessage.Offer(id, send.item.name, send.item.size, sha256)
        // A failed send pauses the item rather than failing it, so it is tried again when the link
        // allows.
        if (sendFileMessage(offer, epoch) != SendOutcome.Sent) {
            pause(id, run)
            return
        }

        // Done straight after an offer happens when the receiver already holds this file.
        // Cancelled returns without changes because the canceller has already set the state.
        val accepted = when (val reply = awaitReply(id, acceptTimeoutMillis)) {
            is Reply.Accepted -> reply
            is Reply.Rejected -> {
                failOutgoing(id, reply.reason, false, run)
                return
            }
            is Reply.Failed -> {
                failOutgoing(id, reply.reason, false, run)
                return
            }
            is Reply.Done -> {
                completeOutgoing(id, reply.savedName, run)
                return
            }
            Reply.Cancelled -> return
            Reply.LinkLost -> {
                pause(id, run)
                return
            }
            Reply.Timeout -> {
                // An unanswered offer fails with Timeout and the peer is told, so it can drop any
                // partial it prepared.
                failOutgoing(id, RemoteFileFailure.Timeout, true, run)
                return
            }
        }
        // An offset beyond the file cannot be honoured and is treated as a protocol error.
        if (accepted.offset > send.item.size) {
            failOutgoing(id, RemoteFileFailure.ProtocolError, true, run)
            return
        }
        var sent = accepted.offset
        if (!owns(id, run)) return
        val stream = outgoing[id] ?: return
        stream.item = stream.item.copy(transferred = sent, state = RemoteFileTransferState.Transferring)
        stream.resumedFrom = sent
        notifyChange()

        // When the accepted offset equals the size, no chunk is sent and the run goes straight to
        // Verifying.
        if (sent < stream.item.size) {
            val file = try {
                RandomAccessFile(stream.source, "r").also { it.seek(sent) }
            } catch (e: Exception) {
                failOutgoing(id, failure(e), true, run)
                return
            }
            try {
                // Example: a 40000-byte file accepted at offset 16384 sends one full 16384-byte
                // chunk, then a 7232-byte chunk, ending at 40000.
                val buffer = ByteArray(16384)
                while (sent < stream.item.size) {
                    if (!owns(id, run)) return
                    // A receiver may give up mid-stream; other early replies are dropped.
                    when (val early = earlyReplies.remove(id)) {
                        is Reply.Failed -> {
                            failOutgoing(id, early.reason, false, run)
                            return
                        }
                        Reply.Cancelled -> return
                        else -> Unit
                    }
                    val length = minOf(16384L, stream.item.size - sent).toInt()
                    try {
                        file.readFully(buffer, 0, length)
                    } catch (e: Exception) {
                        failOutgoing(id, RemoteFileFailure.IoError, true, run)
                        return
                    }
                    val frame = try {
                        RemoteFileFrameCodec.encodeChunk(id, sent, buffer, length)
                    } catch (e: Exception) {
                        failOutgoing(id, RemoteFileFailure.ProtocolError, true, run)
                        return
                    }
                    // Chunks go through sendFrame directly, so they can interleave with control
                    // messages sent by the outbox loop; a lost link pauses the item.
                    if (sendFrame(frame, epoch) != SendOutcome.Sent) {
                        pause(id, run)
                        return
                    }
                    sent += length
                    if (!owns(id, run)) return
                    val current = outgoing[id] ?: return
                    current.item = current.item.copy(transferred = sent)
                    notifyProgress()
                }
            } finally {
                runCatching { file.close() }
            }
        }

        if (!owns(id, run)) return
        val verifying = outgoing[id] ?: return
        verifying.item = verifying.item.copy(state = RemoteFileTransferState.Verifying)
        notifyChange()
        // A verdict that arrived during streaming is used directly; otherwise the run waits up to
        // verifyTimeoutMillis.
        when (val verdict = earlyReplies.remove(id) ?: awaitReply(id, verifyTimeoutMillis)) {
            is Reply.Done -> completeOutgoing(id, verdict.savedName, run)
            is Reply.Failed -> {
                // A hash mismatch drops the stored hash so the next run hashes the file again.
                if (verdict.reason == RemoteFileFailure.HashMismatch && owns(id, run)) {
                    verifying.sha256 = null
                }
                failOutgoing(id, verdict.reason, false, run)
            }
            is Reply.Rejected -> {
                if (verdict.reason == RemoteFileFailure.HashMismatch && owns(id, run)) {
                    verifying.sha256 = null
                }
                failOutgoing(id, verdict.reason, false, run)
            }
            is Reply.Accepted, Reply.Cancelled -> Unit
            Reply.LinkLost -> pause(id, run)
            // A verdict timeout fails locally without telling the peer, unlike an offer timeout.
            Reply.Timeout -> failOutgoing(id, RemoteFileFailure.Timeout, false, run)
        }
    }

    // Total bytes of every file in the partials directory, metadata included; 0 when the directory
    // cannot be listed.
    val usedPartialBytes: Long
        get() = storage.partials.listFiles()?.sumOf { it.length() } ?: 0L
    // True only while id still has a record whose runToken matches run and no cancel is pending;
    // every state-changing step of runOutgoing goes through it.
    private fun owns(id: UUID, run: Long): Boolean {
        val outgoing = outgoing[id] ?: return false
        return outgoing.runToken == run && !outgoing.cancelRequested
    }
    // Completes a send as Done for the owning run only, marking every byte as transferred.
    private fun completeOutgoing(id: UUID, savedName: String?, run: Long) {
        if (!owns(id, run)) return
        val outgoing = outgoing[id] ?: return
        if (outgoing.item.state.isTerminal) return
        outgoing.item =
            outgoing.item.copy(transferred = outgoing.item.size, state = RemoteFileTransferState.Done, savedName = savedName)
        finishOutgoing(id, "done")
        notifyChange()
    }
    // Returns the item to the queue while a sender is attached, so the pump tries it again, or
    // parks it until the next attach. The run token is kept, so the pausing run still owns the
    // item until a new run starts.
    private fun pause(id: UUID, run: Long) {
        if (!owns(id, run)) return
        val outgoing = outgoing[id] ?: return
        if (outgoing.item.state.isTerminal) return
        outgoing.item =
            outgoing.item.copy(
                state =
                    if (sender == null) RemoteFileTransferState.WaitingForConnection else RemoteFileTransferState.Queued,
            )
        notifyChange()
    }
    // With a null run the ownership check is skipped.
    private fun failOutgoing(id: UUID, reason: RemoteFileFailure, notifyPeer: Boolean, run: Long? = null) {
        if (run != null && !owns(id, run)) return
        val outgoing = outgoing[id] ?: return
        if (outgoing.item.state.isTerminal) return
        outgoing.item = outgoing.item.copy(state = RemoteFileTransferState.Failed(reason))
        if (notifyPeer) fireAndForget(RemoteFileMessage.Failed(id, reason))
        finishOutgoing(id, reason.raw)
        notifyChange()
    }
    // Common end for cancel, failure and success. It drops any stored early reply, deletes a
    // removeAfterTransfer source only on Done, and reports bytes, the resume point and the time
    // since the first start.
    private fun finishOutgoing(id: UUID, outcome: String) {
        val outgoing = outgoing[id] ?: return
        earlyReplies.remove(id)
        if (outgoing.removeAfterTransfer && outgoing.item.state is RemoteFileTransferState.Done) {
            outgoing.source.delete()
        }
        onDiagnostic(
            RemoteFileTransferDiagnostic(
                direction = RemoteFileTransferDirection.Outgoing,
                outcome = outcome,
                bytes = outgoing.item.transferred,
                resumedFromBytes = outgoing.resumedFrom,
                durationMs = outgoing.startedAt?.let { now() - it } ?: 0,
            ),
        )
    }
    // Queued items also become WaitingForConnection, so the pump finds nothing to start until
    // attachNow requeues them.
    private fun pauseAll() {
        order.forEach { id ->
            outgoing[id]?.let { item ->
                if (!item.item.state.isTerminal) {
                    item.item =
                        item.item.copy(state = RemoteFileTransferState.WaitingForConnection)
                }
            }
            incoming[id]?.let { item ->
                if (!item.item.state.isTerminal) {
                    closeOutput(item)
                    item.item =
                        item.item.copy(state = RemoteFileTransferState.WaitingForConnection)
                }
            }
        }
        resolveAllWaiters(Reply.LinkLost)
        failListWaiters(RemoteFileFailure.ConnectionLost)
    }
    // A reply that arrived early is returned at once. Otherwise a new waiter replaces any older
    // one for the same id, and the older one is completed with Cancelled so it does not hang.
    private suspend fun awaitReply(id: UUID, timeoutMillis: Long): Reply {
        earlyReplies.remove(id)?.let { return it }
        val deferred = CompletableDeferred<Reply>()
        waiters.put(id, deferred)?.complete(Reply.Cancelled)
        // If the timeout races a completion, the completed reply wins over Timeout. The waiter is
        // removed only while it is still the registered one, since a newer waiter may have
        // replaced it.
        return withTimeoutOrNull(timeoutMillis) { deferred.await() } ?: run {
            if (!deferred.isCompleted) {
                if (waiters[id] === deferred) {
                    waiters.remove(id)
                }
                Reply.Timeout
            } else {
                deferred.await()
            }
        }
    }
    // Wakes the waiter for id, or stores the reply for a non-terminal outgoing record so a run
    // between waits still sees it. Replies for unknown or finished ids are dropped, and a later
    // early reply replaces an earlier one.
    private fun resolveReply(id: UUID, reply: Reply) {
        val waiter = waiters.remove(id)
        if (waiter != null) {
            waiter.complete(reply)

            return
        }
        val outgoingState = outgoing[id]?.item?.state
        if (outgoingState != null && !outgoingState.isTerminal) earlyReplies[id] = reply
    }
    // The map is emptied before completing, so each waiter is completed once and none stays
    // registered.
    private fun resolveAllWaiters(reply: Reply) {
        val drained = waiters.values.toList()
        waiters.clear()
        drained.forEach { it.complete(reply) }
    }
    // Fails one pending list call; an unknown request id is ignored.
    internal fun failListWaiter(requestId: UUID, reason: RemoteFileFailure) {
        listWaiters.remove(requestId)?.completeExceptionally(RemoteFileTransferException(reason))
    }
    private fun failListWaiters(reason: RemoteFileFailure) {
        val drained = listWaiters.values.toList()
        listWaiters.clear()
        drained.forEach { it.completeExceptionally(RemoteFileTransferException(reason)) }
    }
    // trySend on the unlimited outbox fails only after close has closed it, and that result is
    // ignored.
    private fun fireAndForget(message: RemoteFileMessage) {
        // 绑定代际：链路中断后旧控制消息不能进入下一条链路。
        outbox.trySend(message to linkEpoch)
    }
    // An encoding failure is reported as LinkLost, so callers pause the item rather than fail it.
    internal suspend fun sendFileMessage(message: RemoteFileMessage, epoch: Long): SendOutcome {
        val bytes =
            try {
                RemoteFileFrameCodec.encode(message)
            } catch (_: Exception) {
                return SendOutcome.LinkLost
            }
        return sendFrame(bytes, epoch)
    }
    // Retries every 4 ms while the sender reports it cannot take the frame. It returns LinkLost
    // when the link changes, the engine closes or no sender is attached. Only a sender that throws
    // reaches the code after the loop, which detaches the link if it is still the one this frame
    // was meant for.
    private suspend fun sendFrame(bytes: ByteArray, epoch: Long): SendOutcome {
        while (true) {
            val current = sender
            if (closed || current == null || linkEpoch != epoch) return SendOutcome.LinkLost
            val sent =
                try {
                    current.send(bytes)
                } catch (_: Exception) {
                    break
                }
            if (sent) return SendOutcome.Sent
            delay(4)
        }
        // If this coroutine was cancelled, ensureActive throws here, so a cancellation is not
        // turned into a detach.
        coroutineContext.ensureActive()
        if (linkEpoch == epoch) detachNow()
        return SendOutcome.LinkLost
    }
    // When an id is in both maps, the outgoing record is the one shown.
    private fun snapshot(): List<RemoteFileTransferItem> = order.mapNotNull { outgoing[it]?.item ?: incoming[it]?.item }
    private fun notifyChange() {
        // Resetting the throttle here means a progress update within 120 ms of any full change is
        // skipped.
        lastProgressNotice = now()
        mutableItems.value = snapshot()
    }
    private fun notifyProgress() {
        // 限制 UI 进度刷新频率：距上次通知不足 120 ms 时不刷新。
        if (now() - lastProgressNotice >= 120) notifyChange()
    }
    // Incoming counterpart of the diagnostic that finishOutgoing reports.
    private fun emitDiagnostic(record: Incoming, outcome: String) {
        onDiagnostic(
            RemoteFileTransferDiagnostic(
                direction = RemoteFileTransferDirection.Incoming,
                outcome = outcome,
                bytes = record.item.transferred,
                resumedFromBytes = record.resumedFrom,
                durationMs = record.startedAt?.let { now() - it } ?: 0,
            ),
        )
    }
    // Names are the uppercase UUID with .part and .json suffixes, the same suffixes
    // purgeExpiredPartials looks for.
    private fun partialFile(id: UUID) = File(storage.partials, "${id.toString().uppercase(Locale.ROOT)}.part")
    private fun metaFile(id: UUID) = File(storage.partials, "${id.toString().uppercase(Locale.ROOT)}.json")
    private fun removePartial(id: UUID) {
        partialFile(id).delete()
        metaFile(id).delete()
    }
    // Close errors are ignored, and nulling output makes receiveChunk drop any further chunks for
    // the record.
    private fun closeOutput(record: Incoming) {
        runCatching { record.output?.close() }
        record.output = null
    }

    private var pumpScheduled = false
    // Retry keeps the same id; a missing or unreadable source fails with notFound.
    fun retry(id: UUID) {
        scope.launch {
            if (closed) return@launch
            val locallySourced = outgoing[id]
            val remoteSourced = incoming[id]
            // Only retryable states count, and an outgoing record takes precedence over an
            // incoming one with the same id.
            if (locallySourced != null && locallySourced.item.state.isRetryable) {
                if (!locallySourced.source.isFile || !locallySourced.source.canRead()) {
                    locallySourced.item = locallySourced.item.copy(
                        state = RemoteFileTransferState.Failed(RemoteFileFailure.NotFound),
                    )
                    notifyChange()
                    return@launch
                }
                // After a hash mismatch the cached hash is dropped so the next run re-reads the
                // file.
                if (locallySourced.item.state ==
                    RemoteFileTransferState.Failed(RemoteFileFailure.HashMismatch)
                ) {
                    locallySourced.sha256 = null
                }
                locallySourced.cancelRequested = false
                // A null runToken cuts off any run still holding the item.
                locallySourced.runToken = null
                locallySourced.item = locallySourced.item.copy(
                    transferred = 0L,
                    state = if (sender == null) RemoteFileTransferState.WaitingForConnection
                    else RemoteFileTransferState.Queued,
                )
                earlyReplies.remove(id)
                notifyChange()
                schedulePump()
            } else if (remoteSourced?.fetch != null && remoteSourced.item.state.isRetryable) {
                // A fetch retry clears the saved name and location of any earlier delivery before
                // asking again.
                remoteSourced.item = remoteSourced.item.copy(
                    transferred = 0L,
                    state = if (sender == null) RemoteFileTransferState.WaitingForConnection
                    else RemoteFileTransferState.Preparing,
                    localUri = null,
                    savedName = null,
                )
                notifyChange()
                if (sender != null) requestFetch(id, linkEpoch)
            }
        }
    }
    // Removes a finished transfer from the timeline; a running transfer is left alone.
    fun dismiss(id: UUID) {
        scope.launch { dismissNow(id) }
    }
    // Refuses non-terminal records by returning false; dismiss ignores the result.
    private fun dismissNow(id: UUID): Boolean {
        val locallySourced = outgoing[id]
        val remoteSourced = incoming[id]
        if (locallySourced != null) {
            if (!locallySourced.item.state.isTerminal) return false
            // Dismissing an outgoing record with removeAfterTransfer deletes its source whether it
            // ended Done, Failed or Cancelled.
            if (locallySourced.removeAfterTransfer) locallySourced.source.delete()
            outgoing.remove(id)
        } else if (remoteSourced != null) {
            if (!remoteSourced.item.state.isTerminal) return false
            incoming.remove(id)
        } else return false
        order.remove(id)
        notifyChange()
        return true
    }
    // Frames that fail to decode are dropped.
    private suspend fun process(data: ByteArray) {
        if (closed) return
        val frame = try {
            RemoteFileFrameCodec.decode(data)
        } catch (e: Exception) {
            return
        }
        when (frame) {
            is RemoteFileFrame.Message -> handle(frame.message)
            is RemoteFileFrame.Chunk -> receiveChunk(frame.id, frame.offset, frame.payload)
        }
    }
    // Routes a decoded message to the receive path, to reply waiters, to list waiters, or to the
    // host serving code. A Listing or ListFailed with no matching waiter, for example after list
    // timed out, is dropped.
    private suspend fun handle(message: RemoteFileMessage) {
        when (message) {
            is RemoteFileMessage.Offer -> handleOffer(
                id = message.id,
                name = message.name,
                size = message.size,
                sha256 = message.sha256,
            )
            is RemoteFileMessage.Accept -> resolveReply(message.id, Reply.Accepted(message.offset))
            is RemoteFileMessage.Reject -> {
                // A Reject for one of this side's fetches fails that fetch; otherwise it answers a
                // pending offer.
                if (incoming[message.id]?.fetch != null) {
                    failIncoming(message.id, message.reason, tellPeer = false)
                } else {
                    resolveReply(message.id, Reply.Rejected(message.reason))
                }
            }
            is RemoteFileMessage.Done -> resolveReply(message.id, Reply.Done(message.savedName))
            is RemoteFileMessage.Failed -> {
                // Failed goes to an incoming record whenever one exists, including a finished one,
                // which failIncoming leaves untouched.
                if (incoming[message.id] != null) failIncoming(message.id, message.reason, tellPeer = false)
                else resolveReply(message.id, Reply.Failed(message.reason))
            }
            is RemoteFileMessage.Cancel -> {
                // A peer cancel is applied to the receive side first, and no Cancel is sent back.
                val partial = incoming[message.id]
                val send = outgoing[message.id]
                if (partial != null && !partial.item.state.isTerminal) {
                    closeOutput(partial)
                    partial.item = partial.item.copy(state = RemoteFileTransferState.Cancelled)
                    removePartial(message.id)
                    emitDiagnostic(partial, "peer_cancelled")
                    notifyChange()
                } else if (send != null && !send.item.state.isTerminal) {
                    send.cancelRequested = true
                    send.runToken = null
                    send.item = send.item.copy(state = RemoteFileTransferState.Cancelled)
                    resolveReply(message.id, Reply.Cancelled)
                    finishOutgoing(message.id, "peer_cancelled")
                    notifyChange()
                }
            }
            is RemoteFileMessage.ListRequest -> serveList(message.requestId, message.root, message.path)
            is RemoteFileMessage.Listing -> listWaiters.remove(message.requestId)
                ?.complete(message.listing)
            is RemoteFileMessage.ListFailed -> listWaiters.remove(message.requestId)
                ?.completeExceptionally(RemoteFileTransferException(message.reason))
            is RemoteFileMessage.Fetch -> serveFetch(message.id, message.root, message.path)
            is RemoteFileMessage.Reveal -> if (
                role is RemoteFileTransferRole.Host &&
                incoming[message.id]?.item?.state == RemoteFileTransferState.Done
            ) {
                // Acts only on a host, and only for a received file that completed with a known
                // location.
                incoming[message.id]?.item?.localUri?.let { role.reveal(it) }
            }
            // Messages of the newer protocol are the task engine's, not this one's.
            else -> Unit
        }
    }
}
