package com.belmevo.app.ui.grok

import com.belmevo.app.data.model.CCMedia

/**
 * Maps a block for display. Only a failure that is still pending yields the retry and sign-in
 * flags.
 */
internal fun GrokBlock.toTUIBlock(): GrokTUIBlock {
    // The block's own failure takes precedence; the outbox failure is used only when the block has
    // none.
    val failure = this.failure ?: outbox?.failure
    // A failure is only shown while the block's delivery is "failed".
    val pendingFailure = failure?.takeIf { delivery == "failed" }
    val actions = GrokOutboxPolicy.failedActions(pendingFailure, outbox)
    return GrokTUIBlock(
        id = id,
        kind = kind,
        text = GrokOutboxPolicy.displayText(text, outbox, delivery),
        isUser = isUser,
        delivery = delivery,
        media = GrokOutboxPolicy.displayMedia(media, outbox, delivery),
        failure = pendingFailure,
        canRetry = actions.contains(GrokFailedAction.RETRY),
        signInRequired = actions.contains(GrokFailedAction.SIGN_IN),
        handOffUnknown = handOffUnknown,
        sentAt = sentAt,
    )
}

/**
 * Delivery goes through the persist policy before caching. Every other field is copied unchanged.
 */
internal fun GrokBlock.toCached(): GrokCachedTurn = GrokCachedTurn(
    id = id,
    kind = kind,
    text = text,
    isUser = isUser,
    delivery = GrokSendDeliveryPolicy.persist(delivery),
    media = media,
    sourceId = sourceId,
    outbox = outbox,
    failure = failure,
    waitingSince = waitingSince,
    handOffUnknown = handOffUnknown,
    sentAt = sentAt,
)

/**
 * With live true, delivery is restored by restoreLive, otherwise by restore. The default is false.
 */
internal fun GrokCachedTurn.toBlock(live: Boolean = false): GrokBlock = GrokBlock(
    id = id,
    kind = kind,
    text = text,
    isUser = isUser,
    delivery = if (live) GrokSendDeliveryPolicy.restoreLive(delivery) else GrokSendDeliveryPolicy.restore(delivery),
    media = media,
    sourceId = sourceId,
    outbox = outbox,
    failure = failure,
    waitingSince = waitingSince,
    handOffUnknown = handOffUnknown,
    sentAt = sentAt,
)

internal fun GrokHistoryDecodedMedia.toCcMedia(): CCMedia = CCMedia(
    mediaId = mediaId,
    url = url,
    filename = filename,
    mimeType = mimeType,
    sizeBytes = sizeBytes,
    thumbUrl = thumbUrl,
    encrypted = encrypted,
    e2eSessionId = e2eSessionId,
    ref = ref,
    state = state,
    reason = reason,
    retryable = retryable,
    width = width,
    height = height,
    expiresAt = expiresAt,
)

/**
 * A null state becomes "pending" and a null retryable becomes false. A null ref is stored as an
 * empty string.
 */
internal fun CCMedia.toDecodedMedia(): GrokHistoryDecodedMedia = GrokHistoryDecodedMedia(
    ref = ref.orEmpty(),
    state = state ?: "pending",
    filename = filename,
    mimeType = mimeType,
    retryable = retryable ?: false,
    reason = reason,
    url = url,
    thumbUrl = thumbUrl,
    mediaId = mediaId,
    encrypted = encrypted,
    e2eSessionId = e2eSessionId,
    sizeBytes = sizeBytes,
    width = width,
    height = height,
    expiresAt = expiresAt,
)
