package com.belmevo.app.data.media

/**
 * Whether a media URL is private, i.e. needs authenticated access.
 */
object MediaLinkPolicy {
    fun isPrivateMediaLink(url: String): Boolean = MediaUrlKind.classify(url).isPrivate

    /**
     * The address a fetch should attempt now, or null when renewal cannot produce
     * a usable one. Public URLs are returned unchanged.
     */
    suspend fun resolveForOpen(
        serverUrl: String,
        nowSec: Long = System.currentTimeMillis() / 1000,
        cachedFreshMediaUrl: (String) -> String,
        renewMediaUrl: suspend (String) -> String?,
    ): String? {
        if (!isPrivateMediaLink(serverUrl)) return serverUrl
        val address = cachedFreshMediaUrl(serverUrl)
        if (!MediaRenewalPolicy.needsRenewal(address, nowSec)) return address
        // The renewal starts from the cached address.
        val renewed = renewMediaUrl(address)
        // A renewal is refused (null) unless it is acceptable and does not already need renewal at
        // the same nowSec.
        return renewed?.takeIf {
            MediaRenewalPolicy.isAcceptableRenewal(it) && !MediaRenewalPolicy.needsRenewal(it, nowSec)
        }
    }
}
