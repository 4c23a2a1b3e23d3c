/*
 * Runs file transfers over one attached host link and keeps a published list of transfer tasks.
 * Calls from any thread are posted to an inbound channel and drained one at a time on a
 * single-threaded view of the blocking dispatcher, so every field is changed on that one thread.
 * Once the host's features settle the protocol version, V1 links hand frames and transfers to the
 * legacy engine. V2 links decode frames here and drive uploads, resumable downloads and
 * request/reply file operations, matching replies to waiters by file or request id. Waiting tasks
 * are started per direction up to a limit, and task snapshots go to a StateFlow, throttled while
 * bytes move.
 */
package com.belmevo.app.ui.remote.files

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlin.time.Duration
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
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Public calls either post to the inbox or switch to the serial dispatcher, so callers never touch
 * engine state directly; file and disk work is moved to the blocking dispatcher given here.
 */
class RemoteFileTaskEngine(
    internal val downloads: RemoteFileDownloadTarget,
    private val legacy: RemoteFileTransferEngine,
    internal val config: RemoteFileTaskEngineConfig = RemoteFileTaskEngineConfig(),
    private val blocking: CoroutineDispatcher = Dispatchers.IO
) : RemoteFileEndpoint {

    /** Serial dispatcher for the engine; all engine state is mutated on it. */
    private val serial = blocking.limitedParallelism(1)
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the others. Because the
     * scope runs on the serial dispatcher, every coroutine it launches shares the engine state
     * without locks, but each one can interleave with the others at any suspension point.
     */
    private val scope = CoroutineScope(SupervisorJob() + serial)
    /**
     * An unlimited channel lets trySend from any thread succeed without suspending; after closeNow
     * closes it, later posts are dropped.
     */
    private val inbox = Channel<Inbound>(Channel.UNLIMITED)
    /**
     * Each outbound message carries the link epoch it was queued under, and sendFrame drops it
     * once the epoch has moved on, so a message meant for an old link never reaches a new one.
     */
    private val outbox = Channel<Pair<RemoteFileMessage, Long>>(Channel.UNLIMITED)
    /**
     * Atomic because attach may be called from any thread; each attach gets a new, increasing
     * token before the inbox has handled it.
     */
    private val tokens = AtomicLong(0)
    /**
     * Token of the link now attached; a Detach carrying any other token belongs to an earlier link
     * and is ignored.
     */
    private var linkToken = 0L

    // === State (all mutated on serial) ===
    private var linkEpoch = 0L
    /**
     * Non-null exactly while a link is attached; most paths treat null as "detached, stop work".
     */
    private var sender: RemoteFileSender? = null
    /**
     * Null until negotiate runs for the current link and reset to null on detach; frames and
     * scheduling wait for it.
     */
    private var version: RemoteFileTransferProtocolVersion? = null
    /**
     * Completed by negotiate and replaced with a fresh deferred on each detach, so awaitVersion
     * callers after a reconnect wait for the next negotiation rather than seeing the old one.
     */
    private var versionSignal = CompletableDeferred<Unit>()
    /**
     * Link handle returned by the legacy engine; set only when V1 is negotiated and passed back to
     * it on detach.
     */
    private var legacyLink: Long? = null
    /**
     * Features declared by the host; negotiation cannot run until this is non-null.
     */
    private var hostFeatures: List<String>? = null
    /**
     * Features that arrive while a negotiated link is live; they become hostFeatures at the next
     * detach, and a null here clears hostFeatures then.
     */
    private var pendingFeatures: List<String>? = null
    /**
     * Raw frames that arrive after attach but before the version is known, replayed by negotiate
     * in arrival order.
     */
    private val framesAwaitingVersion = ArrayDeque<ByteArray>()
    private var closed = false
    private var ticker: Job? = null
    /**
     * Shared counter for scheduler runner tokens and per-file run numbers; it only grows, so a
     * coroutine holding an older number can tell it has been replaced.
     */
    private var runCounter = 0L
    /**
     * Time of the last published snapshot, read by notifyProgress to throttle progress updates.
     */
    private var lastNotice = 0L
    /**
     * Task ids in submission order; snapshots follow it and the scheduler starts waiting tasks in
     * this order.
     */
    private val order = mutableListOf<UUID>()
    private val taskTable = HashMap<UUID, RemoteFileTask>()
    /**
     * Task id to the token of the coroutine running it; a finished runner removes only its own
     * token, so a newer runner for the same task is not disturbed.
     */
    private val runners = HashMap<UUID, Long>()
    /**
     * Speed meters per task, created when a task starts transferring or on first use in
     * refreshSpeeds.
     */
    private val meters = HashMap<UUID, RemoteFileSpeedMeter>()
    /**
     * Reference point for speed timing; refreshSpeeds measures seconds elapsed since construction.
     */
    private val clockOrigin = System.nanoTime()
    internal var legacyRoots: Set<String> = emptySet()
    internal var rootTargets: Set<String> = emptySet()
    /**
     * File id to the run number that currently owns that file's transfer; owns compares against
     * it, and removing an entry makes the running transfer stand down.
     */
    private val runs = HashMap<UUID, Long>()
    /**
     * One reply waiter per file id, registered by awaitReply and completed by resolveReply.
     */
    private val waiters = HashMap<UUID, Waiter>()
    /**
     * Replies that arrive for an owned file while nobody is waiting; the next awaitReply or the
     * streaming loop picks them up.
     */
    private val earlyReplies = HashMap<UUID, Reply>()
    /**
     * Open download records by file id, holding the partial file handle, running digest and
     * expected offset.
     */
    private val incoming = HashMap<UUID, Incoming>()
    /**
     * Deferreds for request/reply operations, keyed by the request id put into the outgoing
     * message.
     */
    private val opWaiters = HashMap<UUID, CompletableDeferred<OpReply>>()
    private val mutableTasks = MutableStateFlow<List<RemoteFileTask>>(emptyList())
    val tasks = mutableTasks.asStateFlow()
    private val mutableAttached = MutableStateFlow(false)
    val attached = mutableAttached.asStateFlow()
    /** Negotiated capabilities for the live link; null while detached. */
    internal val mutableCapabilities = MutableStateFlow<RemoteFileTransferCapabilities?>(null)
    val capabilities = mutableCapabilities.asStateFlow()
    /** Last remote directory path. */
    @Volatile
    var lastRemotePath: String = ""
    init {
        // Drains inbound events in arrival order on the serial dispatcher.
        scope.launch { for (msg in inbox) handleInbound(msg) }
        // Single writer for outbound messages to the host.
        scope.launch {
            // The result is ignored here; a message queued under an old epoch is simply dropped by
            // sendFrame.
            for ((message, epoch) in outbox) sendFileMessage(message, epoch)
        }
    }
    /**
     * Pairs the deferred reply with its timeout so the deadline can be pushed forward while the
     * peer reports hashing.
     */
    internal class Waiter(
        val reply: CompletableDeferred<Reply>,
        val timeoutMillis: Long
    ) {
        /**
         * Measured on the monotonic clock from the moment the waiter is built.
         */
        var deadline = nowMillis() + timeoutMillis
    }
    /**
     * The token is returned at once; the caller must pass the same token to detach so a late
     * detach of an older link cannot drop a newer one.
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
    /**
     * Runs only from the single inbox consumer, so inbound events are handled one after another in
     * arrival order, though a suspending handler lets other serial coroutines run in between.
     */
    private suspend fun handleInbound(value: Inbound) {
        when (value) {
            is Inbound.Attach -> attachNow(value.sender, value.token)
            is Inbound.Detach ->
                // A detach for a stale link token is ignored.
                if (value.token == linkToken) detachNow()
            is Inbound.Features -> {
                if (sender != null && version != null) {
                    // A late declaration from the live link is staged and
                    // applied at the next detach.
                    pendingFeatures = value.features
                } else {
                    // With no live negotiated link, the declaration replaces the stored features
                    // and, if a link is attached, negotiation runs now.
                    hostFeatures = value.features
                    if (sender != null) negotiate()
                }
            }
            Inbound.Suspend -> suspendNow()
            Inbound.Close -> closeNow()
            is Inbound.Frame -> {
                // Frames with no attached link, or after close, are dropped without a reply.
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
    /**
     * Replaces any current link: detaching first fails or re-queues the old link's tasks before
     * the new epoch starts. Bumping linkEpoch makes outbound messages queued for the old link
     * stale.
     */
    private suspend fun attachNow(newSender: RemoteFileSender, token: Long) {
        if (closed) return
        if (sender != null) detachNow()
        linkEpoch += 1
        linkToken = token
        sender = newSender
        mutableAttached.value = true
        // Without stored features the link stays attached with no version; frames are buffered and
        // negotiation waits for a Features event.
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
        // Nothing happens if the link dropped before negotiation ran.
        val active = sender ?: return
        val negotiated = RemoteFileTransferCapability.negotiatedVersion(hostFeatures)
        version = negotiated
        mutableCapabilities.value = RemoteFileTransferCapabilities.forVersion(negotiated)
        if (negotiated == RemoteFileTransferProtocolVersion.V1) {
            // Only V1 registers the link with the legacy engine; V2 frames are decoded by this
            // class.
            legacyLink = legacy.attach(active)
        }
        // Wakes any awaitVersion call parked on this link's signal.
        versionSignal.complete(Unit)
        // Processing a frame can suspend, and the link may drop meanwhile; detachNow clears the
        // buffer, and the sender check stops the replay.
        while (framesAwaitingVersion.isNotEmpty() && sender != null) {
            process(framesAwaitingVersion.removeFirst())
        }
        notifyChange()
        // Tasks that waited for a version can start now.
        schedule()
    }
    /**
     * Detaching a link that is already gone does nothing. The epoch is bumped first so pending
     * sendFrame loops and keepalives see a mismatch and stop.
     */
    private fun detachNow() {
        if (sender == null) return
        val wasLegacy = version == RemoteFileTransferProtocolVersion.V1
        linkEpoch += 1
        sender = null
        version = null
        // Staged features become current, so the next attach negotiates with them; if none were
        // staged, the next link must declare features again.
        hostFeatures = pendingFeatures
        pendingFeatures = null
        mutableCapabilities.value = null
        versionSignal = CompletableDeferred()
        framesAwaitingVersion.clear()
        // The legacy engine hears about the detach only when V1 had been negotiated for this link.
        legacyLink?.let(legacy::detach)
        legacyLink = null
        mutableAttached.value = false
        interruptLink(wasLegacy)
        notifyChange()
    }
    /**
     * Clearing runs first makes every running file lose ownership, so each upload or download
     * coroutine comes back as Interrupted instead of recording its own failure.
     */
    private fun interruptLink(wasLegacy: Boolean) {
        // Legacy tasks fail; active tasks on newer versions go back to waiting.
        runs.clear()
        resolveAllWaiters(Reply.LinkLost)
        // Pending operations are copied and cleared before completing them, so nothing reacting to
        // a completion sees them still registered.
        val parked = opWaiters.values.toList()
        opWaiters.clear()
        parked.forEach {
            it.completeExceptionally(
                RemoteFileTransferException(RemoteFileFailure.ConnectionLost)
            )
        }
        // Open partial files are closed but kept on disk, so a later run can resume from them.
        incoming.values.forEach { it.close() }
        incoming.clear()
        if (wasLegacy) failLegacyTasks() else order.forEach { id ->
            val current = taskTable[id]
            if (current != null && current.state.isActive &&
                current.legacyTransferId == null
            ) {
                taskTable[id] = current.copy(state = RemoteFileTaskState.Waiting)
                // The meter is reset so the speed after reconnecting is not computed from bytes
                // sent before the drop.
                meters[id]?.reset()
            }
        }
    }

    /**
     * Every non-terminal task fails, including waiting and paused ones, since the legacy transfer
     * ids it holds belong to the lost link.
     */
    private fun failLegacyTasks() {
        for (id in order) {
            val task = taskTable[id] ?: continue
            if (task.state.isTerminal) continue
            taskTable[id] = legacyConnectionLost(task)
            val legacyID = task.legacyTransferId ?: continue
            // Cancel and then dismiss, so the legacy engine both stops the transfer and forgets
            // it.
            legacy.cancel(legacyID)
            legacy.dismiss(legacyID)
        }
    }
    // Marks a legacy task as failed by a lost connection, counting one failed file and clearing its speed and ETA.
    private fun legacyConnectionLost(task: RemoteFileTask): RemoteFileTask =
        task.copy(
            state = RemoteFileTaskState.Failed(RemoteFileFailure.ConnectionLost),
            failedFileCount = 1,
            bytesPerSecond = 0.0,
            etaSeconds = null,
        )
    fun suspendTasks() {
        inbox.trySend(Inbound.Suspend)
    }
    fun close() {
        inbox.trySend(Inbound.Close)
    }
    /**
     * Detaches first so running work stands down, then marks every unfinished task Paused. After a
     * V1 link, detachNow has already failed those tasks, so they stay Failed here.
     */
    private fun suspendNow() {
        if (closed) return
        detachNow()
        for (id in order) {
            val task = taskTable[id] ?: continue
            // Only the task state changes; file rows keep their progress so resumed downloads can
            // continue from their partial files.
            if (!task.state.isTerminal) taskTable[id] = task.copy(state = RemoteFileTaskState.Paused)
        }
        notifyChange()
    }
    /**
     * suspendNow runs before closed is set, since it returns early on a closed engine. Cancelling
     * the scope also cancels the inbox consumer running this call, so nothing after it in the
     * drain loop runs again.
     */
    private fun closeNow() {
        if (closed) return
        suspendNow()
        closed = true
        legacy.close()
        inbox.close()
        outbox.close()
        ticker?.cancel()
        scope.cancel()
    }
    /**
     * V1 frames go to the legacy engine as raw bytes; V2 frames that fail to decode are dropped
     * without a reply.
     */
    private suspend fun process(data: ByteArray) {
        if (closed) return
        if (version == RemoteFileTransferProtocolVersion.V1) {
            legacy.receive(data)
            return
        }
        val frame = try { RemoteFileFrameCodec.decode(data) } catch (_: Exception) { return }
        when (frame) {
            is RemoteFileFrame.Message -> handle(frame.message)
            is RemoteFileFrame.Chunk -> receiveChunk(frame.id, frame.offset, frame.payload)
        }
    }
    /**
     * Per-file replies are routed by file id through resolveReply; operation results are routed by
     * request id to opWaiters. Results for ids that no one is waiting on are dropped.
     */
    private suspend fun handle(message: RemoteFileMessage) {
        when (message) {
            is RemoteFileMessage.Accept -> resolveReply(message.id, Reply.Accepted(message.offset))
            is RemoteFileMessage.Reject -> resolveReply(message.id, Reply.Rejected(message.reason))
            is RemoteFileMessage.Skipped -> resolveReply(message.id, Reply.Skipped)
            is RemoteFileMessage.Done -> resolveReply(message.id, Reply.Done(message.savedName))
            is RemoteFileMessage.Put -> resolveReply(message.put.id, Reply.PutReply(message.put))
            is RemoteFileMessage.Eof -> finishIncoming(message.id, message.sha256)
            is RemoteFileMessage.Pause -> {
                // The peer paused: the download record is closed but its partial file is kept for
                // resuming.
                incoming.remove(message.id)?.close()
                resolveReply(message.id, Reply.Paused)
            }
            is RemoteFileMessage.Cancel -> {
                incoming.remove(message.id)?.close()
                // On cancel the partial and its metadata are deleted even when no incoming record
                // was open.
                removePartial(message.id)
                resolveReply(message.id, Reply.Cancelled)
            }
            is RemoteFileMessage.Failed -> {
                // Partial data is deleted only when a download record was open for this id.
                incoming.remove(message.id)?.let { item ->
                    item.close()
                    removePartial(message.id)
                }
                resolveReply(message.id, Reply.Failed(message.reason))
            }
            is RemoteFileMessage.Hashing -> {
                // The peer is still hashing: extend the reply deadline and record the activity.
                waiters[message.id]?.let { it.deadline = nowMillis() + it.timeoutMillis }
                // Counting hashing as progress keeps downloadFile's stall loop from giving up
                // while the peer is still busy.
                incoming[message.id]?.let { it.progressMark++ }
            }
            is RemoteFileMessage.LsResult -> opWaiters.remove(message.requestId)?.complete(OpReply.Page(RemoteFilePage(message.path, message.entries, message.offset, message.total)))
            is RemoteFileMessage.OpDone -> opWaiters.remove(message.requestId)?.complete(OpReply.OpDone(message.name))
            is RemoteFileMessage.ExistsResult -> opWaiters.remove(message.requestId)?.complete(OpReply.Existing(message.existing))
            is RemoteFileMessage.ScanResult -> opWaiters.remove(message.requestId)?.complete(OpReply.ScanPage(RemoteFileScanPage(message.items, message.offset, message.total)))
            is RemoteFileMessage.OpFailed -> opWaiters.remove(message.requestId)?.completeExceptionally(RemoteFileOperationException(message.reason, (message.failedNames ?: emptyList())))
            else -> Unit
        }
    }

    companion object {
        private val gson = Gson()
        /**
         * Free space required beyond the bytes still to arrive. Example: a 1,000 MiB file resuming
         * at 200 MiB needs 800 + 256 = 1,056 MiB available.
         */
        private const val DiskSafetyBytes = 256L * 1024 * 1024
        private const val MAXIMUM_BUFFERED_FRAMES = 64
        /**
         * Uses System.nanoTime, so it only measures intervals and is unaffected by wall-clock
         * changes.
         */
        private fun nowMillis(): Long = System.nanoTime() / 1_000_000L

        private fun sha256Digest(): MessageDigest = MessageDigest.getInstance("SHA-256")

        /**
         * 对输入流的前 [length] 字节做哈希。用循环读全——
         * [InputStream.read] 可以少返回。
         */
        internal fun hashPrefix(input: InputStream, length: Long, digest: MessageDigest): Boolean {
            val buffer = ByteArray(1 shl 20)
            var remaining = length
            while (remaining > 0) {
                val n = input.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
                if (n <= 0) return false // 数据不足 length 字节
                digest.update(buffer, 0, n)
                remaining -= n
            }
            return true
        }

        /** [InputStream.read] 可以一次返回少于请求的字节；循环读直到填满或遇到 EOF。 */
        internal fun readFully(input: InputStream, buffer: ByteArray, count: Int): Int {
            var read = 0
            while (read < count) {
                val n = input.read(buffer, read, count - read)
                if (n < 0) break
                read += n
            }
            return read
        }

        /**
         * Two lower-case hex digits per byte, so a SHA-256 digest becomes 64 characters;
         * finishIncoming compares this string exactly with the peer's.
         */
        private fun hex(bytes: ByteArray): String = bytes.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
    }
    /**
     * Decides whether an offered download may start and where. The order is: conflict check, reuse
     * or reset the partial, disk-space check, rehash any kept prefix, then open the partial for
     * writing. Any exception along the way becomes a Rejected carrying the mapped failure.
     */
    private suspend fun prepareIncoming(put: RemoteFilePut, task: UUID): Prepared = withContext(blocking) {
        try {
            when (downloads.probe(put.rel)) {
                RemoteFileLocalEntry.Missing -> Unit
                // An existing directory with Skip is skipped and with Overwrite is rejected as
                // Exists; only KeepBoth falls through.
                RemoteFileLocalEntry.Directory -> if (put.conflict != RemoteFileConflictStrategy.KeepBoth) {
                    if (put.conflict == RemoteFileConflictStrategy.Skip) {
                        return@withContext Prepared.Skipped
                    }
                    return@withContext Prepared.Rejected(RemoteFileFailure.Exists)
                }
                // An existing file is skipped only under Skip; Overwrite and KeepBoth go on, and
                // deliver handles the name clash.
                RemoteFileLocalEntry.File -> if (put.conflict == RemoteFileConflictStrategy.Skip) {
                    return@withContext Prepared.Skipped
                }
            }
            val dir = downloads.partials
            if (!dir.isDirectory && !dir.mkdirs()) throw IOException("partials_unavailable")
            val part = partialFile(put.id)
            val meta = metaFile(put.id)
            // A missing or unreadable metadata file yields null, which rules out resuming.
            val savedMeta = runCatching {
                gson.fromJson(meta.readText(), JsonObject::class.java)
            }.getOrNull()
            val partialSize = if (part.isFile) part.length() else -1L
            // Resuming needs a partial no longer than the offered file and metadata matching the
            // offer's size and modification time. Example: offer size 1,000 with a 400-byte
            // partial and matching metadata resumes at 400; a 1,200-byte partial starts over.
            val canResume = savedMeta != null && partialSize in 0..put.size &&
                savedMeta.runCatching {
                    get("size").asLong == put.size && get("modifiedMs").asLong == put.modifiedMs
                }.getOrDefault(false)
            // Starting over deletes the old partial and writes fresh metadata, so a later attempt
            // can resume from this one.
            val offset = if (canResume) partialSize else {
                part.delete()
                meta.writeText(JsonObject().apply {
                    addProperty("createdMs", System.currentTimeMillis())
                    addProperty("modifiedMs", put.modifiedMs)
                    addProperty("size", put.size)
                }.toString())
                0L
            }
            val availableBytes = downloads.availableBytes()
            val needed = put.size - offset + DiskSafetyBytes
            // A null free-space figure skips the check.
            if (availableBytes != null && availableBytes < needed) {
                return@withContext Prepared.Rejected(RemoteFileFailure.DiskFull)
            }
            if (!part.exists() && !part.createNewFile()) {
                return@withContext Prepared.Rejected(RemoteFileFailure.PermissionDenied)
            }
            val digest = sha256Digest()
            // The configured delay applies only when a prefix must be rehashed.
            if (offset > 0 && config.prefixHashDelayMillis > 0) delay(config.prefixHashDelayMillis)
            // The kept prefix is read back into the digest so the final hash covers the whole
            // file; a partial shorter than the offset fails as IoError.
            if (offset > 0 && !part.inputStream().use { hashPrefix(it, offset, digest) }) {
                return@withContext Prepared.Rejected(RemoteFileFailure.IoError)
            }
            val output = RandomAccessFile(part, "rw")
            try {
                // setLength trims anything past the offset, and seek puts the next write exactly
                // at the expected position.
                output.setLength(offset)
                output.seek(offset)
            } catch (error: Exception) {
                output.close()
                throw error
            }
            // The record starts with expected set to the resume offset, which the Accept reply
            // sends to the peer.
            Prepared.Accepted(Incoming(put.id, put, part, output, digest, offset, task))
        } catch (error: Exception) {
            Prepared.Rejected(RemoteFileTransferEngine.failure(error))
        }
    }
    /**
     * Chunks must arrive in order without gaps; each write goes to the file's current position,
     * which stays equal to expected.
     */
    private fun receiveChunk(id: UUID, offset: Long, payload: ByteArray) {
        val item = incoming[id] ?: return
        val output = item.output ?: return
        val end = offset + payload.size
        // A sum smaller than the offset means the Long overflowed, so the chunk is treated as
        // malformed.
        if (end < offset) {
            failIncoming(id, RemoteFileFailure.ProtocolError)
            return
        }
        // A chunk lying wholly before the expected offset was already received and is ignored.
        if (offset < item.expected && end <= item.expected) return
        // Any gap, overlap past expected, or write past the offered size fails the whole file.
        // Example: with expected 1,000 and size 1,500, a chunk at 1,200 or one ending at 1,600
        // fails.
        if (offset != item.expected || end > item.put.size) {
            failIncoming(id, RemoteFileFailure.ProtocolError)
            return
        }
        try {
            output.write(payload)
        } catch (error: Exception) {
            // Only a disk-full failure keeps its own reason; every other write error is reported
            // as IoError.
            val reason = RemoteFileTransferEngine.failure(error)
            failIncoming(
                id,
                if (reason == RemoteFileFailure.DiskFull) RemoteFileFailure.DiskFull
                else RemoteFileFailure.IoError,
            )
            return
        }
        // The digest and expected offset advance only after the write succeeds, so they always
        // match what is on disk.
        item.digest.update(payload)
        item.expected = end
        item.progressMark++
        addProgress(item.task, id, end)
    }
    /**
     * Closes and forgets the record, deletes the partial, tells the peer, and settles the local
     * waiter, all with the same reason. Nothing happens when no record is open.
     */
    private fun failIncoming(id: UUID, reason: RemoteFileFailure) {
        val item = incoming.remove(id) ?: return
        item.close()
        removePartial(id)
        fireAndForget(RemoteFileMessage.Failed(id, reason))
        resolveReply(id, Reply.Failed(reason))
    }
    /**
     * Checks that the byte count equals the offered size, then compares the digest. The record is
     * removed only after both checks pass; failIncoming removes it on failure.
     */
    private suspend fun finishIncoming(id: UUID, digest: String) {
        val item = incoming[id] ?: return
        if (item.expected != item.put.size) {
            failIncoming(id, RemoteFileFailure.ProtocolError)
            return
        }
        // The file handle is closed before the partial is handed to deliver.
        item.close()
        val actual = hex(item.digest.digest())
        if (actual != digest) {
            failIncoming(id, RemoteFileFailure.HashMismatch)
            return
        }
        incoming.remove(id)
        val put = item.put
        // Delivery runs off the serial thread, and other engine work can interleave while it runs;
        // exceptions are kept as a failed Result.
        val delivery = withContext(blocking) {
            runCatching { downloads.deliver(item.part, put.rel, put.conflict, put.modifiedMs) }
        }
        delivery.fold(
            onSuccess = { result ->
                metaFile(id).delete()
                if (result == null) {
                    fireAndForget(RemoteFileMessage.Skipped(id))
                    resolveReply(id, Reply.Skipped)
                } else {
                    // The peer gets a sanitized form of the saved name, while the local reply
                    // keeps the name and URI as delivered.
                    fireAndForget(RemoteFileMessage.Done(id, RemoteFileNaming.sanitized(result.savedName)))
                    resolveReply(id, Reply.Done(result.savedName, result.localUri))
                }
            },
            onFailure = { error ->
                removePartial(id)
                val reason = RemoteFileTransferEngine.failure(error)
                fireAndForget(RemoteFileMessage.Failed(id, reason))
                resolveReply(id, Reply.Failed(reason))
            },
        )
    }

    // Streams a local file to the remote end: opens the source, hashes and skips to the resume offset,
    // sends chunk frames and the end-of-file message, and reports how the transfer ended.
    private suspend fun streamFile(
        id: UUID,
        source: RemoteFileLocalSource,
        size: Long,
        offset: Long,
        run: Long,
        epoch: Long,
        progress: (Long) -> Unit,
    ): StreamOutcome {
        // Opening the source runs on the blocking dispatcher; if it fails, the stream ends as
        // Failed with the mapped reason.
        val stream = withContext(blocking) { runCatching { source.open() } }
            .getOrElse { return StreamOutcome.Failed(RemoteFileTransferEngine.failure(it)) }
        try {
            val digest = sha256Digest()
            // When resuming, the first offset bytes are read and hashed but not sent, so the final
            // digest still covers the whole file; a false result means the transfer cannot resume.
            if (offset > 0L) {
                val skippable =
                    withHashingKeepalive(id, epoch) {
                        withContext(blocking) { hashPrefixOrFalse(stream, offset, digest) }
                    }
                if (!skippable) return StreamOutcome.Failed(RemoteFileFailure.NotResumable)
            }
            // Ownership is rechecked after every suspension, since a pause, cancel or link drop
            // may have removed this run meanwhile.
            if (!owns(id, run)) return StreamOutcome.Interrupted
            // Reads in 256 KiB blocks and sends 16 KiB chunks. Example: 600 KiB from offset 0
            // reads 256, 256 and 88 KiB; the last block goes out as five 16 KiB chunks and one 8
            // KiB chunk.
            val buffer = ByteArray(256 * 1024)
            var sent = offset
            while (sent < size) {
                if (!owns(id, run)) return StreamOutcome.Interrupted
                val want = minOf(buffer.size.toLong(), size - sent).toInt()
                val read = withContext(blocking) { readBlock(stream, buffer, want) }
                // A block shorter than requested ends the stream as NotResumable.
                if (read != want) return StreamOutcome.Failed(RemoteFileFailure.NotResumable)
                digest.update(buffer, 0, read)
                var chunkOffset = 0
                while (chunkOffset < read) {
                    if (!owns(id, run)) return StreamOutcome.Interrupted
                    // resolveReply parks replies here while no waiter exists, so a peer answer
                    // that comes mid-stream is picked up before the next chunk.
                    val early = earlyReplies[id]
                    if (early != null && early is Reply.Failed || early is Reply.Rejected ||
                        early == Reply.Cancelled || early == Reply.Paused || early == Reply.LinkLost
                    ) {
                        earlyReplies.remove(id)
                        return StreamOutcome.Answered(early!!)
                    }
                    val chunkSize = minOf(16 * 1024, read - chunkOffset)
                    val frame =
                        try {
                            RemoteFileFrameCodec.encodeChunk(
                                id,
                                sent,
                                buffer.copyOfRange(chunkOffset, chunkOffset + chunkSize),
                            )
                        } catch (_: Exception) {
                            return StreamOutcome.Failed(RemoteFileFailure.ProtocolError)
                        }
                    // Passing the run makes sendFrame stop retrying as soon as this run loses
                    // ownership.
                    if (sendFrame(frame, epoch, id to run) != SendOutcome.Sent) {
                        return StreamOutcome.Interrupted
                    }
                    chunkOffset += chunkSize
                    sent += chunkSize
                    if (!owns(id, run)) return StreamOutcome.Interrupted
                    // Progress is reported as the absolute byte position reached, including the
                    // skipped resume prefix.
                    progress(sent)
                }
            }
            // The end-of-file message carries the hex SHA-256 of the whole file, bytes 0 to size.
            val eof = RemoteFileMessage.Eof(id, hex(digest.digest()))
            if (sendFileMessage(eof, epoch) != SendOutcome.Sent) return StreamOutcome.Interrupted
            return StreamOutcome.Sent
        } finally {
            // The stream is closed on every exit, including failures.
            withContext(blocking) { stream.close() }
        }
    }
    private enum class SendOutcome { Sent, LinkLost }

    /**
     * False both when another run took over the file and when the entry was cleared by
     * interruptLink or interruptCurrentFile.
     */
    private fun owns(id: UUID, run: Long): Boolean = runs[id] == run
    // While hashing, periodically tells the peer that the task is still alive.
    private suspend fun <T> withHashingKeepalive(id: UUID?, epoch: Long, body: suspend () -> T): T {
        // A null id runs the body with no keepalive; downloadFile passes null when no metadata
        // file exists, so no prefix will be rehashed.
        if (id == null) return body()
        // The first Hashing notice goes out after one interval, then one per interval, until the
        // body finishes or the link epoch changes.
        val keepalive = scope.launch {
            delay(config.hashingKeepaliveMillis)
            while (epoch == linkEpoch && sender != null) {
                outbox.trySend(RemoteFileMessage.Hashing(id) to epoch)
                delay(config.hashingKeepaliveMillis)
            }
        }
        try {
            return body()
        } finally {
            keepalive.cancel()
        }
    }
    /**
     * Tagged with the current epoch, so the message is dropped if the link changes before the
     * outbox sends it.
     */
    private fun fireAndForget(message: RemoteFileMessage) {
        outbox.trySend(message to linkEpoch)
    }
    /**
     * A message that cannot be encoded is reported as LinkLost, so callers treat it like a dropped
     * link.
     */
    private suspend fun sendFileMessage(message: RemoteFileMessage, epoch: Long): SendOutcome {
        val bytes = try {
            RemoteFileFrameCodec.encode(message)
        } catch (e: Exception) {
            return SendOutcome.LinkLost
        }
        return sendFrame(bytes, epoch, null)
    }
    /**
     * Retries every 4 ms while the sender declines the frame, rechecking link, epoch and ownership
     * each round, so a stalled send ends as soon as its link or run is gone.
     */
    private suspend fun sendFrame(data: ByteArray, epoch: Long, run: Pair<UUID, Long>?): SendOutcome {
        while (true) {
            val sender = this.sender
            if (closed || sender == null || linkEpoch != epoch) return SendOutcome.LinkLost
            if (run != null && !owns(run.first, run.second)) return SendOutcome.LinkLost
            val sent = try {
                sender.send(data)
            } catch (e: Exception) {
                // ensureActive rethrows if this coroutine was cancelled; otherwise a throwing
                // sender is taken as a dead link and detached, but only if that link is still the
                // current one.
                coroutineContext.ensureActive()
                if (linkEpoch == epoch) detachNow()
                return SendOutcome.LinkLost
            }
            if (sent) return SendOutcome.Sent
            // The sender did not take the frame; try again shortly.
            delay(4L)
        }
    }
    /**
     * Returns a reply that already arrived; otherwise registers a waiter, and any older waiter for
     * the same id gets Cancelled. Example: a 30 s timeout with a hashing notice at 20 s moves the
     * deadline to 50 s, so the loop waits another 20 s after the first wait expires.
     */
    private suspend fun awaitReply(id: UUID, timeoutMillis: Long): Reply {
        earlyReplies.remove(id)?.let { return it }
        val waiter = Waiter(CompletableDeferred(), timeoutMillis)
        waiters.put(id, waiter)?.reply?.complete(Reply.Cancelled)
        while (true) {
            // The deadline may be pushed back while waiting, so it is re-read on every round.
            val remaining = waiter.deadline - nowMillis()
            if (remaining <= 0L) {
                // Past the deadline, an unanswered waiter times out and is removed only if it is
                // still the one registered; a reply that landed at the last moment is still
                // returned.
                if (!waiter.reply.isCompleted) {
                    if (waiters[id] === waiter) waiters.remove(id)
                    return Reply.Timeout
                }
                return waiter.reply.await()
            }
            val reply = withTimeoutOrNull(remaining) { waiter.reply.await() }
            if (reply != null) return reply
        }
    }
    /**
     * A reply goes to the waiter if one exists, is parked in earlyReplies if a run owns the file,
     * and is otherwise dropped.
     */
    private fun resolveReply(id: UUID, reply: Reply) {
        val waiter = waiters.remove(id)
        if (waiter != null) {
            waiter.reply.complete(reply)
            return
        }
        if (runs[id] != null) {
            earlyReplies[id] = reply
        }
    }
    /**
     * Parked early replies are cleared too, since they belong to the link that is being torn down.
     */
    private fun resolveAllWaiters(reply: Reply) {
        val pending = waiters.values.toList()
        waiters.clear()
        earlyReplies.clear()
        for (waiter in pending) {
            waiter.reply.complete(reply)
        }
    }
    private fun legacyRootPath(root: RemoteFileRoot): String = "/" + root.raw

    /**
     * Runs on the serial dispatcher like every public operation. On V1 the legacy listing is used;
     * on V2 a listing of the empty path also refreshes rootTargets from the entries' targets.
     */
    suspend fun list(path: String, offset: Int): RemoteFilePage = withContext(serial) {
        if (awaitVersion() == RemoteFileTransferProtocolVersion.V1) return@withContext legacyList(path)
        if (!RemoteFilePath.isValidWirePath(path) || offset < 0) {
            throw RemoteFileTransferException(RemoteFileFailure.InvalidName, null)
        }
        val page = (request { id -> RemoteFileMessage.Ls(id, path, offset) } as? OpReply.Page)?.page
            ?: throw RemoteFileTransferException(RemoteFileFailure.ProtocolError, null)
        if (path.isEmpty()) rootTargets = page.entries.mapNotNull(RemoteFileEntry::target).toSet()
        page
    }
    /**
     * Drops the last segment. Example: "a/b/c" gives "a/b", "a" gives "" and "" gives null, the
     * root having no parent.
     */
    suspend fun parentPath(path: String): String? = withContext(serial) {
        if (path.isEmpty()) null else path.substringBeforeLast('/', "")
    }
    /**
     * The host may report a different created name; the requested name is returned when it reports
     * none.
     */
    suspend fun makeDirectory(parent: String, name: String): String = withContext(serial) {
        requireMutation(parent)
        if (!RemoteFileNaming.isValidWireName(name)) {
            throw RemoteFileTransferException(RemoteFileFailure.InvalidName, null)
        }
        val done = request { id -> RemoteFileMessage.Mkdir(id, parent, name) } as? OpReply.OpDone
            ?: throw RemoteFileTransferException(RemoteFileFailure.ProtocolError, null)
        done.name ?: name
    }
    /**
     * Only the request's success matters; the reply content is not used, and failures propagate
     * from request.
     */
    suspend fun rename(parent: String, from: String, to: String) {
        withContext(serial) {
            requireMutation(parent)
            if (!RemoteFileNaming.isValidWireName(from) || !RemoteFileNaming.isValidWireName(to)) {
                throw RemoteFileTransferException(RemoteFileFailure.InvalidName, null)
            }
            request { id -> RemoteFileMessage.Rename(id, parent, from, to) }
        }
    }
    /**
     * Sends paths in batches and stops at the first failing batch, so earlier batches are already
     * applied. Example: 1,000 paths go as 400, 400 and 200. Failures always surface as
     * RemoteFileOperationException, keeping failedNames when the host gave them.
     */
    suspend fun delete(paths: List<String>) {
        withContext(serial) {
            // Deletion is only supported on V2.
            if (awaitVersion() != RemoteFileTransferProtocolVersion.V2) {
                throw RemoteFileOperationException(RemoteFileFailure.Unsupported)
            }
            if (paths.isEmpty() || paths.any { it.isEmpty() }) {
                // An empty path is the root, which is never deleted.
                throw RemoteFileOperationException(RemoteFileFailure.Forbidden)
            }
            try {
                // Delete in batches of 400 paths.
                paths.chunked(400).forEach { chunk ->
                    request(true) { id -> RemoteFileMessage.Delete(id, chunk) }
                }
            } catch (exception: RemoteFileOperationException) {
                throw exception
            } catch (exception: RemoteFileTransferException) {
                throw RemoteFileOperationException(exception.reason)
            }
        }
    }

    /**
     * Invalid and duplicate names are dropped before asking; an empty cleaned list sends no
     * request and returns an empty list.
     */
    suspend fun existingNames(directory: String, names: List<String>): List<String> =
        withContext(serial) {
            if (awaitVersion() != RemoteFileTransferProtocolVersion.V2) {
                throw RemoteFileTransferException(RemoteFileFailure.Unsupported)
            }
            if (directory.isEmpty()) throw RemoteFileTransferException(RemoteFileFailure.Forbidden)
            val clean = names.filter(RemoteFileNaming::isValidWireName).distinct()
            val found = mutableListOf<String>()
            // Names are queried in batches of at most 400 per request.
            for (chunk in clean.chunked(400)) {
                val reply = request { id ->
                    RemoteFileMessage.Exists(id, directory, chunk)
                } as? OpReply.Existing
                    ?: throw RemoteFileTransferException(RemoteFileFailure.ProtocolError)
                val chunkFound = reply.names ?: throw RemoteFileTransferException(
                    RemoteFileFailure.ProtocolError,
                )
                found += chunkFound
            }
            found
        }
    /**
     * Checks the local download target only, on the blocking dispatcher rather than the serial
     * one; names that fail validation are never reported as existing.
     */
    suspend fun existingDownloads(names: List<String>): List<String> =
        withContext(blocking) {
            names.filter { name ->
                RemoteFileNaming.isValidWireName(name) &&
                    downloads.probe(listOf(name)) != RemoteFileLocalEntry.Missing
            }
        }
    /**
     * Follows pages until nextOffset is null, collecting every item; a reply of the wrong type
     * fails the whole scan.
     */
    private suspend fun scan(path: String): List<RemoteFileScanItem> {
        val output = mutableListOf<RemoteFileScanItem>()
        var offset: Int? = 0
        while (offset != null) {
            val start = offset
            val page = (request { id ->
                RemoteFileMessage.Scan(id, path, start)
            } as? OpReply.ScanPage)?.page
                ?: throw RemoteFileTransferException(RemoteFileFailure.ProtocolError)
            output += page.items
            offset = page.nextOffset
        }
        return output
    }
    /**
     * Mutations need V2 and a non-empty parent, since the empty path is the root listing.
     */
    private suspend fun requireMutation(parent: String) {
        if (awaitVersion() != RemoteFileTransferProtocolVersion.V2) {
            throw RemoteFileTransferException(RemoteFileFailure.Unsupported)
        }
        if (parent.isEmpty()) throw RemoteFileTransferException(RemoteFileFailure.Forbidden)
    }
    /**
     * Waits at most the request timeout for negotiation; if no version came, a dropped link
     * reports ConnectionLost and a live one reports Timeout.
     */
    private suspend fun awaitVersion(): RemoteFileTransferProtocolVersion {
        if (closed) throw RemoteFileTransferException(RemoteFileFailure.Unsupported)
        if (sender == null) {
            throw RemoteFileTransferException(RemoteFileFailure.ConnectionLost)
        }
        version?.let { return it }
        withTimeoutOrNull(config.requestTimeoutMillis) { versionSignal.await() }
        return version ?: throw RemoteFileTransferException(
            if (sender == null) {
                RemoteFileFailure.ConnectionLost
            } else {
                RemoteFileFailure.Timeout
            },
        )
    }

    /**
     * The waiter is registered before the send is launched so a fast reply finds it. Sending in
     * its own coroutine lets the caller time out even while the send keeps retrying. On timeout
     * the waiter is removed, and a reply that comes later is dropped.
     */
    private suspend fun request(detailed: Boolean = false, make: (UUID) -> RemoteFileMessage): OpReply {
        if (closed) throw RemoteFileTransferException(RemoteFileFailure.Unsupported)
        if (sender == null) throw RemoteFileTransferException(RemoteFileFailure.ConnectionLost)
        val id = UUID.randomUUID()
        val epoch = linkEpoch
        val deferred = CompletableDeferred<OpReply>()
        opWaiters[id] = deferred
        scope.launch {
            val outcome = sendFileMessage(message = make(id), epoch = epoch)
            if (outcome == SendOutcome.LinkLost) {
                opWaiters.remove(id)?.completeExceptionally(RemoteFileTransferException(RemoteFileFailure.ConnectionLost))
            }
        }
        try {
            return withTimeoutOrNull(timeMillis = config.requestTimeoutMillis) { deferred.await() } ?: run {
                opWaiters.remove(id)
                throw RemoteFileTransferException(RemoteFileFailure.Timeout)
            }
        } catch (failure: RemoteFileOperationException) {
            // Callers asking for detail get the operation failure itself; others get only its reason.
            if (detailed) throw failure
            throw RemoteFileTransferException(failure.reason)
        }
    }
    /**
     * Sums doneFileCount only over tasks whose overall state is Done, so files finished inside
     * failed or cancelled tasks are not counted.
     */
    fun completedFileCount(tasks: List<RemoteFileTask> = this.tasks.value): Int = tasks
        .filter { it.state == RemoteFileTaskState.Done }
        .sumOf { it.doneFileCount }
    /**
     * Every request becomes a task, even an invalid one, which is added already Failed with
     * failedFileCount 1. Capability limits apply only when capabilities are known; before
     * negotiation, folders and any size are accepted.
     */
    suspend fun upload(requests: List<RemoteFileUploadRequest>): List<UUID> = withContext(serial) {
        if (closed) {
            return@withContext emptyList()
        }
        requests.map { request ->
            val source = request.source
            val capabilities = mutableCapabilities.value
            var state = if (source.isDirectory && capabilities != null && !capabilities.canSendFolders) {
                RemoteFileTaskState.Failed(RemoteFileFailure.Unsupported)
            } else {
                RemoteFileTaskState.Waiting
            }
            val maxFileBytes = capabilities?.maxFileBytes
            if (!source.isDirectory && maxFileBytes != null && source.size > maxFileBytes) {
                state = RemoteFileTaskState.Failed(RemoteFileFailure.TooLarge)
            }
            // Forbidden when the remote directory is not a valid path, or when it is empty without
            // usesReceiverDefault while choosing a destination is not known to be disabled; a null
            // capability counts as allowed.
            if (
                !RemoteFilePath.isValidWirePath(request.remoteDirectory) ||
                request.remoteDirectory.isEmpty() && !request.usesReceiverDefault && capabilities?.canChooseDestination != false
            ) {
                state = RemoteFileTaskState.Failed(RemoteFileFailure.Forbidden)
            }
            val task = RemoteFileTask(
                id = UUID.randomUUID(),
                direction = RemoteFileTaskDirection.Upload,
                name = source.name,
                isDirectory = source.isDirectory,
                sourcePath = source.displayPath,
                destinationPath = request.remoteDirectory,
                conflict = request.conflict,
                state = state,
                totalBytes = if (source.isDirectory) 0L else source.size,
                transferredBytes = 0L,
                fileCount = if (source.isDirectory) 0 else 1,
                doneFileCount = 0,
                failedFileCount = if (state.isTerminal) 1 else 0,
                skippedFileCount = 0,
                localSource = source,
            )
            add(task)
            task.id
        }.also {
            notifyChange()
            schedule()
        }
    }
    /**
     * A single valid file gets its one file row now; directories and invalid names get none, so
     * runTask plans them through a remote scan.
     */
    suspend fun download(requests: List<RemoteFileDownloadRequest>): List<UUID> = withContext(serial) {
        if (closed) {
            return@withContext emptyList()
        }
        requests.map { request ->
            var state: RemoteFileTaskState = RemoteFileTaskState.Waiting
            if (request.isDirectory && mutableCapabilities.value?.canSendFolders == false) {
                state = RemoteFileTaskState.Failed(RemoteFileFailure.Unsupported)
            }
            if (request.remotePath.isEmpty() || !RemoteFilePath.isValidWirePath(request.remotePath)) {
                state = RemoteFileTaskState.Failed(RemoteFileFailure.Forbidden)
            }
            val name = RemoteFilePath.lastComponent(request.remotePath)
            val downloadFiles = if (request.isDirectory || !RemoteFileNaming.isValidWireName(name)) {
                emptyList()
            } else {
                listOf(
                    RemoteFileTaskFile(
                        id = UUID.randomUUID(),
                        rel = listOf(name),
                        isDirectory = false,
                        sourcePath = request.remotePath,
                        size = request.size,
                        modifiedMs = request.modifiedMs,
                        transferred = 0L,
                        state = RemoteFileTaskFileState.Pending,
                    ),
                )
            }
            val task = RemoteFileTask(
                id = UUID.randomUUID(),
                direction = RemoteFileTaskDirection.Download,
                name = name,
                isDirectory = request.isDirectory,
                sourcePath = request.remotePath,
                destinationPath = downloads.displayPath,
                conflict = request.conflict,
                state = state,
                totalBytes = if (request.isDirectory) 0L else request.size,
                transferredBytes = 0L,
                fileCount = if (request.isDirectory) 0 else 1,
                doneFileCount = 0,
                failedFileCount = if (state.isTerminal) 1 else 0,
                skippedFileCount = 0,
                files = downloadFiles,
            )
            add(task)
            task.id
        }.also {
            notifyChange()
            schedule()
        }
    }
    /**
     * Both structures must change together: snapshots and scheduling iterate order and look ids up
     * in taskTable.
     */
    private fun add(task: RemoteFileTask) {
        taskTable[task.id] = task
        order.add(task.id)
    }
    /**
     * Pause, resume and cancel post their work to the serial scope and return at once, so the
     * change shows only in a later snapshot.
     */
    fun pause(id: UUID) {
        scope.launch {
            pauseNow(id)
            notifyChange()
        }
    }
    /**
     * Only waiting or active tasks pause. The state is set to Paused before the file is
     * interrupted, so the running loop sees a task no longer Transferring and leaves the state
     * alone.
     */
    private fun pauseNow(id: UUID) {
        if (mutableCapabilities.value?.canPause == false) return
        val current = taskTable[id] ?: return
        if (current.state != RemoteFileTaskState.Waiting && !current.state.isActive) return
        taskTable[id] = current.copy(state = RemoteFileTaskState.Paused)
        interruptCurrentFile(current, { RemoteFileMessage.Pause(it) }, Reply.Paused, discardPartial = false)
        meters[id]?.reset()
    }

    fun resume(id: UUID) {
        scope.launch {
            resumeNow(id)
            notifyChange()
            schedule()
        }
    }
    private fun resumeNow(id: UUID) {
        val task = taskTable[id] ?: return
        // Only a paused task can be resumed; it waits for the scheduler again.
        if (task.state == RemoteFileTaskState.Paused) {
            taskTable[id] = task.copy(state = RemoteFileTaskState.Waiting)
        }
    }
    fun cancel(id: UUID) {
        scope.launch {
            cancelNow(id)
            notifyChange()
            schedule()
        }
    }
    /**
     * Legacy tasks are cancelled in the legacy engine; its polling loop then sees the task already
     * terminal and stops.
     */
    private fun cancelNow(id: UUID) {
        val task = taskTable[id] ?: return
        if (task.state.isTerminal) return
        taskTable[id] = task.copy(
            state = RemoteFileTaskState.Cancelled,
            bytesPerSecond = 0.0,
            etaSeconds = null,
        )
        val legacyId = task.legacyTransferId
        if (legacyId != null) {
            legacy.cancel(legacyId)
            return
        }
        // A v2 task tells the agent to cancel the current file and drops its partial data.
        interruptCurrentFile(
            task = task,
            message = { RemoteFileMessage.Cancel(it) },
            reply = Reply.Cancelled,
            discardPartial = true,
        )
    }
    /** Repeats only the failed files of a failed task. */
    fun retry(id: UUID) {
        scope.launch {
            retryNow(id)
            notifyChange()
            schedule()
        }
    }
    /**
     * Failed rows go back to Pending with their partial data deleted; other rows keep their state.
     * For a task with no rows the failure count is zeroed by hand, because recount leaves row-less
     * tasks unchanged, and the task is planned again on its next run.
     */
    private fun retryNow(id: UUID) {
        val task = taskTable[id] ?: return
        if (task.state !is RemoteFileTaskState.Failed) return
        val reset = task.files.map { file ->
            if (file.state is RemoteFileTaskFileState.Failed) {
                // A failed file restarts from scratch, without its partial data.
                removePartial(file.id)
                file.copy(transferred = 0L, state = RemoteFileTaskFileState.Pending)
            } else {
                file
            }
        }
        val legacyId = task.legacyTransferId
        if (legacyId != null) {
            // The old legacy transfer is dismissed; runLegacyTask reuses a recorded transfer only
            // while the legacy engine still lists it and it has neither failed nor been cancelled.
            legacy.dismiss(legacyId)
        }
        taskTable[id] = recount(
            task.copy(
                state = RemoteFileTaskState.Waiting,
                failedFileCount = if (reset.isEmpty()) 0 else task.failedFileCount,
                files = reset,
            ),
        )
    }
    fun remove(id: UUID) {
        scope.launch {
            removeNow(id)
            notifyChange()
        }
    }
    /**
     * Only terminal tasks can be removed; the task, its meter and its place in order go together.
     */
    private fun removeNow(id: UUID) {
        val task = taskTable[id] ?: return
        if (!task.state.isTerminal) return // active tasks cannot be removed
        taskTable[id]?.legacyTransferId?.let { legacy.dismiss(it) }
        taskTable.remove(id)
        meters.remove(id)
        order.remove(id)
    }
    /** Pauses every task. */
    fun pauseAll() {
        scope.launch {
            // Each loop walks a copy of order, so tasks added or removed meanwhile do not disturb
            // the walk.
            for (id in order.toList()) pauseNow(id)
            notifyChange()
        }
    }
    /** Resumes every paused task and retries every failed one. */
    fun startAll() {
        scope.launch {
            for (id in order.toList()) {
                val state = taskTable[id]?.state
                when {
                    state == RemoteFileTaskState.Paused -> resumeNow(id)
                    state is RemoteFileTaskState.Failed -> retryNow(id)
                    else -> Unit
                }
            }
            notifyChange()
            schedule()
        }
    }
    /** Cancels every task that has not finished yet. */
    fun cancelAll() {
        scope.launch {
            for (id in order.toList()) cancelNow(id)
            notifyChange()
            schedule()
        }
    }
    /** Removes every terminal task from the visible list. */
    fun clearFinished() {
        scope.launch {
            // removeNow ignores unfinished tasks, so only terminal ones go.
            for (id in order.toList()) removeNow(id)
            notifyChange()
        }
    }
    /**
     * Forgets the current file's open data transfer and, on a v2 connection, sends [message] when
     * a transfer was open or [discardPartial] is set. With [discardPartial] the partial data of a
     * download is deleted as well. The file's pending control reply is settled with [reply].
     */
    private fun interruptCurrentFile(
        task: RemoteFileTask,
        message: (UUID) -> RemoteFileMessage,
        reply: Reply,
        discardPartial: Boolean = false,
    ) {
        // Does nothing while no file is current. Removing the run before settling the reply means
        // mapVerdict sees a Paused or Cancelled reply for a run it no longer owns and returns
        // Interrupted, so runTask returns without touching the state the caller already set.
        val fileId = task.currentFileId ?: return
        val owedTransfer = runs[fileId] != null || incoming[fileId] != null
        runs.remove(fileId)
        incoming.remove(fileId)?.close()
        if (discardPartial && task.direction == RemoteFileTaskDirection.Download) {
            removePartial(fileId)
        }
        // A message goes to the peer only on a live V2 link, and only if a transfer was open or
        // partial data is being discarded.
        if (sender != null && version == RemoteFileTransferProtocolVersion.V2 && (owedTransfer || discardPartial)) {
            fireAndForget(message(fileId))
        }
        resolveReply(fileId, reply)
    }

    // MARK: Scheduling
    /** Starts waiting tasks up to the per-direction limit of running tasks. */
    private fun schedule() {
        if (closed) return
        if (sender == null) return
        if (version == null) return
        for (direction in RemoteFileTaskDirection.entries) {
            var active = order.count { id ->
                taskTable[id]?.direction == direction &&
                    (runners[id] != null || taskTable[id]?.state?.isActive == true)
            }
            for (id in order.toList()) {
                if (active >= config.maximumRunningTasksPerDirection) break
                val task = taskTable[id] ?: continue
                if (task.direction != direction || task.state != RemoteFileTaskState.Waiting) continue
                if (runners[id] != null) continue
                runCounter += 1
                val token = runCounter
                // The runner is recorded before its coroutine is launched, so a schedule call made
                // while that coroutine is still queued does not start the same task twice.
                runners[id] = token
                scope.launch {
                    try {
                        runTask(id)
                    } finally {
                        if (runners[id] == token) runners.remove(id)
                        // Each finished runner reschedules, so the next waiting task starts
                        // without needing an outside event.
                        schedule()
                    }
                }
                active++
            }
        }
        startTicker()
    }

    private suspend fun runTask(id: UUID) {
        // The version at run time decides the path; V1 tasks are driven entirely by the legacy
        // engine.
        if (version == RemoteFileTransferProtocolVersion.V1) {
            runLegacyTask(id)
            return
        }
        val initial = taskTable[id] ?: return
        if (initial.state != RemoteFileTaskState.Waiting) return

        // Plan the files when the task was submitted without them.
        if (initial.files.isEmpty()) {
            val scanning = initial.copy(state = RemoteFileTaskState.Scanning)
            taskTable[id] = scanning
            notifyChange()
            // Planning can suspend for a long time; afterwards the task must still be Scanning,
            // since a pause, cancel or removal meanwhile wins over the plan's result.
            plan(scanning).onFailure { error ->
                val live = taskTable[id] ?: return
                if (live.state != RemoteFileTaskState.Scanning) return
                taskTable[id] = live.copy(
                    state = RemoteFileTaskState.Failed(RemoteFileTransferEngine.failure(error)),
                    failedFileCount = maxOf(1, live.failedFileCount),
                )
                notifyChange()
                return
            }.onSuccess { (name, files) ->
                val live = taskTable[id] ?: return
                if (live.state != RemoteFileTaskState.Scanning) return
                val planned = live.copy(name = name, files = files)
                taskTable[id] = recount(planned)
            }
        }

        val task = taskTable[id] ?: return
        // A task that was just planned is still Scanning, which is why Scanning is accepted here.
        if (task.state != RemoteFileTaskState.Waiting && task.state != RemoteFileTaskState.Scanning) return
        taskTable[id] = task.copy(state = RemoteFileTaskState.Transferring)
        meters[id] = RemoteFileSpeedMeter()
        notifyChange()
        startTicker()

        var index = 0
        // The loop reads the live task on every pass because rows may be replaced while a file
        // transfers, and it indexes rather than iterates for the same reason.
        while (true) {
            val current = taskTable[id] ?: return
            if (index >= current.files.size) break
            // A state change or link drop ends the loop; the remaining rows stay Pending for the
            // next run.
            if (current.state != RemoteFileTaskState.Transferring || sender == null) return
            val file = current.files[index]
            if (file.state != RemoteFileTaskFileState.Pending) {
                index++
                continue
            }

            // currentFileId lets pause and cancel find which file to interrupt.
            taskTable[id] = current.copy(currentFileId = file.id)
            val outcome = if (current.direction == RemoteFileTaskDirection.Upload) {
                uploadFile(id, index)
            } else {
                downloadFile(id, index)
            }
            val updated = taskTable[id] ?: return
            if (index >= updated.files.size) return
            val files = updated.files.toMutableList()
            when (outcome) {
                // Interrupted leaves the task state to whoever caused the interruption, such as
                // interruptLink setting it back to Waiting.
                FileOutcome.Interrupted -> return
                FileOutcome.Cancelled, FileOutcome.Paused -> {
                    val state = if (outcome == FileOutcome.Cancelled) RemoteFileTaskState.Cancelled else RemoteFileTaskState.Paused
                    val live = taskTable[id] ?: return
                    if (live.state == RemoteFileTaskState.Transferring) {
                        taskTable[id] = live.copy(state = state, bytesPerSecond = 0.0, etaSeconds = null)
                        meters[id]?.reset()
                        notifyChange()
                    }
                    return
                }
                is FileOutcome.Done -> {
                    // A finished row counts its full size as transferred.
                    files[index] = files[index].copy(
                        transferred = files[index].size,
                        state = RemoteFileTaskFileState.Done,
                    )
                    val savedName = outcome.savedName
                    var task = updated
                    if (updated.direction == RemoteFileTaskDirection.Download &&
                        files[index].rel.size == 1 && !files[index].isDirectory
                    ) {
                        // For a single-file download the task takes the saved name and its local
                        // URI.
                        task = task.copy(name = savedName, savedLocalUri = outcome.localUri)
                    }
                    if (updated.direction == RemoteFileTaskDirection.Upload && !updated.isDirectory) {
                        task = task.copy(name = savedName)
                    }
                    // Overwrite was requested but the file was saved under another name: remember that name.
                    if (updated.direction == RemoteFileTaskDirection.Download &&
                        !files[index].isDirectory && innerConflict(updated, files[index]) == RemoteFileConflictStrategy.Overwrite
                    ) {
                        val requested = files[index].rel.last()
                        // Saved names that differ from the requested name are kept in
                        // notOverwrittenNames for the user to see.
                        if (savedName != requested) {
                            task = task.copy(notOverwrittenNames = task.notOverwrittenNames + savedName)
                        }
                    }
                    taskTable[id] = recount(task.copy(files = files))
                    notifyChange()
                }
                FileOutcome.Skipped -> {
                    files[index] = files[index].copy(state = RemoteFileTaskFileState.Skipped)
                    taskTable[id] = recount(updated.copy(files = files))
                    notifyChange()
                }
                is FileOutcome.Failed -> {
                    files[index] = files[index].copy(
                        state = RemoteFileTaskFileState.Failed(outcome.reason),
                    )
                    taskTable[id] = recount(updated.copy(files = files))
                    notifyChange()
                }
            }
            index++
        }

        val end = taskTable[id] ?: return
        if (end.state != RemoteFileTaskState.Transferring) return
        // The first failed row's reason becomes the task's failure; with no failed row, skipped
        // rows still count as Done.
        val terminal = end.files.firstNotNullOfOrNull { (it.state as? RemoteFileTaskFileState.Failed)?.reason }
        taskTable[id] = end.copy(
            state = if (terminal != null) RemoteFileTaskState.Failed(terminal) else RemoteFileTaskState.Done,
            bytesPerSecond = 0.0,
            etaSeconds = null,
        )
        notifyChange()
        // Report the end of the task only when at least one file finished or failed.
        if (end.doneFileCount + end.failedFileCount > 0) {
            // The reported directory is the upload destination, or for downloads the remote parent
            // of the source.
            val relayUrl = if (end.direction == RemoteFileTaskDirection.Upload) end.destinationPath
            else RemoteFilePath.parent(end.sourcePath)
            fireAndForget(
                RemoteFileMessage.TaskEnd(
                    RemoteFileTaskEnd(
                        task = id,
                        direction = end.direction.hostDirection,
                        ok = end.doneFileCount,
                        failed = end.failedFileCount,
                        name = RemoteFileNaming.truncated(end.name, 255),
                        count = end.fileCount,
                        dir = relayUrl,
                    )
                )
            )
        }
    }
    /** Rollup over non-directory rows for bytes and the done and skipped counts; failures are counted over all rows. */
    private fun recount(task: RemoteFileTask): RemoteFileTask {
        if (task.files.isEmpty()) return task
        val rows = task.files.filter { !it.isDirectory }
        val total = rows.sumOf { it.size }
        val transferred = rows.sumOf {
            if (it.state == RemoteFileTaskFileState.Done) it.size else minOf(it.transferred, it.size)
        }
        return task.copy(
            totalBytes = total,
            transferredBytes = transferred,
            fileCount = rows.size,
            doneFileCount = rows.count { it.state == RemoteFileTaskFileState.Done },
            failedFileCount = task.files.count { it.state is RemoteFileTaskFileState.Failed },
            skippedFileCount = rows.count { it.state == RemoteFileTaskFileState.Skipped },
        )
    }

    /**
     * One enumerated entry with the path it is read from; local is set only for uploads.
     */
    private class PlannedItem(
        val item: RemoteFileScanItem,
        val sourcePath: String,
        val local: RemoteFileLocalSource?,
    )
    /**
     * Download: enumerate remotely via [scan].
     * Upload: walk the local tree.
     * Returns the resolved top-level name and the child rows.
     */
    private suspend fun plan(task: RemoteFileTask): Result<Pair<String, List<RemoteFileTaskFile>>> = runCatching {
        val planned = if (task.direction == RemoteFileTaskDirection.Upload) {
            val source = task.localSource
                ?: throw RemoteFileTransferException(RemoteFileFailure.NotFound)
            withContext(blocking) { enumerate(source) }
        } else {
            scan(task.sourcePath).map { item ->
                PlannedItem(
                    item = item,
                    sourcePath = item.rel.drop(1).fold(task.sourcePath) { path, segment ->
                        RemoteFilePath.appending(segment, path)
                    },
                    local = null,
                )
            }
        }
        /**
         * An empty enumeration fails the task as NotFound.
         */
        if (planned.isEmpty()) throw RemoteFileTransferException(RemoteFileFailure.NotFound)
        // A top-level directory's name is resolved against the destination; null means skip.
        var topName = planned.first().item.rel.first()
        if (planned.first().item.isDirectory) {
            // When the top directory is to be skipped, the plan has no rows; the task then ends
            // Done with no files and sends no TaskEnd.
            resolveTopName(topName, task)?.also { topName = it }
                ?: return@runCatching topName to emptyList()
        }
        /**
         * Directory rows are kept only when nothing lies below them. Example: for [top, a] with
         * [top, a, f] under it, only the file row remains, while an empty [top, e] stays as its
         * own row.
         */
        val directoriesWithChildren = planned.filter { it.item.rel.size > 1 }.map { it.item.rel.dropLast(1) }.toSet()
        val files = planned.mapNotNull { planned ->
            if (planned.item.isDirectory && planned.item.rel in directoriesWithChildren) return@mapNotNull null
            // The first segment is replaced by the resolved top name, so every row lands under the
            // name chosen for the destination.
            val rel = listOf(topName) + planned.item.rel.drop(1)
            RemoteFileTaskFile(
                id = UUID.randomUUID(),
                rel = rel,
                isDirectory = planned.item.isDirectory,
                sourcePath = planned.sourcePath,
                size = planned.item.size,
                modifiedMs = planned.item.modifiedMs,
                transferred = 0L,
                state = RemoteFileTaskFileState.Pending,
                local = planned.local,
            )
        }
        topName to files
    }
    /**
     * Walks the local tree depth-first, the parent before its children, turning each name into its
     * wire form.
     */
    private fun enumerate(source: RemoteFileLocalSource): List<PlannedItem> {
        val first = RemoteFileNaming.wireName(source.name)
        val result = mutableListOf<PlannedItem>()

        fun walk(source: RemoteFileLocalSource, rel: List<String>) {
            // Trees deeper than 64 levels fail as InvalidName.
            if (rel.size > 64) throw RemoteFileTransferException(RemoteFileFailure.InvalidName)
            result += PlannedItem(
                item = RemoteFileScanItem(
                    rel = rel,
                    isDirectory = source.isDirectory,
                    size = if (source.isDirectory) 0L else source.size,
                    modifiedMs = source.modifiedMs,
                ),
                sourcePath = source.displayPath,
                local = source,
            )
            if (source.isDirectory) source.children().forEach { child ->
                walk(child, rel + RemoteFileNaming.wireName(child.name))
            }
        }
        walk(source, listOf(first))
        return result
    }
    /**
     * One free top-level name in the destination (keep-both indexing, up to 40
     * candidates), or null = skip per the strategy. Download checks on the blocking
     * dispatcher; upload asks the remote unless the destination path is empty.
     */
    private suspend fun resolveTopName(name: String, task: RemoteFileTask): String? {
        // Up to 40 indexed candidates are checked at once; under KeepBoth, when all of them are
        // taken, planning fails as Exists.
        val candidates = (1..40).map { RemoteFileNaming.indexedName(name, it) }
        val taken = when (task.direction) {
            RemoteFileTaskDirection.Download -> withContext(blocking) {
                resolveTopName(candidates)
            }
            // An upload to an empty destination path treats no name as taken, so the original name
            // is kept.
            RemoteFileTaskDirection.Upload -> if (task.destinationPath.isEmpty()) emptySet()
                else existingNamesNow(task.destinationPath, candidates).toSet()
        }
        if (name !in taken) return name
        return when (task.conflict) {
            RemoteFileConflictStrategy.Overwrite -> name
            RemoteFileConflictStrategy.Skip -> null
            RemoteFileConflictStrategy.KeepBoth -> candidates.firstOrNull { it !in taken }
                ?: throw RemoteFileTransferException(RemoteFileFailure.Exists)
        }
    }
    /**
     * Unlike existingNames, this skips the version check and does no batching or filtering.
     */
    private suspend fun existingNamesNow(directory: String, names: List<String>): List<String> {
        val reply = request { id -> RemoteFileMessage.Exists(id, directory, names) }
        return (reply as? OpReply.Existing)?.names
            ?: throw RemoteFileTransferException(RemoteFileFailure.ProtocolError)
    }
    /** Strategy a child inside a just-produced top-level name runs under. */
    private fun innerConflict(task: RemoteFileTask, file: RemoteFileTaskFile): RemoteFileConflictStrategy {
        // A top-level row uses the task's strategy; below it Skip still applies to the whole tree,
        // and other strategies overwrite because the top name was already resolved.
        if (file.rel.size == 1) return task.conflict
        // Skip applies to the whole tree; an upload with an empty destination path keeps the task's strategy.
        if (task.conflict == RemoteFileConflictStrategy.Skip) return RemoteFileConflictStrategy.Skip
        if (task.direction == RemoteFileTaskDirection.Upload && task.destinationPath.isEmpty()) {
            return task.conflict
        }
        return RemoteFileConflictStrategy.Overwrite
    }

    /**
     * Uploads one file of a task under a fresh run: sends the put, waits for the peer's verdict,
     * streams the content once accepted, and releases the run on exit while it still owns it.
     */
    private suspend fun uploadFile(taskId: UUID, index: Int): FileOutcome {
        val task = taskTable[taskId] ?: return FileOutcome.Interrupted
        var file = task.files[index]
        val run = ++runCounter
        runs[file.id] = run
        earlyReplies.remove(file.id)
        try {
            val epoch = linkEpoch
            // An empty destination is sent as null.
            val destination = task.destinationPath.ifEmpty { null }
            val strategy = innerConflict(task, file)
            if (file.isDirectory) {
                val put = RemoteFilePut(file.id, taskId, destination, file.rel, true, 0L, file.modifiedMs, strategy)
                if (sendFileMessage(RemoteFileMessage.Put(put), epoch) != SendOutcome.Sent) return FileOutcome.Interrupted
                // A directory row needs only the peer's verdict on the put; no data is streamed.
                return mapVerdict(awaitReply(file.id, config.replyTimeoutMillis), file.id, run)
            }

            val local = file.local ?: return FileOutcome.Failed(RemoteFileFailure.NotFound)
            // The source is checked again right before sending, since it may have changed after
            // planning.
            val stat = withContext(blocking) { runCatching { local.stat() } }
            if (!owns(file.id, run)) return FileOutcome.Interrupted
            val current = stat.getOrElse { return FileOutcome.Failed(RemoteFileTransferEngine.failure(it)) }

            // The source changed since it was listed: take its new size and time, unless part of it was already sent.
            if (current.size != file.size || current.modifiedMs != file.modifiedMs) {
                // Once part of the file is on the other side, a changed source cannot resume: the
                // peer is told to cancel and the row fails as NotResumable.
                if (file.transferred > 0L) {
                    fireAndForget(RemoteFileMessage.Cancel(file.id))
                    return FileOutcome.Failed(RemoteFileFailure.NotResumable)
                }
                file = file.copy(size = current.size, modifiedMs = current.modifiedMs)
                val updated = file
                updateFile(taskId, index) { updated }
            }

            val put = RemoteFilePut(file.id, taskId, destination, file.rel, false, file.size, file.modifiedMs, strategy)
            if (sendFileMessage(RemoteFileMessage.Put(put), epoch) != SendOutcome.Sent) return FileOutcome.Interrupted
            val reply = awaitReply(file.id, config.replyTimeoutMillis)
            if (reply !is Reply.Accepted) return mapVerdict(reply, file.id, run)

            // The peer may not resume past the end of the file.
            if (reply.offset > file.size) {
                fireAndForget(RemoteFileMessage.Failed(file.id, RemoteFileFailure.ProtocolError))
                return FileOutcome.Failed(RemoteFileFailure.ProtocolError)
            }
            val offset = reply.offset
            if (!owns(file.id, run)) return FileOutcome.Interrupted
            // Progress jumps to the resume offset the peer accepted, before streaming starts.
            addProgress(taskId, file.id, offset)

            val fileId = file.id
            val streamed = streamFile(fileId, local, file.size, offset, run, epoch) { addProgress(taskId, fileId, it) }
            return when (streamed) {
                StreamOutcome.Interrupted -> FileOutcome.Interrupted
                is StreamOutcome.Answered -> mapVerdict(streamed.reply, fileId, run)
                is StreamOutcome.Failed -> {
                    fireAndForget(RemoteFileMessage.Failed(fileId, streamed.reason))
                    FileOutcome.Failed(streamed.reason)
                }
                // After end-of-file, the wait for the verdict uses the stall timeout rather than
                // the reply timeout.
                StreamOutcome.Sent -> mapVerdict(awaitReply(fileId, config.stallTimeoutMillis), fileId, run)
            }
        } finally {
            // The run is released only while still owned, so a newer attempt at the same file
            // keeps its entry.
            if (runs[file.id] == run) runs.remove(file.id)
        }
    }

    // endregion

    private suspend fun downloadFile(taskId: UUID, index: Int): FileOutcome {
        val task = taskTable[taskId] ?: return FileOutcome.Interrupted
        val file = task.files[index]
        val strategy = innerConflict(task, file)
        // Directory rows are created locally with no protocol exchange and finish with their last
        // path segment as the name.
        if (file.isDirectory) {
            val made = withContext(blocking) {
                runCatching { downloads.makeDirectory(file.rel) }
            }
            val error = made.exceptionOrNull()
            return if (error != null) FileOutcome.Failed(RemoteFileTransferEngine.failure(error)) else FileOutcome.Done(file.rel.last(), null)
        }
        val run = runCounter + 1
        runCounter = run
        runs[file.id] = run
        earlyReplies.remove(file.id)
        try {
            val epoch = linkEpoch
            // A Get is answered by a Put describing the file; any other reply is mapped to the
            // row's outcome.
            if (sendFileMessage(RemoteFileMessage.Get(file.id, taskId, file.sourcePath), epoch) != SendOutcome.Sent) {
                return FileOutcome.Interrupted
            }
            val reply = awaitReply(file.id, config.replyTimeoutMillis)
            val put = (reply as? Reply.PutReply)?.put ?: return mapVerdict(reply, file.id, run)
            if (!owns(file.id, run)) return FileOutcome.Interrupted
            // If the remote file changed, a started row fails and its partial is deleted; an
            // unstarted row takes the new size and time.
            if (put.size != file.size || put.modifiedMs != file.modifiedMs) {
                if (file.transferred > 0) {
                    fireAndForget(RemoteFileMessage.Cancel(file.id))
                    withContext(blocking) { removePartial(file.id) }
                    return FileOutcome.Failed(RemoteFileFailure.NotResumable)
                }
                updateFile(taskId, index) {
                    it.copy(size = put.size, modifiedMs = put.modifiedMs)
                }
            }
            // The put is rebuilt with this row's id, rel and strategy, keeping only the remote
            // size and time.
            val effective = RemoteFilePut(file.id, taskId, null, file.rel, false, put.size, put.modifiedMs, strategy)
            val preparedResult = withHashingKeepalive(
                file.id.takeIf { withContext(blocking) { metaFile(file.id).isFile } },
                epoch,
            ) {
                prepareIncoming(effective, taskId)
            }
            // If the file was interrupted or the link changed while preparing, the opened file is
            // closed and nothing is sent.
            if (!owns(file.id, run) || epoch != linkEpoch) {
                (preparedResult as? Prepared.Accepted)?.record?.close()
                return FileOutcome.Interrupted
            }
            when (preparedResult) {
                Prepared.Skipped -> {
                    fireAndForget(RemoteFileMessage.Skipped(file.id))
                    return FileOutcome.Skipped
                }
                is Prepared.Rejected -> {
                    fireAndForget(RemoteFileMessage.Reject(file.id, preparedResult.reason))
                    return FileOutcome.Failed(preparedResult.reason)
                }
                is Prepared.Accepted -> {
                    val record = preparedResult.record
                    incoming[file.id] = record
                    addProgress(taskId, file.id, record.expected)
                    // Accept tells the peer the offset to send from; the partial file stays open
                    // in incoming while chunks arrive.
                    fireAndForget(RemoteFileMessage.Accept(file.id, record.expected))
                    var mark = incoming[file.id]?.progressMark ?: 0L
                    var result: Reply
                    // Keep waiting past a stall timeout as long as the transfer is still making progress.
                    while (true) {
                        result = awaitReply(file.id, config.stallTimeoutMillis)
                        if (result != Reply.Timeout) break
                        val latest = incoming[file.id]
                        if (latest != null && latest.progressMark != mark && owns(file.id, run)) {
                            mark = latest.progressMark
                        } else {
                            // A stall with no new chunks or hashing notices closes the record and
                            // asks the peer to pause, keeping the partial for a later resume; the
                            // Timeout reply then fails the row while still owned.
                            incoming.remove(file.id)?.let {
                                it.close()
                                fireAndForget(RemoteFileMessage.Pause(file.id))
                            }
                            break
                        }
                    }
                    return mapVerdict(result, file.id, run)
                }
            }
        } finally {
            if (runs[file.id] == run) runs.remove(file.id)
        }
    }

    /** Copies the put's size and modification time onto the file. */
    private fun withPutMetadata(put: RemoteFilePut, it: RemoteFileTaskFile) =
        it.copy(size = put.size, modifiedMs = put.modifiedMs)
    /** Maps a reply to the file's outcome; a timeout, cancel or pause for a run no longer owned ends as interrupted. */
    private fun mapVerdict(reply: Reply, id: UUID, run: Long): FileOutcome =
        when (reply) {
            is Reply.Done -> FileOutcome.Done(reply.savedName, reply.localUri)
            Reply.Skipped -> FileOutcome.Skipped
            is Reply.Rejected -> FileOutcome.Failed(reply.reason)
            is Reply.Failed -> FileOutcome.Failed(reply.reason)
            Reply.Timeout -> if (owns(id, run)) FileOutcome.Failed(RemoteFileFailure.Timeout) else FileOutcome.Interrupted
            Reply.Cancelled -> if (owns(id, run)) FileOutcome.Cancelled else FileOutcome.Interrupted
            Reply.Paused -> if (owns(id, run)) FileOutcome.Paused else FileOutcome.Interrupted
            is Reply.Accepted, is Reply.PutReply -> FileOutcome.Failed(RemoteFileFailure.ProtocolError) // not terminal
            Reply.LinkLost -> FileOutcome.Interrupted
        }
    /**
     * Replaces one row through change and recounts the task; an index past the current rows is
     * ignored.
     */
    private fun updateFile(taskId: UUID, index: Int, change: (RemoteFileTaskFile) -> RemoteFileTaskFile) {
        val task = taskTable[taskId] ?: return
        if (index >= task.files.size) return
        val files = task.files.toMutableList()
        files[index] = change(files[index])
        taskTable[taskId] = recount(task.copy(files = files))
    }
    /**
     * Shifts the task total by the change in this row. Example: a row moving from 300 to 500 adds
     * 200. The min keeps the subtraction from going below zero; no full recount is done.
     */
    private fun addProgress(taskId: UUID, fileId: UUID, transferred: Long) {
        val task = taskTable[taskId] ?: return
        val index = task.files.indexOfFirst { it.id == fileId }
        if (index < 0) return
        val old = task.files[index].transferred
        val files = task.files.toMutableList().also { it[index] = it[index].copy(transferred = transferred) }
        taskTable[taskId] = task.copy(transferredBytes = task.transferredBytes - min(old, task.transferredBytes) + transferred, files = files)
        notifyProgress()
    }
    // Legacy listing: an empty path lists the three roots, else a slash path is listed under its root.
    private suspend fun legacyList(path: String): RemoteFilePage {
        // The three roots are built locally without asking the host, and each entry's target is
        // kept in legacyRoots.
        if (path.isEmpty()) {
            val roots = listOf(
                Triple(RemoteFileRoot.Downloads, "downloads", "Downloads"),
                Triple(RemoteFileRoot.Desktop, "desktop", "Desktop"),
                Triple(RemoteFileRoot.Documents, "documents", "Documents"),
            )
            val all = roots.map { (root, slug, label) ->
                RemoteFileEntry(label, true, 0L, 0L, slug, legacyRootPath(root))
            }
            legacyRoots = all.mapNotNull { it.target }.toSet()
            return RemoteFilePage("", all, 0, all.size)
        }
        val (root, segments) = legacyLocation(path) ?: throw RemoteFileTransferException(RemoteFileFailure.NotFound)
        val page = legacy.list(root, segments)
        // The whole legacy listing is returned as one page, whatever offset was asked for.
        return RemoteFilePage(path, page.entries, 0, page.entries.size)
    }
    /**
     * Splits on slashes and drops empty segments. Example: "downloads/a/b" gives the downloads
     * root with [a, b]; an unknown first segment gives null.
     */
    private fun legacyLocation(path: String): Pair<RemoteFileRoot, List<String>>? {
        val segments = path.split('/').filter { it.isNotEmpty() }
        val rootSlug = segments.firstOrNull() ?: return null
        val root = RemoteFileRoot(rootSlug).takeIf { it.isKnown } ?: return null
        return root to segments.drop(1)
    }

    /**
     * Sets up or reuses a legacy transfer, then polls it and mirrors its state onto the task until
     * it ends or the task is paused or finished.
     */
    private suspend fun runLegacyTask(id: UUID) {
        val task = taskTable[id] ?: return
        if (task.state != RemoteFileTaskState.Waiting) return
        taskTable[id] = task.copy(state = RemoteFileTaskState.Scanning)
        notifyChange()
        // Reuse the legacy transfer of an earlier run while it is still alive.
        val existingTransfer = task.legacyTransferId
            ?.takeIf { takeover -> legacy.items.value.any { it.id == takeover && it.state !is RemoteFileTransferState.Failed && it.state != RemoteFileTransferState.Cancelled } }
        val engineTransfer = when {
            existingTransfer != null -> existingTransfer
            // Legacy downloads need a known root plus at least one more segment; directories are
            // unsupported.
            task.direction != RemoteFileTaskDirection.Upload -> {
                if (task.isDirectory) {
                    failLegacy(id, RemoteFileFailure.Unsupported)
                    return
                }
                val location = legacyLocation(task.sourcePath)?.takeIf { it.second.isNotEmpty() }
                location?.let { (root, path) ->
                    legacy.fetch(root, path, task.totalBytes)
                }
            }
            else -> {
                val local = task.localSource
                when {
                    local == null -> null
                    local.isDirectory -> {
                        failLegacy(id, RemoteFileFailure.Unsupported)
                        return
                    }
                    // Legacy uploads larger than 2,147,483,648 bytes fail as TooLarge.
                    local.size > 2_147_483_648L -> {
                        failLegacy(id, RemoteFileFailure.TooLarge)
                        return
                    }
                    else -> {
                        val source = withContext(blocking) { runLegacyTask(local) }
                            .getOrNull()
                        source?.let { legacy.send(listOf(it)).firstOrNull() }
                    }
                }
            }
        }
        // With no transfer id from any branch, the task fails as NotFound.
        val transferId = engineTransfer ?: run {
            failLegacy(id, RemoteFileFailure.NotFound)
            return
        }
        // The task was removed or finished while the transfer was being set up.
        val latest = taskTable[id]
        if (latest == null || latest.state.isTerminal) {
            legacy.cancel(transferId)
            legacy.dismiss(transferId)
            return
        }
        // The id is stored so cancel, retry, remove and failLegacyTasks can reach the legacy
        // transfer.
        taskTable[id]?.let { taskTable[id] = it.copy(legacyTransferId = transferId) }

        // Polls every progress interval. A paused or terminal task stops polling, and a transfer
        // the legacy engine no longer lists counts as a lost connection.
        while (true) {
            val current = taskTable[id] ?: return
            if (current.state.isTerminal || current.state == RemoteFileTaskState.Paused) {
                return
            }
            val item = legacy.items.value.firstOrNull { it.id == transferId }
            if (item == null) {
                taskTable[id] = legacyConnectionLost(current)
                notifyChange()
                return
            }
            val updated = current.copy(
                totalBytes = item.size,
                transferredBytes = item.transferred,
            )
            val state = item.state
            val next = when (state) {
                RemoteFileTransferState.Queued,
                RemoteFileTransferState.WaitingForConnection,
                -> updated.copy(state = RemoteFileTaskState.Waiting)
                // Preparing shows as Transferring once bytes have moved, otherwise as Scanning.
                RemoteFileTransferState.Preparing ->
                    updated.copy(
                        state = if (item.transferred > 0) RemoteFileTaskState.Transferring
                        else RemoteFileTaskState.Scanning,
                    )
                RemoteFileTransferState.Transferring,
                RemoteFileTransferState.Verifying,
                -> updated.copy(state = RemoteFileTaskState.Transferring)
                RemoteFileTransferState.Cancelled -> updated.copy(state = RemoteFileTaskState.Cancelled)
                is RemoteFileTransferState.Failed ->
                    updated.copy(
                        state = RemoteFileTaskState.Failed(state.reason),
                        failedFileCount = 1,
                    )
                RemoteFileTransferState.Done ->
                    updated.copy(
                        name = item.savedName ?: updated.name,
                        state = RemoteFileTaskState.Done,
                        transferredBytes = item.size,
                        doneFileCount = 1,
                        savedLocalUri = item.localUri,
                    )
            }
            taskTable[id] = next
            // A terminal state is published at once; otherwise progress goes through the throttle.
            if (next.state.isTerminal) {
                notifyChange()
                return
            }
            notifyProgress()
            delay(config.progressIntervalMillis)
        }
    }
    private fun failLegacy(
        id: UUID,
        reason: RemoteFileFailure,
    ) {
        taskTable[id]?.let {
            taskTable[id] = it.copy(state = RemoteFileTaskState.Failed(reason), failedFileCount = 1)
        }
        notifyChange()
    }
    private fun snapshot(): List<RemoteFileTask> = order.mapNotNull {
        taskTable[it]
    }
    /**
     * Speeds are refreshed first so the published snapshot carries current rates and ETAs.
     */
    private fun notifyChange() {
        refreshSpeeds()
        lastNotice = nowMillis()
        mutableTasks.value = snapshot()
    }
    private fun notifyProgress() {
        // Publishes only when a full progress interval has passed since the last snapshot.
        // Example: with 250 ms, updates 100 ms apart publish about every third call.
        if (nowMillis() - lastNotice >= config.progressIntervalMillis) {
            notifyChange()
        }
    }
    private fun startTicker() {
        // At most one ticker runs at a time, and only while some task is transferring; it stops on
        // its own once none is.
        if (ticker?.isActive == true || closed || order.isEmpty()) return
        if (order.any { id -> taskTable[id]?.state == RemoteFileTaskState.Transferring }) {
            // Publish progress periodically while any task is transferring.
            ticker = scope.launch {
                while (
                    order.any { id ->
                        taskTable[id]?.state == RemoteFileTaskState.Transferring
                    }
                ) {
                    delay(config.progressIntervalMillis)
                    notifyChange()
                }
            }
        }
    }

    /**
     * Non-transferring tasks get zero speed and no ETA. For transferring ones the meter records
     * total bytes against elapsed seconds. Example: 10,000,000 bytes left at 2,000,000 B/s gives
     * an ETA of 5 seconds.
     */
    private fun refreshSpeeds() {
        val t = (System.nanoTime() - clockOrigin) / 1e9
        for (id in order) {
            val task = taskTable[id] ?: continue
            if (task.state != RemoteFileTaskState.Transferring) {
                if (task.bytesPerSecond != 0.0 || task.etaSeconds != null) {
                    taskTable[id] = task.copy(bytesPerSecond = 0.0, etaSeconds = null)
                }
                continue
            }
            val meter = meters.getOrPut(id) { RemoteFileSpeedMeter() }
            meter.record(task.transferredBytes, t)
            val rate = meter.bytesPerSecond(t)
            val remaining = (task.totalBytes - task.transferredBytes).coerceAtLeast(0L)
            taskTable[id] = task.copy(bytesPerSecond = rate, etaSeconds = if (rate > 0) remaining / rate else null)
        }
    }
    /**
     * Partial data and its metadata sit side by side in the partials directory, named by the
     * upper-case file id.
     */
    private fun partialFile(id: UUID): File =
        File(downloads.partials, "${id.toString().uppercase()}.part")
    private fun metaFile(id: UUID): File =
        File(downloads.partials, "${id.toString().uppercase()}.json")
    /**
     * Deletes both files; deleting a missing file has no effect.
     */
    private fun removePartial(id: UUID) {
        partialFile(id).delete()
        metaFile(id).delete()
    }
    /** 单个文件的处理结果。 */
    private sealed interface FileOutcome {
        data class Done(val savedName: String, val localUri: String?) : FileOutcome
        data object Skipped : FileOutcome
        data object Cancelled : FileOutcome
        data object Paused : FileOutcome
        /**
         * runTask returns on Interrupted without changing the task, leaving its state to whichever
         * path stopped the file.
         */
        data object Interrupted : FileOutcome
        data class Failed(val reason: RemoteFileFailure) : FileOutcome
    }
    /**
     * Typed results of request/reply operations; the caller casts to the type it expects and
     * treats anything else as a protocol error.
     */
    internal sealed interface OpReply {
        data class Existing(val names: List<String>) : OpReply
        data class Page(val page: RemoteFilePage) : OpReply
        data class ScanPage(val page: RemoteFileScanPage) : OpReply
        data class OpDone(val name: String?) : OpReply
    }
    /** 类型化的入站消息。 */
    private sealed interface Inbound {
        /**
         * Carries the token attach returned so the drain can record which link is current.
         */
        class Attach(val sender: RemoteFileSender, val token: Long) : Inbound
        class Features(val features: List<String>) : Inbound
        class Frame(val bytes: ByteArray) : Inbound
        class Detach(val token: Long) : Inbound
        data object Suspend : Inbound
        data object Close : Inbound
    }
    /** 入站文件：写入 .part 文件并同时计算哈希。 */
    private class Incoming(
        val id: UUID,
        val put: RemoteFilePut,
        val part: File,
        var output: RandomAccessFile?,
        val digest: MessageDigest,
        var expected: Long,
        val task: UUID,
    ) {
        /**
         * Bumped on every written chunk and every hashing notice; downloadFile compares it across
         * stall timeouts to tell a slow transfer from a dead one.
         */
        var progressMark: Long = 0

        /**
         * Safe to call more than once: close errors are swallowed and output is set to null, which
         * also stops receiveChunk from writing.
         */
        fun close() {
            runCatching { output?.close() }
            output = null
        }
    }

    /** Result of preparing an incoming record: accepted, rejected with a reason, or skipped. */
    private sealed interface Prepared {
        class Accepted(val record: Incoming) : Prepared
        data class Rejected(val reason: RemoteFileFailure) : Prepared
        data object Skipped : Prepared
    }
    /** A reply delivered to a [Waiter]. */
    internal sealed interface Reply {
        /**
         * Byte offset the peer will accept data from, that is, the size of the data it already
         * holds.
         */
        data class Accepted(val offset: Long) : Reply
        data object Skipped : Reply
        data object Cancelled : Reply
        data class Rejected(val reason: RemoteFileFailure) : Reply
        data class Failed(val reason: RemoteFileFailure) : Reply
        data class Done(
            val savedName: String,
            val localUri: String? = null,
        ) : Reply

        data class PutReply(val put: RemoteFilePut) : Reply
        data object Paused : Reply
        /**
         * Sent to every waiter when the link is torn down; always maps to Interrupted.
         */
        data object LinkLost : Reply
        data object Timeout : Reply
    }
    /**
     * Outcome of a streamed send. Distinguishes a peer failure ([Failed]) from a link drop
     * ([Interrupted]).
     */
    private sealed interface StreamOutcome {
        /**
         * A peer reply that arrived mid-stream and ended streaming early.
         */
        data class Answered(val reply: Reply) : StreamOutcome
        data object Sent : StreamOutcome
        data class Failed(val reason: RemoteFileFailure) : StreamOutcome
        data object Interrupted : StreamOutcome
    }
}
