/*
 * Tuning values for the remote file task engine: a per-direction cap on running tasks plus
 * millisecond timeouts and intervals, each with a default.
 */
package com.belmevo.app.ui.remote.files

data class RemoteFileTaskEngineConfig(
    val maximumRunningTasksPerDirection: Int = 2,
    val replyTimeoutMillis: Long = 90_000,
    val stallTimeoutMillis: Long = 60_000,
    val requestTimeoutMillis: Long = 60_000,
    val progressIntervalMillis: Long = 300,
    val hashingKeepaliveMillis: Long = 2_000,
    internal val prefixHashDelayMillis: Long = 0,
)
