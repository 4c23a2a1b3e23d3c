package com.belmevo.app.data.media

import com.belmevo.app.data.model.CCMedia

object AgentImageKey {
    /**
     * The URL and media id of the inline variant: `thumb`, else `thumbnail`,
     * else the main image.
     */
    fun inlineVariant(media: CCMedia): Pair<String?, String?> =
        if (!media.thumbUrl.isNullOrBlank()) {
            // The variant is chosen by a non-blank URL, so its media id may still be null.
            media.thumbUrl to media.thumbMediaId
        } else if (!media.thumbnailUrl.isNullOrBlank()) {
            media.thumbnailUrl to media.thumbnailMediaId
        } else {
            media.url to media.mediaId
        }

    fun of(media: CCMedia, display: Boolean): String? {
        // The display and inline variants get separate keys, so a thumbnail never stands in for
        // the full image.
        val (url, mediaId) = if (display) {
            media.url to media.mediaId
        } else {
            inlineVariant(media)
        }
        // Canonical authority: server media id for this exact variant, else its object key,
        // else the normalized URL path only when no better authority exists.
        val authority = mediaId?.trim()?.takeIf { it.isNotEmpty() }?.lowercase()?.let { "id:$it" }
            ?: MediaUrlKind.objectKey(url)?.takeIf { it.isNotEmpty() }?.let { "object:$it" }
            ?: url?.trim()?.substringBefore('?')?.substringBefore('#')?.takeIf { it.isNotEmpty() }?.let { "url:$it" }
            ?: return null
        // Encrypted media also keys on the session, so its entries stay apart from plain ones. A
        // null session still yields "<authority>|-e2e-v1".
        if (!media.encrypted) return authority
        return "$authority|${media.e2eSessionId ?: ""}-e2e-v1"
    }
}
