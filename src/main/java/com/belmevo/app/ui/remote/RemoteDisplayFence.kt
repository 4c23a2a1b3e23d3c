package com.belmevo.app.ui.remote

import java.util.UUID

/**
 * Holds at most one epoch, so begin() invalidates every earlier token.
 */
class RemoteDisplayFence {
    private data class Epoch(
        val token: String,
        val attempt: String,
        var acknowledged: Boolean = false,
        var marker: Long? = null
    )

    private var current: Epoch? = null

    fun begin(attempt: String): String {
        val token = UUID.randomUUID().toString()
        current = Epoch(token, attempt)
        return token
    }

    /** Commits an acknowledgement only for the current token. */
    fun acknowledge(token: String, marker: Long?): Boolean {
        val epoch = current?.takeIf { it.token == token } ?: return false
        // Markers must fit an unsigned 32-bit range; null records an acknowledgement without a
        // marker.
        if (marker != null && marker !in 0L..0xffff_ffffL) return false
        epoch.acknowledged = true
        epoch.marker = marker
        return true
    }

    /** Releases only a complete commit/token/marker/attempt tuple. */
    fun markerForPresentation(token: String, marker: Long?, attempt: String): Long? {
        val epoch = current?.takeIf {
            // A null committed marker never matches, so a marker-less acknowledgement is never
            // released.
            it.token == token && it.attempt == attempt && it.acknowledged && it.marker?.let { committed ->
                committed == marker
            } == true
        } ?: return null
        return epoch.marker
    }

    /** Ends the epoch once its acknowledgement is enqueued and the tuple matches. */
    fun present(
        token: String,
        marker: Long?,
        attempt: String,
        acknowledgementEnqueued: Boolean
    ): Boolean {
        // The epoch is cleared only after a successful release, so a mismatched call leaves it
        // intact.
        if (!acknowledgementEnqueued || markerForPresentation(token, marker, attempt) == null) return false
        current = null
        return true
    }

    fun owns(token: String): Boolean = current?.token == token

    fun requiresRebuildOnTimeout(token: String): Boolean =
        current?.takeIf { it.token == token }?.let { it.acknowledged && it.marker == null } == true

    /** Clears the epoch on timeout if the token still owns it. */
    fun consumeTimeout(token: String): Boolean {
        if (!owns(token)) return false
        current = null
        return true
    }

    /** Drops the current epoch. */
    fun cancel() {
        current = null
    }
}
