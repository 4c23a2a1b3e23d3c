/*
 * Waits the configured delay, then returns hashPrefix's result for the stream, size and digest, or
 * false if hashPrefix throws.
 */
package com.belmevo.app.ui.remote.files

import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.delay

internal suspend fun RemoteFileTaskEngine.hashPrefixOrFalse(
    stream: InputStream,
    size: Long,
    hash: MessageDigest,
): Boolean {
    // A zero or negative delay skips waiting entirely.
    if (config.prefixHashDelayMillis > 0L) delay(config.prefixHashDelayMillis)
    return kotlin.runCatching { RemoteFileTaskEngine.hashPrefix(stream, size, hash) }.getOrDefault(false)
}
