/*
 * Declares the closed set of frame shapes for the clipboard exchange: an Offer carries metadata
 * and a chunk count, Chunks carry indexed bytes for a change id, and Result reports whether that
 * change was applied.
 */
package com.belmevo.app.ui.remote

/** Frame exchanged with the peer for clipboard transfer. */
sealed interface RemoteClipboardFrame {
    data class Hello(val hello: RemoteClipboardHello) : RemoteClipboardFrame
    data class Offer(
        val metadata: RemoteClipboardMetadata,
        val chunkCount: Int,
    ) : RemoteClipboardFrame
    /**
     * Equality here compares array contents, so two chunks holding equal bytes are equal, which
     * default array equality would not give.
     */
    class Chunk(
        val changeId: String,
        val index: Int,
        val data: ByteArray,
    ) : RemoteClipboardFrame {
        override fun equals(other: Any?): Boolean =
            other is Chunk &&
                other.changeId == changeId &&
                other.index == index &&
                other.data.contentEquals(data)
        override fun hashCode(): Int =
            ((changeId.hashCode() * 31) + index) * 31 + data.contentHashCode()
        /**
         * Prints only the byte count, so the payload bytes themselves never appear in the string.
         */
        override fun toString(): String = "Chunk($changeId, $index, bytes=${data.size})"
    }
    data class Result(
        val changeId: String,
        val applied: Boolean,
        val reason: RemoteClipboardReason?,
    ) : RemoteClipboardFrame
    data class Skipped(
        val uniformType: String,
        val byteCount: Int,
        val reason: RemoteClipboardReason,
    ) : RemoteClipboardFrame
}
