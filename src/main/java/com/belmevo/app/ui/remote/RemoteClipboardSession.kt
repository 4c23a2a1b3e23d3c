/*
 * Runs one clipboard-sharing session over a byte channel. It trades hello frames to learn whether
 * the peer takes clipboard data, sends outgoing content as encoded frames with retry, rebuilds
 * incoming frames through the assembler and applies them, and reports outcomes through onEvent.
 * Each outgoing change waits in pending until a Result frame, a timeout or a failure removes it.
 * One transferToken counter, bumped by several state changes, stops an in-flight transfer at its
 * next frame. Availability needs local enabling, an enabled peer hello and an open session, and
 * notifyAvailability emits an event only when it flips.
 */
package com.belmevo.app.ui.remote

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * send returning false means the bytes were not taken yet, so the frame is retried. With the
 * defaults, one frame gets 250 attempts 40 ms apart, about 10 seconds, before it counts as failed.
 */
class RemoteClipboardSession(
    private var localEnabled: Boolean,
    private val scope: CoroutineScope,
    private val send: suspend (ByteArray) -> Boolean,
    private val apply: suspend (RemoteClipboardContent) -> Boolean,
    private val onEvent: (RemoteClipboardEvent) -> Unit,
    private val retryDelayMillis: Long = 40,
    private val retryAttempts: Int = 250,
    private val resultTimeoutMillis: Long = 20_000,
    private val newChangeId: () -> String = { UUID.randomUUID().toString().lowercase() }
) {
    val counters = RemoteClipboardCounters()

    // The assembler is built with local limits and is updated through updateLimits whenever
    // localEnabled changes.
    private val assembler = RemoteClipboardAssembler(localHello())
    // Hashes are noted here both for content sent and for content received.
    private val echo = RemoteClipboardEchoGuard()
    // Insertion order is kept, so failPending reports changes in the order they were started.
    private val pending = LinkedHashMap<String, Pending>()
    private var peerHello: RemoteClipboardHello? = null
    private var closed = false

    // Bumped to make any transfer still sending frames give up.
    private var transferToken = 0

    // The timeout job is cancelled whenever an entry leaves pending by result, abort or
    // failPending.
    private class Pending(val explicit: Boolean, val timeout: Job)

    val isAvailable: Boolean
        get() = localEnabled && peerHello?.enabled == true && !closed

    suspend fun setLocalEnabled(enabled: Boolean) {
        if (enabled == localEnabled || closed) return
        val wasAvailable = isAvailable
        localEnabled = enabled
        assembler.updateLimits(localHello())
        // Disabling bumps the token, so a running transfer stops at its next frame and reports
        // disabled.
        if (!enabled) transferToken++
        notifyAvailability(wasAvailable)
        // The new state is announced only once a peer has said hello.
        if (peerHello != null) sendFrame(RemoteClipboardFrame.Hello(localHello()))
    }

    fun channelClosed() {
        // Clearing peerHello makes the next incoming hello count as the first one, which triggers
        // a reply hello again.
        if (closed || peerHello == null) return
        val wasAvailable = isAvailable
        peerHello = null
        transferToken++
        failPending(RemoteClipboardReason.unavailable)
        notifyAvailability(wasAvailable)
    }

    fun close() {
        if (closed) return
        val wasAvailable = isAvailable
        // Closing is final: every public entry point checks closed, and sendWithBackpressure stops
        // retrying.
        closed = true
        transferToken++
        failPending(RemoteClipboardReason.unavailable)
        notifyAvailability(wasAvailable)
    }

    // A returned changeId means all frames were accepted by send, not that the peer applied them.
    // Delivery arrives later as a Delivered or SendFailed event.
    suspend fun sendExplicit(content: RemoteClipboardContent): String? {
        if (!isAvailable) {
            counters.failed++
            emit(RemoteClipboardEvent.SendFailed(
                null,
                RemoteClipboardReason.unavailable,
                explicit = true
            ))
            return null
        }
        return transfer(content, explicit = true)
    }

    suspend fun receive(bytes: ByteArray) {
        if (closed) return
        val frame = try {
            RemoteClipboardCodec.decode(bytes)
        } catch (_: RemoteWireException) {
            // Undecodable bytes are dropped without any event or reply.
            return
        }
        when (frame) {
            is RemoteClipboardFrame.Hello -> receiveHello(frame.hello)
            is RemoteClipboardFrame.Offer,
            is RemoteClipboardFrame.Chunk -> receiveContent(frame)
            is RemoteClipboardFrame.Result -> receiveResult(frame)
            is RemoteClipboardFrame.Skipped -> {
                if (isAvailable) {
                    emit(RemoteClipboardEvent.PeerSkipped(
                        frame.uniformType,
                        frame.byteCount,
                        frame.reason
                    ))
                }
            }
        }
    }

    private suspend fun receiveHello(hello: RemoteClipboardHello) {
        val wasAvailable = isAvailable
        // Only the first hello is answered, so two sessions exchange exactly one pair and don't
        // echo hellos back and forth.
        val first = peerHello == null
        peerHello = hello
        if (!hello.enabled) transferToken++
        notifyAvailability(wasAvailable)
        if (first) sendFrame(RemoteClipboardFrame.Hello(localHello()))
    }

    private suspend fun receiveContent(frame: RemoteClipboardFrame) {
        when (val outcome = assembler.receive(frame)) {
            RemoteClipboardAssembler.Outcome.Pending,
            RemoteClipboardAssembler.Outcome.Ignored -> Unit
            is RemoteClipboardAssembler.Outcome.Rejected -> {
                counters.rejected++
                if (outcome.reason != RemoteClipboardReason.disabled) {
                    emit(RemoteClipboardEvent.ReceiveFailed(outcome.reason))
                }
                sendFrame(RemoteClipboardFrame.Result(
                    outcome.changeId,
                    applied = false,
                    reason = outcome.reason
                ))
            }
            is RemoteClipboardAssembler.Outcome.Complete -> {
                applyContent(outcome.changeId, outcome.content)
            }
        }
    }

    private suspend fun applyContent(
        changeId: String,
        content: RemoteClipboardContent
    ) {
        // The hash is recorded before apply runs, which matches the order used on the sending
        // side.
        echo.noteSynced(content.sha256)
        val applied = try {
            apply(content)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any other exception from apply counts as a write failure, not a crash.
            false
        }
        if (applied) {
            counters.received++
            counters.receivedBytes += content.data.size
            emit(RemoteClipboardEvent.Received(content.uniformType, content.data.size))
        } else {
            counters.failed++
            emit(RemoteClipboardEvent.ReceiveFailed(RemoteClipboardReason.writeFailed))
        }
        sendFrame(RemoteClipboardFrame.Result(
            changeId,
            applied = applied,
            reason = if (applied) null else RemoteClipboardReason.writeFailed
        ))
    }

    private fun receiveResult(frame: RemoteClipboardFrame.Result) {
        // Results for unknown ids are ignored, such as a late reply after the timeout already
        // fired.
        val item = pending.remove(frame.changeId) ?: return
        item.timeout.cancel()
        if (frame.applied) {
            emit(RemoteClipboardEvent.Delivered(frame.changeId, item.explicit))
        } else {
            counters.failed++
            emit(RemoteClipboardEvent.SendFailed(
                frame.changeId,
                frame.reason ?: RemoteClipboardReason.invalid,
                item.explicit
            ))
        }
    }

    private suspend fun transfer(
        content: RemoteClipboardContent,
        explicit: Boolean
    ): String? {
        val limit = RemoteClipboardPolicy.limit(content.uniformType)
        val hello = peerHello
        // The reason depends only on whether the type has a limit. For example, a type limited to
        // 1000 bytes sent with 1500 bytes gives tooLarge, and a type with no limit gives
        // unsupportedType at any size.
        if (limit == null
            || hello == null
            || content.data.isEmpty()
            || content.data.size > limit
            || !hello.accepts(content.uniformType, content.data.size.toLong())
        ) {
            counters.skipped++
            emit(RemoteClipboardEvent.SendFailed(
                null,
                if (limit != null) RemoteClipboardReason.tooLarge
                else RemoteClipboardReason.unsupportedType,
                explicit
            ))
            return null
        }

        echo.noteSynced(content.sha256)
        // Any later bump invalidates this token: a newer transfer, local or peer disabling,
        // channelClosed or close.
        val myToken = ++transferToken
        val changeId = newChangeId()
        // The timer starts before sending, so resultTimeoutMillis covers both frame sending and
        // waiting for the peer's Result.
        val timeout = scope.launch {
            delay(resultTimeoutMillis)
            expire(changeId)
        }
        pending[changeId] = Pending(explicit, timeout)

        for (frame in RemoteClipboardCodec.frames(content, changeId)) {
            // The token was bumped while localEnabled is still true, so this transfer gave way to
            // a newer change or a peer or channel change, which is reported as superseded.
            if (myToken != transferToken || closed) {
                abort(
                    changeId,
                    if (localEnabled) RemoteClipboardReason.superseded
                    else RemoteClipboardReason.disabled
                )
                return null
            }
            if (!sendWithBackpressure(frame)) {
                counters.failed++
                abort(changeId, RemoteClipboardReason.unavailable)
                return null
            }
        }
        // Sent counters grow once every frame is out, before any Result arrives.
        counters.sent++
        counters.sentBytes += content.data.size
        return changeId
    }

    private fun abort(changeId: String, reason: RemoteClipboardReason) {
        val item = pending.remove(changeId) ?: return
        item.timeout.cancel()
        emit(RemoteClipboardEvent.SendFailed(changeId, reason, item.explicit))
    }

    private fun expire(changeId: String) {
        // This runs inside the timeout job itself, so there is nothing to cancel. It does nothing
        // if the entry already left.
        val item = pending.remove(changeId) ?: return
        counters.failed++
        emit(RemoteClipboardEvent.SendFailed(
            changeId,
            RemoteClipboardReason.timeout,
            item.explicit
        ))
    }

    private fun failPending(reason: RemoteClipboardReason) {
        // The map is copied and cleared first, so it is already empty when the first event is
        // emitted.
        val items = pending.toList()
        pending.clear()
        items.forEach { (changeId, item) ->
            item.timeout.cancel()
            emit(RemoteClipboardEvent.SendFailed(changeId, reason, item.explicit))
        }
    }

    private fun notifyAvailability(wasAvailable: Boolean) {
        if (wasAvailable != isAvailable) {
            emit(RemoteClipboardEvent.Availability(isAvailable))
        }
    }

    private fun emit(event: RemoteClipboardEvent) {
        // Listener exceptions are swallowed so a faulty handler can't break frame processing, but
        // cancellation still propagates.
        try {
            onEvent(event)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {}
    }

    private fun localHello(): RemoteClipboardHello = RemoteClipboardHello(localEnabled)

    private suspend fun sendFrame(frame: RemoteClipboardFrame) {
        // Hello and Result frames are best effort, and their send outcome is dropped.
        sendWithBackpressure(frame)
    }

    private suspend fun sendWithBackpressure(
        frame: RemoteClipboardFrame
    ): Boolean {
        val bytes = try {
            RemoteClipboardCodec.encode(frame)
        } catch (_: RemoteWireException) {
            // An encoding failure is reported like a send failure, which transfer reports as
            // unavailable.
            return false
        }
        repeat(retryAttempts) {
            // Checked on every attempt, so close() ends a retry loop at its next attempt.
            if (closed) return false
            val sent = try {
                send(bytes)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                return false
            }
            if (sent) return true
            delay(retryDelayMillis)
        }
        return false
    }
}
