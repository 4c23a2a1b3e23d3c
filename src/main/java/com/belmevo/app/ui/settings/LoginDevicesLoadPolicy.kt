/*
 * Steps the login device list through its states: initial builds a loading Snapshot from cached
 * ids, and appliedSuccess or appliedFailure replaces it when a load ends. showsEmpty and
 * showsRetry then tell the screen what to show, and shouldRetryOnce picks failures worth one more
 * attempt.
 */
package com.belmevo.app.ui.settings

import java.io.InterruptedIOException
import java.net.SocketTimeoutException

object LoginDevicesLoadPolicy {
    data class Snapshot(
        val deviceIds: List<String>,
        val isLoading: Boolean,
        val loadError: String?,
        val hasSuccessfulLoad: Boolean
    )

    fun loadFailedMessage(isZh: Boolean): String =
        if (isZh) "\u65e0\u6cd5\u52a0\u8f7d\u8bbe\u5907" else "Couldn't load devices"

    /**
     * Cached ids count as a past success, so an empty cache keeps showsEmpty false until a load
     * succeeds.
     */
    fun initial(cachedDeviceIds: List<String>): Snapshot =
        Snapshot(
            deviceIds = cachedDeviceIds,
            isLoading = true,
            loadError = null,
            hasSuccessfulLoad = cachedDeviceIds.isNotEmpty()
        )

    /**
     * An empty result here makes showsEmpty true, since loadError is cleared.
     */
    fun appliedSuccess(previous: Snapshot, deviceIds: List<String>): Snapshot =
        Snapshot(
            deviceIds = deviceIds,
            isLoading = false,
            loadError = null,
            hasSuccessfulLoad = true
        )

    // Keeps the previous devices; an error is only reported when there is nothing to show.
    fun appliedFailure(previous: Snapshot, isZh: Boolean): Snapshot =
        Snapshot(
            deviceIds = previous.deviceIds,
            isLoading = false,
            loadError = if (previous.deviceIds.isEmpty()) loadFailedMessage(isZh) else null,
            hasSuccessfulLoad = previous.hasSuccessfulLoad
        )

    // Empty is only shown after a successful load without an error.
    fun showsEmpty(snapshot: Snapshot): Boolean =
        snapshot.hasSuccessfulLoad && snapshot.deviceIds.isEmpty() && snapshot.loadError == null

    fun showsRetry(snapshot: Snapshot): Boolean = snapshot.loadError != null

    fun shouldRetryOnce(error: Throwable): Boolean {
        if (error is SocketTimeoutException || error is InterruptedIOException) return true
        val message = error.message.orEmpty().lowercase()
        // Other errors retry only if their lowercased message mentions a timeout, for example
        // "Read Timed Out".
        return message.contains("timeout") || message.contains("timed out")
    }
}
