/*
 * Represents a clipboard failure reason as a string restricted to a fixed set of codes. Named
 * accessors produce each code, and parse turns incoming text into a reason; equality compares only
 * the wrapped string, so a parsed reason equals the matching accessor.
 */
package com.belmevo.app.ui.remote

/**
 * With the constructor private, reasons come only from the accessors or parse, never from
 * arbitrary strings.
 */
@JvmInline
value class RemoteClipboardReason private constructor(val raw: String) {
    companion object {
        private const val TooLarge = "too_large"
        private const val HashMismatch = "hash_mismatch"
        private const val UnsupportedType = "unsupported_type"
        private const val Disabled = "disabled"
        private const val WriteFailed = "write_failed"
        private const val Invalid = "invalid"
        private const val Superseded = "superseded"
        private const val Unavailable = "unavailable"
        private const val Timeout = "timeout"

        /**
         * The codes that parse keeps as they are.
         */
        private val known = setOf(
            TooLarge,
            HashMismatch,
            UnsupportedType,
            Disabled,
            WriteFailed,
            Invalid,
            Superseded,
            Unavailable,
            Timeout,
        )

        /**
         * A getter, so each read builds a new value.
         */
        val tooLarge get() = RemoteClipboardReason(TooLarge)
        val hashMismatch get() = RemoteClipboardReason(HashMismatch)
        val unsupportedType get() = RemoteClipboardReason(UnsupportedType)
        val disabled get() = RemoteClipboardReason(Disabled)
        val writeFailed get() = RemoteClipboardReason(WriteFailed)
        val invalid get() = RemoteClipboardReason(Invalid)
        val superseded get() = RemoteClipboardReason(Superseded)
        val unavailable get() = RemoteClipboardReason(Unavailable)
        val timeout get() = RemoteClipboardReason(Timeout)

        // Unknown reason strings map to invalid.
        fun parse(raw: String): RemoteClipboardReason =
            if (raw in known) RemoteClipboardReason(raw) else invalid
    }
}
