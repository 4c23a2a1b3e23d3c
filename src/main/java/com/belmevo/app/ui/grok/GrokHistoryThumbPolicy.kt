/*
 * Turns history media into thumbnail items and decides how each thumbnail slot renders. mediaItems
 * builds items from CCMedia records, or from plain URLs when there are none. shouldFetchThumb
 * gates loading on server state, and slot maps server state plus local load results through
 * GrokHistoryRecoveryPolicy to a glyph and failure or retry flags. The object holds no state.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.model.CCMedia

object GrokHistoryThumbPolicy {
    const val WIDTH_DP = 120
    const val HEIGHT_DP = 80

    /**
     * Retry shows only when the state is UNAVAILABLE and either the server marked the item
     * retryable or the local download failed. For example, retryable=false with
     * downloadFailed=true still shows it. emptyBox is always false here.
     */
    fun slot(
        serverState: String?,
        imageLoaded: Boolean,
        downloadFailed: Boolean,
        retryable: Boolean,
    ): GrokHistoryThumbSlot {
        val state =
            GrokHistoryRecoveryPolicy.clientMediaState(
                serverState = serverState,
                imageLoaded = imageLoaded,
                downloadFailed = downloadFailed,
            )
        // The when has no else, so any new attachment state fails to compile here until it gets a
        // glyph.
        val glyph =
            when (state) {
                GrokHistoryAttachmentState.LOADING,
                GrokHistoryAttachmentState.PENDING -> GrokHistoryThumbGlyph.SPINNER

                GrokHistoryAttachmentState.UNAVAILABLE -> GrokHistoryThumbGlyph.PHOTO
                GrokHistoryAttachmentState.READY -> GrokHistoryThumbGlyph.NONE
            }
        return GrokHistoryThumbSlot(
            state = state,
            glyph = glyph,
            emptyBox = false,
            showFailureCopy = state == GrokHistoryAttachmentState.UNAVAILABLE,
            showRetry = state == GrokHistoryAttachmentState.UNAVAILABLE && (retryable || downloadFailed),
        )
    }

    /**
     * Thumbs reload only when the task id changes.
     */
    fun shouldReloadThumbs(
        previousTaskId: String,
        nextTaskId: String,
    ): Boolean = previousTaskId != nextTaskId

    /**
     * Forwards to GrokHistoryRecoveryPolicy.failedKeysAfterRetry, passing reloadStarted as
     * thumbsReloadStarted.
     */
    fun failedKeysForReload(
        current: Set<String>,
        keys: List<String>,
        reloadStarted: Boolean,
    ): Set<String> =
        GrokHistoryRecoveryPolicy.failedKeysAfterRetry(
            current = current,
            keys = keys,
            thumbsReloadStarted = reloadStarted,
        )

    fun shouldFetchThumb(
        serverState: String?,
        url: String?,
        thumbUrl: String?,
    ): Boolean {
        // A null server state is inferred, matching mediaItems. For example, (null, null, "t.jpg")
        // becomes ready and fetches, while all nulls become pending and do not. Comparisons are
        // exact, so any other string allows a fetch.
        val state = serverState ?: if (url == null && thumbUrl == null) "pending" else "ready"
        return state != "unavailable" && state != "loading" && state != "pending"
    }

    fun mediaItems(
        media: List<CCMedia>,
        extraUrls: List<String>,
    ): List<GrokHistoryThumbItem> {
        // Keys fall back through thumbUrl, url, ref, mediaId, filename, then "image". Items
        // lacking all of these share one key.
        val fromMedia =
            media.map { item ->
                GrokHistoryThumbItem(
                    key = item.thumbUrl ?: item.url ?: item.ref ?: item.mediaId ?: item.filename ?: "image",
                    ref = item.ref ?: "",
                    url = item.url,
                    thumbUrl = item.thumbUrl,
                    serverState = item.state ?: if (item.url == null && item.thumbUrl == null) "pending" else "ready",
                    retryable = item.retryable == true,
                    reason = item.reason,
                    // local file:// copies are never treated as encrypted
                    encrypted = item.encrypted && !(item.thumbUrl ?: item.url).orEmpty().startsWith("file://"),
                    source = item,
                )
            }
        // extraUrls are ignored whenever media yields any item.
        if (fromMedia.isNotEmpty()) return fromMedia
        // A plain URL serves as key, ref, url and thumbUrl, and is treated as ready, retryable and
        // unencrypted.
        return extraUrls.map { url ->
            GrokHistoryThumbItem(
                key = url,
                ref = url,
                url = url,
                thumbUrl = url,
                serverState = "ready",
                retryable = true,
                reason = null,
                encrypted = false,
            )
        }
    }
}
