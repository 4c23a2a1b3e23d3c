package com.belmevo.app.ui.remote

import java.util.concurrent.CancellationException

/**
 * Warm the media path in the background. Cancellation propagates; any other
 * failure is ignored.
 */
internal suspend fun RemoteSessionController.warmQuietly() {
    try {
        operations.warm()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // A failed warm is not fatal to the connection.
    }
}
