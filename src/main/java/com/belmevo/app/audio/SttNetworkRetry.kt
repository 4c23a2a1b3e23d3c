/*
 * Runs an upload with a single retry. An IOException on the first attempt leads to a two-second
 * pause and a second attempt, whose errors propagate.
 */
package com.belmevo.app.audio

import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal object SttNetworkRetry {
    suspend fun transcribe(
        checkOwner: () -> Unit,
        pause: suspend (Long) -> Unit = { delay(it) },
        upload: suspend () -> String,
    ): String = try {
        attempt(checkOwner, upload)
    } catch (e: IOException) {
        // One retry after a short pause on network errors
        coroutineContext.ensureActive()
        checkOwner()
        pause(2000L)
        attempt(checkOwner, upload)
    }

    /**
     * checkOwner and ensureActive run both before and after the upload, so a result finished after
     * cancellation is not returned.
     */
    private suspend fun attempt(checkOwner: () -> Unit, upload: suspend () -> String): String {
        coroutineContext.ensureActive()
        checkOwner()
        return upload().also {
            coroutineContext.ensureActive()
            checkOwner()
        }
    }
}
