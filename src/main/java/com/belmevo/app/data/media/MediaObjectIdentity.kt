package com.belmevo.app.data.media

/**
 * The client-wide identity of one media object, however it is addressed.
 *
 * The key is the media id when one is known, else the object key. It is not the
 * full raw URL, whose signed query part may differ between addresses of the
 * same object.
 */
object MediaObjectIdentity {

    private val UUID_RE = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )

    /** The key for a `/media/<id>` URL, else its object key; null for non-media and public assets. */
    fun key(url: String?): String? {
        val kind = MediaUrlKind.classify(url)
        val id = (kind as? MediaUrlKind.Media)?.id
        // The id is lowercased, so "/media/ABC" and "/media/abc" share one key.
        if (id != null) return "media:${id.lowercase()}"
        // These kinds get no identity, even where an object key could be derived.
        if (kind == MediaUrlKind.NotMedia || kind == MediaUrlKind.PublicAsset) return null
        return MediaUrlKind.objectKey(url)?.let { "object:$it" }
    }

    /**
     * The key for a private [url], else the key for [mediaId].
     */
    fun key(url: String?, mediaId: String?): String? {
        // For a private URL the URL alone decides and mediaId is ignored; otherwise only mediaId
        // counts.
        if (MediaUrlKind.classify(url).isPrivate) return key(url)
        return keyForMediaId(mediaId)
    }

    /**
     * The key for a bare server media id. A non-UUID id yields null.
     */
    fun keyForMediaId(mediaId: String?): String? {
        // The match is case-insensitive and the result lowercased, so upper- and lower-case UUIDs
        // give one key.
        if (mediaId == null || !UUID_RE.matches(mediaId)) return null
        return "media:${mediaId.lowercase()}"
    }
}
