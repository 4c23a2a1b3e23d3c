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
        url: String,
        nowSec: Long = System.currentTimeMillis() / 1000,
        cached: (String) -> String?,
        renew: suspend (String?) -> String?,
    ): String? {
        if (!isPrivateMediaLink(url)) return url
        val address = cached(url)
        if (!MediaRenewalPolicy.needsRenewal(address, nowSec)) return address
        // renew receives the cached address, which may be null.
        val renewed = renew(address)
        // A renewal is refused (null) unless it is acceptable and does not already need renewal at
        // the same nowSec.
        return renewed?.takeIf {
            MediaRenewalPolicy.isAcceptableRenewal(it) && !MediaRenewalPolicy.needsRenewal(it, nowSec)
        }
    }
}
