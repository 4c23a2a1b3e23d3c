/*
 * Shares one signaling socket among leases held one at a time. start launches a reader loop that
 * parses each incoming message, refreshes the activity time and routes it to the current lease,
 * plus a heartbeat that pings the socket; any failure in either closes the whole room. A lease
 * binds to a session and generation pair: its outgoing messages are stamped with that pair, and
 * only incoming messages carrying it reach the lease. Closing a lease sends a leave message in the
 * background, and the room cannot be leased until that send finishes. lock guards all mutable
 * state, and sendLock keeps socket writes from interleaving.
 */
package com.belmevo.app.ui.remote

import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

internal class RemoteSignalRoom(
    internal val socket: RemoteSignalSocket,
    private val scope: CoroutineScope,
    private val nowNs: () -> Long = System::nanoTime,
) {
    private val lock = Any()
    /**
     * A coroutine Mutex rather than lock, because it is held across the suspending socket.send.
     */
    internal val sendLock = Mutex()
    private var reader: Job? = null
    private var heartbeat: Job? = null
    private var channel: Lease? = null
    private var closed = false
    private var releasing = false
    /**
     * The socket's close code is copied when the room disconnects, so a lease reports the same
     * value afterwards.
     */
    private var failureCloseCode: Int? = null
    /**
     * Set at construction, so a new room counts as fresh for 20 seconds before any traffic
     * arrives.
     */
    private var lastActivity = nowNs()

    // The room counts as fresh while it has seen activity within the last 20 seconds.
    private val fresh: Boolean
        get() = nowNs() - lastActivity <= 20_000_000_000L

    val isConnected: Boolean
        get() = synchronized(lock) { !closed }

    val isReady: Boolean
        get() = synchronized(lock) { !closed && !releasing && fresh }

    val availability: String
        get() = synchronized(lock) {
            // The order of the cases matters: closed outranks releasing, which outranks stale,
            // which outranks leased.
            when {
                closed -> "closed"
                releasing -> "releasing"
                !fresh -> "stale"
                channel != null -> "leased"
                else -> "ready"
            }
        }

    fun start() {
        synchronized(lock) {
            // A second call, or a call after close, does nothing, so the reader and the heartbeat
            // each run at most once.
            if (reader != null || closed) return
            reader = scope.launch {
                try {
                    // The loop ends only by an exception. Any exception, cancellation included,
                    // goes to disconnect, which returns at once if the room is already closed.
                    while (true) route(socket.receive())
                } catch (error: Exception) {
                    disconnect(error)
                }
            }
            // Pings every 15 seconds; each successful ping refreshes the activity timestamp.
            heartbeat = scope.launch {
                try {
                    delay(15_000)
                    // A ping that takes longer than 5 seconds throws a timeout exception and
                    // closes the room. Because of that limit, refreshes can be up to about 20
                    // seconds apart, which is the edge of the freshness window.
                    withTimeout(5_000) { socket.ping() }
                    while (true) {
                        synchronized(lock) { lastActivity = nowNs() }
                        delay(15_000)
                        withTimeout(5_000) { socket.ping() }
                    }
                } catch (error: Exception) {
                    disconnect(error)
                }
            }
        }
    }

    fun acquire(requestId: String? = null): RemoteSignalSocket? = synchronized(lock) {
        // Refusal returns null rather than throwing.
        if (closed || releasing || !fresh || channel != null) return null
        channel = Lease(requestId)
        channel
    }

    fun close() {
        disconnect(CancellationException("remote_room_closed"))
    }

    private fun disconnect(error: Exception) {
        val jobs: List<Job?>
        val current: Lease?
        synchronized(lock) {
            if (closed) return
            // Read before closed is set, so later lookups through a lease see the code from the
            // moment of failure.
            failureCloseCode = socket.remoteCloseCode
            closed = true
            jobs = listOf(reader, heartbeat)
            current = channel
            reader = null; heartbeat = null; channel = null
        }
        // Cancellation, the lease's failure and the socket close all run after the room is already
        // marked closed, so concurrent callers see it as closed.
        jobs.forEach { it?.cancel() }
        current?.finish(error)
        socket.close()
    }

    private fun route(raw: String) {
        // A message that is oversized or fails to parse throws out of the reader loop and closes
        // the room.
        val value = objectValue(raw)
        val type = RemoteWireJson.optionalText(value, "type")
        val current = synchronized(lock) {
            lastActivity = nowNs()
            channel
        }
        // Messages that arrive while no lease is held are dropped. sessionBound only binds the
        // lease, and every other type is delivered only when its session and generation match the
        // lease's binding.
        when (type) {
            "roomReady", "session_offered" -> return
            "sessionBound" -> current?.acceptCreatedBinding(value)
            else -> if (current?.matches(value) == true) current.deliver(raw)
        }
    }

    private suspend fun send(message: String, from: Lease) {
        sendLock.withLock {
            val value = objectValue(message)
            // The replacement check and the stamping share one lock section, so the lease cannot
            // change between them.
            synchronized(lock) {
                if (closed || channel !== from) {
                    throw CancellationException("remote_channel_replaced")
                }
                // A join message binds the lease from its own fields. Any other message needs an
                // existing binding.
                if (RemoteWireJson.optionalText(value, "type") == "join") from.bind(value)
                val binding = from.binding ?: RemoteWireJson.invalid()
                value.addProperty("sessionId", binding.first)
                value.addProperty("generation", binding.second)
            }
            try {
                socket.send(value.toString())
            } catch (error: Exception) {
                // A failed write closes the whole room and is also rethrown to the caller.
                disconnect(error)
                throw error
            }
        }
    }

    private fun release(source: Lease) {
        val shouldNotify = synchronized(lock) {
            // A lease that is no longer current just gets finished; only the current lease
            // triggers releasing and a leave message.
            if (channel !== source) return@synchronized false
            channel = null
            releasing = true
            true
        }
        source.finish(CancellationException("remote_channel_closed"))
        if (!shouldNotify) return
        scope.launch {
            try {
                val binding = synchronized(lock) { source.binding }
                if (binding != null) {
                    // The leave message goes out under sendLock and within 5 seconds. A timeout or
                    // a send error closes the room instead of clearing releasing.
                    withTimeout(5_000) {
                        sendLock.withLock {
                            val value = JsonObject().apply {
                                addProperty("type", "leave")
                                addProperty("sessionId", binding.first)
                                addProperty("generation", binding.second)
                            }
                            socket.send(value.toString())
                        }
                    }
                }
                // Reached without sending anything when the lease never bound.
                synchronized(lock) { releasing = false }
            } catch (error: Exception) { disconnect(error) }
        }
    }

    internal inner class Lease(private val requestId: String?) : RemoteSignalSocket {
        /**
         * The queue is bounded twice: by 128 messages and by MAXIMUM_BYTES of queued text.
         * Exceeding either closes the room.
         */
        private val queue = Channel<String>(128)
        var binding: Pair<String, String>? = null
            private set
        private var failure: Exception? = null
        private var queuedBytes = 0
        private var receiving = false

        override val remoteCloseCode: Int?
            get() = synchronized(lock) {
                if (closed) failureCloseCode else socket.remoteCloseCode
            }

        fun acceptCreatedBinding(value: JsonObject) = synchronized(lock) {
            if (requestId != null &&
                RemoteWireJson.optionalText(value, "requestId") == requestId) {
                val session = RemoteWireJson.optionalText(value, "sessionId")
                if (!session.isNullOrEmpty() &&
                    RemoteWireJson.optionalText(value, "generation") == session) {
                    runCatching { bind(value) }
                }
            }
        }

        fun bind(value: JsonObject) {
            synchronized(lock) {
                val next = RemoteWireJson.text(value, "sessionId") to
                    RemoteWireJson.text(value, "generation")
                // Binding again to the same pair passes, a different pair is rejected, and a
                // finished lease cannot bind.
                RemoteWireJson.requireWire(failure == null && (binding == null || binding == next))
                binding = next
            }
        }

        fun matches(value: JsonObject): Boolean = synchronized(lock) {
            val current = binding ?: return@synchronized false
            RemoteWireJson.optionalText(value, "sessionId") == current.first &&
                RemoteWireJson.optionalText(value, "generation") == current.second
        }

        fun deliver(raw: String) {
            val overflow = synchronized(lock) {
                if (failure != null) return
                val bytes = RemoteWireJson.bytes(raw)
                // Example: the limit is 4,194,304 bytes. With 4,000,000 bytes queued, a
                // 200,000-byte message gives 4,200,000 and overflows.
                if (queuedBytes + bytes > MAXIMUM_BYTES ||
                    queue.trySend(raw).isFailure) {
                    return@synchronized true
                }
                queuedBytes += bytes
                false
            }
            // disconnect runs after the lock section, using the overflow flag it returned.
            if (overflow) disconnect(RemoteWireException("wire_message_too_large"))
        }

        fun finish(error: Exception) {
            synchronized(lock) {
                // Only the first error is kept; later calls are ignored.
                if (failure != null) return
                failure = error
                queuedBytes = 0
                queue.cancel(CancellationException("remote_channel_closed").apply {
                    initCause(error)
                })
            }
        }

        override suspend fun receive(): String {
            synchronized(lock) {
                failure?.let { throw it }
                // Only one receive may wait on a lease at a time.
                if (receiving) throw RemoteWireException("duplicate_signal_reader")
                receiving = true
            }
            try {
                return queue.receive().also {
                    synchronized(lock) {
                        queuedBytes = maxOf(0, queuedBytes - RemoteWireJson.bytes(it))
                    }
                }
            } catch (error: CancellationException) {
                // Covers both cancellation of the caller and a queue cancelled by finish. Either
                // way, later receives throw the stored failure.
                finish(error)
                throw error
            } finally {
                synchronized(lock) { receiving = false }
            }
        }

        override suspend fun send(message: String) {
            this@RemoteSignalRoom.send(message, this)
        }

        override suspend fun ping() {
            // The ping goes straight to the socket without sendLock, after checking that the room
            // is still open.
            if (!isConnected) throw CancellationException("remote_room_closed")
            socket.ping()
        }

        override fun close() = this@RemoteSignalRoom.release(this)
    }

    companion object {
        /**
         * The same 4 MiB cap applies to parsing single messages and to the bytes queued for a
         * lease.
         */
        private const val MAXIMUM_BYTES = 4 * 1024 * 1024
        private val uuid = Regex(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

        private fun objectValue(raw: String): JsonObject {
            RemoteWireJson.bounded(RemoteWireJson.bytes(raw) <= MAXIMUM_BYTES)
            return RemoteWireJson.parse(raw)
        }

        fun supportsRouting(raw: String): Boolean = runCatching {
            val value = objectValue(raw)
            // Any parse or field error gives false instead of throwing.
            RemoteWireJson.text(value, "type") == "roomReady" &&
                RemoteWireJson.number(value, "routingVersion") == 1L
        }.getOrDefault(false)

        fun connectionId(raw: String): String? = runCatching {
            if (!supportsRouting(raw)) return@runCatching null
            val value = objectValue(raw)
            // The roomId is returned only when it matches the UUID pattern; otherwise the result
            // is null.
            RemoteWireJson.optionalText(value, "roomId")?.takeIf(uuid::matches)
        }.getOrNull()
    }
}
