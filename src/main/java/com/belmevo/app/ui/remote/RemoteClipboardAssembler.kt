/*
 * Rebuilds a clipboard payload from an offer frame followed by indexed chunk frames, and returns
 * an Outcome for each frame. An offer drops any transfer in progress and is checked against the
 * limits; if accepted, its metadata, chunk count and a buffer are stored. Chunks with the same
 * changeId must then arrive in index order. After the last one, the size and SHA-256 are verified.
 * State is cleared before the final result is returned, so a new offer can start at once.
 */
package com.belmevo.app.ui.remote

import java.io.ByteArrayOutputStream

class RemoteClipboardAssembler(
    limits: RemoteClipboardHello = RemoteClipboardHello(true),
) {
    sealed interface Outcome {
        data object Ignored : Outcome
        data object Pending : Outcome
        data class Complete(val changeId: String, val content: RemoteClipboardContent) : Outcome
        data class Rejected(val changeId: String, val reason: RemoteClipboardReason) : Outcome
    }

    var limits: RemoteClipboardHello = limits
        private set

    val isReceiving: Boolean get() = metadata != null
    private var metadata: RemoteClipboardMetadata? = null
    private var chunkCount = 0
    private var nextIndex = 0
    private var buffer: ByteArrayOutputStream? = null

    fun updateLimits(value: RemoteClipboardHello) {
        limits = value
        // Turning the limits off drops a partly received transfer.
        if (!value.enabled) reset()
    }

    fun receive(frame: RemoteClipboardFrame): Outcome = when (frame) {
        is RemoteClipboardFrame.Offer -> offer(frame)
        is RemoteClipboardFrame.Chunk -> chunk(frame)
        else -> Outcome.Ignored
    }

    private fun offer(frame: RemoteClipboardFrame.Offer): Outcome {
        reset()
        val value = frame.metadata
        if (!limits.enabled) return Outcome.Rejected(value.changeId, RemoteClipboardReason.disabled)
        if (!limits.accepts(value.uniformType, value.byteCount))
            return Outcome.Rejected(value.changeId, RemoteClipboardReason.tooLarge)
        metadata = value
        chunkCount = frame.chunkCount
        // The buffer's starting capacity comes from the declared byte count.
        buffer = ByteArrayOutputStream(value.byteCount.toInt())
        return Outcome.Pending
    }

    private fun chunk(frame: RemoteClipboardFrame.Chunk): Outcome {
        val active = metadata
        val output = buffer
        // Stray chunks, with no transfer pending or with another changeId, are ignored without
        // disturbing the active transfer.
        if (active == null || output == null || active.changeId != frame.changeId)
            return Outcome.Ignored
        // A skipped or repeated index, or data beyond byteCount, aborts the whole transfer.
        if (frame.index != nextIndex || output.size() + frame.data.size > active.byteCount) {
            reset()
            return Outcome.Rejected(frame.changeId, RemoteClipboardReason.invalid)
        }
        output.write(frame.data)
        nextIndex += 1
        // With chunkCount 3, the result is Pending after indices 0 and 1 and is finished only once
        // index 2 is written.
        if (nextIndex != chunkCount) return Outcome.Pending
        val content = RemoteClipboardContent(active.uniformType, output.toByteArray())
        reset()
        // Catches transfers that end with fewer bytes than declared, since the earlier check only
        // rejects too many.
        if (content.data.size.toLong() != active.byteCount)
            return Outcome.Rejected(frame.changeId, RemoteClipboardReason.invalid)
        if (content.sha256 != active.sha256)
            return Outcome.Rejected(frame.changeId, RemoteClipboardReason.hashMismatch)
        return Outcome.Complete(frame.changeId, content)
    }

    private fun reset() {
        metadata = null; chunkCount = 0; nextIndex = 0; buffer = null
    }
}
