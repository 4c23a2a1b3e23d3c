/*
 * Closes the given media session and suspends until that close finishes.
 */
package com.belmevo.app.ui.remote

private class RunAttemptCloser(
    private val active: RemoteMediaSession,
) {
    suspend operator fun invoke() {
        active.close().join()
    }
}
