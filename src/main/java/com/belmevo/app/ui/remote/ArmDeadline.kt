/*
 * Fails the session with remote_connection_timeout after timeoutNanos of foreground time, polling
 * every 250 ms and stopping once the session is no longer current.
 */
package com.belmevo.app.ui.remote

import kotlinx.coroutines.delay

private suspend fun RemoteMediaSession.armDeadline(timeoutNanos: Long) {
    var remainingNanos = timeoutNanos
    var previousNanos = System.nanoTime()
    if (!current()) return
    delay(250L)
    while (true) {
        val currentNanos = System.nanoTime()
        // Time only counts down while the session is in the foreground.
        if (foreground) remainingNanos -= (currentNanos - previousNanos).coerceAtLeast(0L)
        if (remainingNanos <= 0L) {
            fail("remote_connection_timeout")
            return
        }
        // This advances even in the background, so background time is skipped rather than charged
        // on return.
        previousNanos = currentNanos
        if (!current()) return
        delay(250L)
    }
}
