/*
 * Wraps a failure reason string carried over the protocol and offers a named constant for each
 * known value; normalized maps any unrecognized or null string to IoError, so callers only ever
 * compare against known reasons.
 */
package com.belmevo.app.ui.remote.files

/// 失败原因。以字符串值经协议传播；未知值归一为 IoError。
@JvmInline
value class RemoteFileFailure(val raw: String) {
    /**
     * Both the denied and the pending permission states count as permission failures.
     */
    val isPermission: Boolean
        get() = this == PermissionDenied || this == PermissionPending

    companion object {
        val TooLarge = RemoteFileFailure("too_large")
        val DiskFull = RemoteFileFailure("disk_full")
        val InvalidName = RemoteFileFailure("invalid_name")
        val PermissionDenied = RemoteFileFailure("permission_denied")
        val NotFound = RemoteFileFailure("not_found")
        val IoError = RemoteFileFailure("io_error")
        val HashMismatch = RemoteFileFailure("hash_mismatch")
        val Busy = RemoteFileFailure("busy")
        val Unsupported = RemoteFileFailure("unsupported")
        val ProtocolError = RemoteFileFailure("protocol")
        val Timeout = RemoteFileFailure("timeout")
        val ConnectionLost = RemoteFileFailure("connection_lost")
        val NotResumable = RemoteFileFailure("not_resumable")
        val PermissionPending = RemoteFileFailure("permission_pending")
        val Exists = RemoteFileFailure("exists")
        val Forbidden = RemoteFileFailure("forbidden")

        /**
         * Every named constant must also appear in this list, or normalized will turn its string
         * into IoError.
         */
        private val KNOWN = listOf(
            TooLarge, DiskFull, InvalidName, PermissionDenied, NotFound, IoError,
            HashMismatch, Busy, Unsupported, ProtocolError, Timeout, ConnectionLost,
            NotResumable, PermissionPending, Exists, Forbidden,
        )

        /**
         * For example "busy" yields Busy, while null or an unlisted string finds no match in
         * firstOrNull and yields IoError.
         */
        fun normalized(raw: String?): RemoteFileFailure =
            KNOWN.firstOrNull { it.raw == raw } ?: IoError
    }
}
