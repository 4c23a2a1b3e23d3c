/*
 * Decides when a thumbnail must be fetched again, bounds retries by count, cooldown and in-flight
 * state, and accepts fetched media only for an entry that is otherwise unchanged.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCMedia

object CodexMediaRecoveryPolicy {
    const val maxAttempts = 3
    const val maxConcurrent = 4
    const val cooldownMs: Long = 30_000

    /**
     * Example: attempts 1, attemptedAt 10_000 and now 35_000 is 25_000 ms later, still within the
     * cooldown, so this returns false; at now 40_000 it returns true.
     */
    fun mayRetry(
        attempts: Int,
        attemptedAt: Long?,
        now: Long,
        inFlight: Boolean,
    ): Boolean = !inFlight && attempts < maxAttempts &&
        (attemptedAt == null || now - attemptedAt >= cooldownMs)

    fun needsRecovery(media: CCMedia?, nowMs: Long): Boolean {
        // The address is thumbUrl, then thumbnailUrl, then url; null media or a blank address
        // needs recovery.
        val address = media?.thumbUrl ?: media?.thumbnailUrl ?: media?.url
        if (address.isNullOrBlank()) return true
        return signedLinkExpired(address, nowMs)
    }

    fun signedLinkExpired(address: String, nowMs: Long): Boolean {
        val query = address.substringAfter('?', missingDelimiterValue = "")
            .substringBefore('#')
        if (query.isEmpty()) return false
        val params = query.split('&').associate {
            it.substringBefore('=') to it.substringAfter('=', "")
        }
        // Only signed links can expire: exp is in seconds, so exp=100 has expired once nowMs
        // reaches 100_000.
        if (!params.containsKey("sig")) return false
        return params["exp"]?.toLongOrNull()?.let { expiresAt ->
            expiresAt * 1_000L <= nowMs
        } ?: false
    }

    fun needsMedia(entry: CCEntry): Boolean =
        entry.kind == "image" &&
            (entry.media?.thumbUrl ?: entry.media?.thumbnailUrl ?: entry.media?.url)
                .isNullOrBlank()

    /**
     * Returns null when nothing should be replaced: the entry changed apart from its media, the
     * uuids differ, or the incoming media is absent or equal to the current media.
     */
    fun refreshedMedia(expected: CCEntry, current: CCEntry, incoming: CCEntry): CCMedia? {
        // The entry must be unchanged apart from its media.
        if (current.copy(media = null) != expected.copy(media = null) ||
            incoming.kind != current.kind ||
            incoming.text != current.text) {
            return null
        }
        if (incoming.uuid != null && current.uuid != null &&
            incoming.uuid != current.uuid
        ) {
            return null
        }

        val incomingMedia = incoming.media ?: return null
        if (current.media == incomingMedia) {
            return null
        }

        val incomingAddress = incomingMedia.thumbUrl ?: incomingMedia.thumbnailUrl
            ?: incomingMedia.url
        // Media without an address replaces the current media only when the current media also
        // lacks an address.
        if (incomingAddress.isNullOrBlank()) {
            val currentAddress = current.media?.thumbUrl ?: current.media?.thumbnailUrl
                ?: current.media?.url
            return if (currentAddress.isNullOrBlank()) incomingMedia else null
        }

        return incomingMedia
    }

    /**
     * True once an item that still needs recovery has used every attempt and no attempt is
     * running.
     */
    fun exhausted(attempts: Int, inFlight: Boolean, needsRecovery: Boolean): Boolean =
        needsRecovery && !inFlight && attempts >= maxAttempts
}
