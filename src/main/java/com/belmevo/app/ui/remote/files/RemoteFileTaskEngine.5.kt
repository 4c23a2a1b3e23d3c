package com.belmevo.app.ui.remote.files

import java.util.HashMap
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlin.coroutines.coroutineContext

class RemoteFileTaskEngine(
    private val config: RemoteFileTaskEngineConfig,
    private val scope: CoroutineScope,
) : RemoteFileEndpoint {
    private var closed = false
    private var linkEpoch = 0L
    private var sender: RemoteFileSender? = null
    private val outbox = Channel<Pair<RemoteFileMessage, Long>>(Channel.UNLIMITED)
    private val runs = HashMap<UUID, Long>()
    private val waiters = HashMap<UUID, Waiter>()
    private val earlyReplies = HashMap<UUID, Reply>()

    private enum class SendOutcome {
        Sent,
        LinkLost,
    }

    private class Waiter(
        val reply: CompletableDeferred<Reply>,
        val timeoutMillis: Long,
    ) {
        var deadline: Long = nowMillis() + timeoutMillis
    }

    private fun owns(id: UUID, run: Long): Boolean = runs[id] == run

    // While hashing, periodically tells the peer that the task is still alive.
    private suspend fun <T> withHashingKeepalive(id: UUID?, epoch: Long, body: suspend () -> T): T {
        if (id == null) return body()
        val keepalive = scope.launch {
            // The first keepalive waits a full interval, so short hashes send none.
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

    private fun fireAndForget(message: RemoteFileMessage) {
        outbox.trySend(message to linkEpoch)
    }

    private suspend fun sendFileMessage(message: RemoteFileMessage, epoch: Long): SendOutcome {
        val bytes = try {
            RemoteFileFrameCodec.encode(message)
        } catch (e: Exception) {
            return SendOutcome.LinkLost
        }
        return sendFrame(bytes, epoch, null)
    }

    private suspend fun sendFrame(data: ByteArray, epoch: Long, run: Pair<UUID, Long>?): SendOutcome {
        while (true) {
            val sender = this.sender
            if (closed || sender == null || linkEpoch != epoch) return SendOutcome.LinkLost
            // Stop retrying once the task's run no longer owns this id.
            if (run != null && !owns(run.first, run.second)) return SendOutcome.LinkLost
            val sent = try {
                sender.send(data)
            } catch (e: Exception) {
                // Rethrows if this coroutine was cancelled, so cancellation is not treated as a
                // lost link.
                coroutineContext.ensureActive()
                // A failure on an older link must not detach a newer one.
                if (linkEpoch == epoch) detachNow()
                return SendOutcome.LinkLost
            }
            if (sent) return SendOutcome.Sent
            // The sender did not take the frame; try again shortly.
            delay(4L)
        }
    }

    private suspend fun awaitReply(id: UUID, timeoutMillis: Long): Reply {
        // A reply that arrived before anyone waited is consumed here instead of waiting.
        earlyReplies.remove(id)?.let { return it }
        val waiter = Waiter(CompletableDeferred(), timeoutMillis)
        // A second wait on the same id replaces the first; the replaced waiter is completed as
        // Cancelled so its caller does not hang until its own deadline.
        waiters.put(id, waiter)?.reply?.complete(Reply.Cancelled)
        while (true) {
            // The deadline may be pushed back while waiting, so it is re-read on every round.
            val remaining = waiter.deadline - nowMillis()
            if (remaining <= 0L) {
                // The reply may have completed just as the deadline passed; it wins over Timeout.
                if (!waiter.reply.isCompleted) {
                    // Identity check, so a newer waiter that replaced this one is not removed.
                    if (waiters[id] === waiter) waiters.remove(id)
                    return Reply.Timeout
                }
                return waiter.reply.await()
            }
            val reply = withTimeoutOrNull(remaining) { waiter.reply.await() }
            if (reply != null) return reply
        }
    }

    private fun resolveReply(id: UUID, reply: Reply) {
        val waiter = waiters.remove(id)
        if (waiter != null) {
            waiter.reply.complete(reply)
            return
        }
        // Replies with no waiter are kept only for ids that still have a registered run; others
        // are dropped.
        if (runs[id] != null) {
            earlyReplies[id] = reply
        }
    }

    private fun resolveAllWaiters(reply: Reply) {
        // Snapshot first, so both maps are empty before any waiter resumes.
        val pending = waiters.values.toList()
        waiters.clear()
        earlyReplies.clear()
        for (waiter in pending) {
            waiter.reply.complete(reply)
        }
    }

    private fun legacyRootPath(root: RemoteRoot): String = "/" + root.value
}
