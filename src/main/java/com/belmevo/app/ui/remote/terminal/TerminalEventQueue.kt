/*
 * Buffers peer events until a coroutine receives them, using two bounded queues: one for
 * terminal-output-v1 messages and one for everything else. offer is synchronized and refuses
 * events once a limit is hit or after close. receive hands out control events first and rejects
 * any event older than MAX_AGE_MS.
 */
package com.belmevo.app.ui.remote.terminal

import ai.quanemex.remote.webrtc.NativeRemoteEvent
import java.util.ArrayDeque
import kotlinx.coroutines.channels.Channel

class TerminalEventQueue(private val clock: () -> Long) {
    private val output = ArrayDeque<Entry>()
    private val control = ArrayDeque<Entry>()
    /**
     * Conflated, so many offers leave one wake-up; receive polls both queues again before it
     * waits.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var bytes = 0
    private var controlBytes = 0
    private var closed = false

    /**
     * Output allows 4,096 entries or MAX_BYTES of data, and other events 128 entries or 1 MiB;
     * non-message events count as zero bytes.
     */
    fun offer(event: NativeRemoteEvent): Boolean = synchronized(this) {
        if (closed) return false
        val size = (event as? NativeRemoteEvent.Message)?.data?.size ?: 0
        if (event is NativeRemoteEvent.Message && event.label == "terminal-output-v1") {
            if (output.size >= 4096 || bytes + size > MAX_BYTES) return false
            output.addLast(Entry(event, size, clock()))
            bytes += size
        } else {
            if (control.size >= 128 || controlBytes + size > 1_048_576) return false
            control.addLast(Entry(event, size, clock()))
            controlBytes += size
        }
        wake.trySend(Unit)
        return true
    }

    suspend fun receive(): NativeRemoteEvent {
        while (true) {
            // Control events are always delivered before terminal output.
            val entry = synchronized(this) {
                control.pollFirst()?.also { controlBytes -= it.bytes }
                    ?: output.pollFirst()?.also { bytes -= it.bytes }
            }
            if (entry != null) {
                // An event queued more than 15 s ago, or stamped later than now, throws
                // TerminalFailure.
                demand(clock() - entry.arrived in 0..MAX_AGE_MS)
                return entry.event
            }
            wake.receive()
        }
    }

    @Synchronized
    fun close() {
        // After close, offer refuses everything and a waiting receive fails because wake is
        // closed.
        closed = true; output.clear(); control.clear(); bytes = 0; controlBytes = 0; wake.close()
    }

    private data class Entry(val event: NativeRemoteEvent, val bytes: Int, val arrived: Long)
    companion object { const val MAX_PAGE_CHARS = 16_777_216; const val MAX_BYTES = 12 * 1024 * 1024; const val MAX_AGE_MS = 15_000L }
}
