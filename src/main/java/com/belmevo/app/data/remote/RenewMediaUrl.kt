package com.belmevo.app.data.remote

import com.belmevo.app.data.media.MediaUrlKind

/**
 * Passes the arguments through to mintMediaUrl unchanged, returning its nullable result.
 */
suspend fun QuanemexCloudAPI.renewMediaUrl(url: String, kind: MediaUrlKind, account: String): String? =
    mintMediaUrl(url, kind, account)

/**
 * Renews a private storage media URL, with two guards:
 *
 *  - media-gone memo: if this exact URL is already known to be gone, return null
 *    instead of calling renew.
 *  - coalesce: concurrent renews of the same object (namespaced by the acting user)
 *    share one renewal ([MediaRenewalCoalescer]).
 *
 * Non-private URLs, or a missing acting user, are never renewed and yield null.
 */
suspend fun QuanemexCloudAPI.renewMediaUrlBlock(url: String): String? {
    val kind = MediaUrlKind.classify(url)
    // Classification runs first, so non-private URLs return null without needing an acting user.
    if (!kind.isPrivate) return null
    val userId = currentUserIdForStorage() ?: return null

    // Guard: this exact URL is already known gone — no renew.
    if (isMediaGone(url)) return null

    // Prefixing the acting user keeps two users' renewals of the same object from sharing one
    // result.
    val objectKey = userId + "|" + MediaUrlKind.objectKey(url)
    return renewalCoalescer.run(objectKey) {
        renewMediaUrl(url, kind, userId)
    }
}
