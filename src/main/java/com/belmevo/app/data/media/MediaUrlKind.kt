package com.belmevo.app.data.media

import java.util.Locale
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The class of a media URL, read from its path on a trusted media host.
 *
 * - **Public assets** (listed prefixes, or the bucket root) are not private.
 * - **`media/{uuid}/{uuid}.{ext}`** yields [Media], `generated/…` yields [Generated] and
 *   `voice/{a}/{clipId}/…` yields [Voice].
 * - A UUID first segment is a [LegacyRoot] object; any other path is [OtherPrivate].
 * - URLs that are not https on a trusted host are [NotMedia].
 */
sealed interface MediaUrlKind {
    object PublicAsset : MediaUrlKind
    object Generated : MediaUrlKind
    object LegacyRoot : MediaUrlKind
    object OtherPrivate : MediaUrlKind
    data class Media(val id: String) : MediaUrlKind
    data class Voice(val clipId: String) : MediaUrlKind
    object NotMedia : MediaUrlKind

    /**
     * LegacyRoot and OtherPrivate count as private too, not just the parsed media kinds.
     */
    val isPrivate: Boolean get() = this !is NotMedia && this !is PublicAsset

    companion object {
        val HOSTS = setOf("media-a.example", "media-b.example", "cdn-media.example")

        val PUBLIC_PREFIXES = listOf("firmware/", "website/", "ring/", "docs/", "owner/")

        private val uuidRe = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

        private fun isUuid(raw: String) = uuidRe.matches(raw)

        /** The trusted media host URL for `url`, or null. https-only, exact host match. */
        internal fun mediaHostUrl(url: String?): HttpUrl? {
            // Surrounding whitespace is ignored; a null or unparseable URL yields null.
            val parsed = url?.trim()?.toHttpUrlOrNull() ?: return null
            if (parsed.scheme != "https") return null
            // Lowercased with Locale.ROOT so the host match does not depend on the device locale.
            return parsed.takeIf { it.host.lowercase(Locale.ROOT) in HOSTS }
        }

        /**
         * The bucket-relative object key (`media/{sid}/{id}.{ext}`, `voice/{uid}/{cid}/{vid}.mp3`,
         * `generated/{id}.png`, …) for any trusted media-host URL, or null. The query is ignored.
         */
        fun objectKey(url: String?): String? =
            mediaHostUrl(url)?.pathSegments?.joinToString("/")

        fun classify(url: String?): MediaUrlKind {
            val key = objectKey(url) ?: return NotMedia
            if (key.isEmpty()) return PublicAsset
            // dropLast(1) strips the slash, so "docs" and "docs/a.pdf" match but "docsx/a.pdf"
            // does not.
            if (PUBLIC_PREFIXES.any { key == it.dropLast(1) || key.startsWith(it) }) return PublicAsset
            val segments = key.split('/')
            return when (segments[0]) {
                "generated" -> Generated
                // Voice URLs carry the clip id in the path (`voice/{uid}/{cid}/{vid}.mp3`).
                "voice" -> if (segments.size >= 4 && segments[2].isNotEmpty()) Voice(segments[2]) else OtherPrivate
                "media" -> {
                    // Exactly three segments: "media/{uuid}/{uuid}.jpg" yields Media of the second
                    // uuid without ".jpg"; a name without a dot is checked whole.
                    val valid = segments.size == 3 &&
                        isUuid(segments[1]) &&
                        isUuid(segments[2].substringBeforeLast('.'))
                    if (valid) Media(segments[2].substringBeforeLast('.')) else OtherPrivate
                }
                else -> if (isUuid(segments[0])) LegacyRoot else OtherPrivate
            }
        }
    }
}
