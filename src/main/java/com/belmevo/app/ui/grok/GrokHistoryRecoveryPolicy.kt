/*
 * Pure decision rules for loading, verifying and recovering a session's history and its
 * attachments. The object stores no state: callers pass in scopes, epochs, revisions, flags and
 * ref lists, and get back a canvas, a page decision, a retry delay or a failure. Errors are
 * normalized into GrokHistoryRequestFailure by failureFromThrowable and failureFromHTTP, and that
 * failure's retryable flag feeds the recovery gates. Media refs collected by pendingMediaRefs are
 * filtered against in-flight sets by nextMediaBatch and leftoverMediaRefs, and each fetch result
 * is classified by mediaOutcome.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.model.CCMedia
import org.json.JSONObject

/** Private-history recovery policy. */
object GrokHistoryRecoveryPolicy {
    /**
     * Timeouts are Doubles in seconds. Of this block, only the retry cap, recovery budget, batch
     * cap and retry delays are read inside this object.
     */
    const val FIRST_SCREEN_EXPLAIN_SECONDS = 8.0
    const val HISTORY_TIMEOUT_SECONDS = 20.0
    const val BATCH_TIMEOUT_SECONDS = 15.0
    const val ITEM_TIMEOUT_SECONDS = 15.0
    const val MEDIA_REQUEST_TIMEOUT_SECONDS = 15.0
    const val AUTO_RECOVERY_BUDGET_SECONDS = 30.0
    const val MAX_TIMED_RETRIES = 2
    const val MEDIA_BATCH_MAX = 3
    const val MEDIA_CONCURRENCY = 3
    /**
     * Indexed by retries already made: after 0 retries mediaOutcome waits 2000 ms, after 1 it
     * waits 5000 ms, and after 2 getOrNull returns null, so the item fails.
     */
    val MEDIA_AUTO_RETRY_DELAYS_MS = listOf(2_000L, 5_000L)

    /**
     * Checks run in priority order. Visible items show CONTENT even while loading, and a verified
     * empty outranks loading. UNAVAILABLE appears only when none of the three flags is set.
     */
    fun canvas(
        hasVisibleItems: Boolean,
        loading: Boolean,
        verifiedEmpty: Boolean,
    ): GrokHistoryCanvas = when {
        hasVisibleItems -> GrokHistoryCanvas.CONTENT
        verifiedEmpty -> GrokHistoryCanvas.EMPTY
        loading -> GrokHistoryCanvas.LOADING
        else -> GrokHistoryCanvas.UNAVAILABLE
    }

    /**
     * OPEN pins to the latest turn only when no local paper exists, and HEADER_REFRESH always
     * pins. The when is exhaustive, so each new reason must be classified here.
     */
    fun shouldPinToLatest(
        reason: GrokHistoryPinReason,
        hasLocalPaper: Boolean = false,
    ): Boolean = when (reason) {
        GrokHistoryPinReason.OPEN -> !hasLocalPaper
        GrokHistoryPinReason.OLDER_PAGE_RETRY,
        GrokHistoryPinReason.ATTACHMENT_RETRY,
        GrokHistoryPinReason.BACKGROUND_RECONCILE,
        GrokHistoryPinReason.CATCH_UP -> false
        GrokHistoryPinReason.HEADER_REFRESH -> true
    }

    /**
     * A null or non-2 format never starts the media post, whatever the other flags are.
     */
    fun shouldStartMediaPost(
        historyFormat: Int?,
        historyMedia: Boolean,
        isLegacy: Boolean,
    ): Boolean = historyFormat == 2 && historyMedia && !isLegacy

    fun statusGlyph(
        canvas: GrokHistoryCanvas,
    ): GrokHistoryStatusGlyph = when (canvas) {
        GrokHistoryCanvas.LOADING -> GrokHistoryStatusGlyph.Spinner
        GrokHistoryCanvas.UNAVAILABLE -> GrokHistoryStatusGlyph.Symbol("wifi.exclamationmark")
        GrokHistoryCanvas.EMPTY,
        GrokHistoryCanvas.CONTENT -> GrokHistoryStatusGlyph.None
    }

    /**
     * Relies on the scope type's equality, the same test acceptsResponse uses.
     */
    fun headerCurrentScope(
        started: GrokHistoryRequestScope,
        current: GrokHistoryRequestScope,
    ): Boolean = started == current

    /**
     * A retryable failure is never treated as corrupt, whatever its code.
     */
    fun isDeterminedCorrupt(code: String, retryable: Boolean): Boolean {
        if (retryable) return false
        return code == "unsupported_history" || code == "invalid_response"
    }

    /**
     * Local facts win over the server's state. A failed download gives UNAVAILABLE even if an
     * image loaded. A null or unparsed "ready" becomes LOADING, and any other unparsed string
     * becomes PENDING.
     */
    fun clientMediaState(
        serverState: String?,
        imageLoaded: Boolean,
        downloadFailed: Boolean,
    ): GrokHistoryAttachmentState {
        if (downloadFailed) return GrokHistoryAttachmentState.UNAVAILABLE
        if (imageLoaded) return GrokHistoryAttachmentState.READY
        val parsed = GrokHistoryAttachmentState.fromRaw(serverState)
            ?: if (serverState == null || serverState == "ready") {
                GrokHistoryAttachmentState.LOADING
            } else GrokHistoryAttachmentState.PENDING
        // The server's READY only means bytes exist, so it shows as LOADING until imageLoaded is
        // true.
        return if (parsed == GrokHistoryAttachmentState.READY) {
            GrokHistoryAttachmentState.LOADING
        } else parsed
    }

    /**
     * The decision's boolean fields are positional, and the fourth is set whenever the third
     * (startsMedia) is not. A missing epoch is stored as the empty string and a missing revision
     * as 0.
     */
    fun decidePage(
        page: GrokHistoryDecodedPage,
        hasVisibleItems: Boolean,
    ): GrokHistoryPageDecision {
        val startsMedia = shouldStartMediaPost(
            page.historyFormat,
            page.capabilities.historyMedia,
            page.isLegacy,
        )
        if (page.isAuthoritativeEmpty) {
            // An authoritative empty never wipes visible items; it downgrades the history to
            // Partial instead.
            if (hasVisibleItems) return GrokHistoryPageDecision(
                GrokHistorySyncState.Partial, false, false, true,
            )
            return GrokHistoryPageDecision(
                GrokHistorySyncState.Verified(
                    page.sourceEpoch.orEmpty(), page.sourceRevision ?: 0,
                ),
                true, false, true,
            )
        }
        if (page.isLegacy) {
            return GrokHistoryPageDecision(
                GrokHistorySyncState.Partial,
                false,
                false,
                true,
            )
        }
        // A ready, complete page with zero turns and nothing visible is not verified; that case
        // has to arrive as isAuthoritativeEmpty.
        val verified = page.outcome == "ready" &&
            page.bodyComplete &&
            (hasVisibleItems || page.turns.isNotEmpty())
        return GrokHistoryPageDecision(
            if (verified) {
                GrokHistorySyncState.Verified(
                    page.sourceEpoch.orEmpty(), page.sourceRevision ?: 0,
                )
            } else GrokHistorySyncState.Partial,
            verified,
            startsMedia,
            !startsMedia,
        )
    }

    /**
     * Only pending or loading media settle. They become unavailable and non-retryable, and an
     * existing reason is kept, with "transfer_failed" used otherwise. Any other state is returned
     * unchanged.
     */
    fun settledMedia(
        media: GrokHistoryDecodedMedia,
        settlePending: Boolean,
    ): GrokHistoryDecodedMedia =
        if (settlePending && (media.state == "pending" || media.state == "loading")) {
            media.copy(
                state = GrokHistoryAttachmentState.UNAVAILABLE.raw,
                retryable = false,
                reason = media.reason ?: "transfer_failed",
            )
        } else media

    /**
     * A null or empty epoch suppresses the cursor even when sourceCursor is on.
     */
    fun shouldSendSourceCursor(sourceCursor: Boolean, epoch: String?): Boolean =
        sourceCursor && !epoch.isNullOrEmpty()

    fun shouldIgnoreStreamKind(kind: String): Boolean =
        kind == "history_snapshot" || kind == "history_media"

    fun acceptsResponse(
        current: GrokHistoryRequestScope,
        incoming: GrokHistoryRequestScope,
    ): Boolean = current == incoming

    /**
     * An empty session id or a draft never binds; otherwise binding happens only when the id
     * differs from the current one.
     */
    fun shouldBindRestoredScope(
        sessionId: String,
        isDraft: Boolean,
        currentSessionId: String,
    ): Boolean = sessionId.isNotEmpty() && !isDraft && currentSessionId != sessionId

    fun shouldEnsureSessionKey(sessionId: String, isDraft: Boolean): Boolean =
        sessionId.isNotEmpty() && !isDraft

    /**
     * Corruption or a non-retryable failure stops recovery first, and a Verified history never
     * schedules more. After that, a partial outcome, an incomplete body behind visible items, an
     * empty view or a Partial state each schedule recovery. Any remaining state with a complete
     * body and visible items does not.
     */
    fun shouldScheduleRecovery(
        history: GrokHistorySyncState,
        hasVisibleItems: Boolean,
        outcome: String?,
        bodyComplete: Boolean,
        retryable: Boolean,
        sameRevisionCorrupt: Boolean,
    ): Boolean {
        if (sameRevisionCorrupt || !retryable) return false
        if (history is GrokHistorySyncState.Verified) return false
        return when {
            outcome == "partial" -> true
            !bodyComplete && hasVisibleItems -> true
            !hasVisibleItems -> true
            history == GrokHistorySyncState.Partial -> true
            else -> false
        }
    }

    /**
     * Keeps turn order and duplicates, taking refs only from pending or loading media. Empty refs
     * are dropped.
     */
    fun pendingMediaRefs(from: List<GrokHistoryDecodedTurn>): List<String> =
        from.flatMap { it.media }
            .mapNotNull { media ->
                media.ref.takeIf {
                    media.state == "pending" || media.state == "loading"
                }
            }
            .filter { it.isNotEmpty() }

    fun shouldSettleInsertedPending(
        settlePending: Boolean,
        insertedPendingRefs: List<String>,
    ): Boolean = settlePending && insertedPendingRefs.isNotEmpty()

    fun shouldPostCacheOlderMedia(historyMediaCapable: Boolean, sourceEpoch: String?): Boolean =
        historyMediaCapable && !sourceEpoch.isNullOrEmpty()

    /**
     * Returns seconds, with null meaning no more retries. The jitter is folded positive, so the
     * delay never drops below the base: attempt 2 with jitter -0.4 gives 3.4.
     */
    fun retryDelay(attempt: Int, jitter: Double = 0.0): Double? = when (attempt) {
        1 -> 1.0 + kotlin.math.abs(jitter)
        2 -> 3.0 + kotlin.math.abs(jitter)
        else -> null
    }

    /**
     * Timer and poll triggers keep the running budget; every other trigger resets it.
     */
    fun shouldResetBudget(
        trigger: GrokHistoryRecoveryTrigger,
        sameSnapshot: Boolean,
    ): Boolean = when (trigger) {
        GrokHistoryRecoveryTrigger.TIMER,
        GrokHistoryRecoveryTrigger.POLL -> false
        else -> true
    }

    /**
     * Keeps pending order and removes refs that are in flight or were just processed. pending
     * ["a","b","c"], inFlight {"a"} and processed ["b"] leave ["c"].
     */
    fun leftoverMediaRefs(
        pending: List<String>,
        inFlight: Set<String>,
        processedBatch: List<String>,
    ): List<String> {
        val processed = processedBatch.toSet()
        return pending.filter { it !in inFlight && it !in processed }
    }

    /**
     * Returns the batch refs that are still loading, excluding the one being retried.
     */
    fun settleCancelledMediaRefs(
        batch: List<String>,
        loading: List<String>,
        retried: String? = null,
    ): List<String> {
        val currentLoading = loading.toSet()
        return batch.filter { it != retried && it in currentLoading }
    }

    /**
     * If the thumbnail reload did not start, the failed set is left intact; otherwise the retried
     * keys are cleared from it.
     */
    fun failedKeysAfterRetry(
        current: Set<String>,
        keys: List<String>,
        thumbsReloadStarted: Boolean,
    ): Set<String> =
        if (!thumbsReloadStarted) current else current - keys.toSet()

    /**
     * refs sets the length, and a missing state or url becomes empty. Entries are joined with no
     * separator and the nonce goes at the end, so refs ["a"], states ["pending"], urls [] and
     * nonce 1 give "a|pending||1".
     */
    fun thumbsTaskId(
        refs: List<String>,
        states: List<String>,
        urls: List<String>,
        retryNonce: Int,
    ): String = refs.indices.joinToString("") { index ->
        val ref = refs.getOrNull(index).orEmpty()
        val state = states.getOrNull(index).orEmpty()
        val url = urls.getOrNull(index).orEmpty()
        "$ref|$state|$url"
    } + "|$retryNonce"

    /**
     * "ready" always applies. "unavailable" applies as final unless the item itself reports a
     * retryable transfer_failed, and that case retries even when the transport is not retryable.
     * Any other state follows transportRetryable.
     */
    fun mediaOutcome(
        itemState: String?,
        itemReason: String?,
        itemRetryable: Boolean?,
        transportRetryable: Boolean,
        retriesSoFar: Int,
    ): GrokMediaOutcome {
        var canRetry = transportRetryable
        when (itemState) {
            "ready" -> return GrokMediaOutcome.Apply
            "unavailable" -> {
                if (itemReason != "transfer_failed" || itemRetryable != true) {
                    return GrokMediaOutcome.Apply
                }
                // A retryable transfer failure reported by the item is always worth retrying.
                canRetry = true
            }
            else -> Unit
        }
        if (!canRetry) {
            return GrokMediaOutcome.Fail("transfer_failed", false)
        }
        val delay = MEDIA_AUTO_RETRY_DELAYS_MS.getOrNull(retriesSoFar)
        // With retriesSoFar = 1 this yields Retry(5000). At 2 it fails with retryable = true, so a
        // later manual retry is still possible.
        return if (delay != null) GrokMediaOutcome.Retry(delay) else {
            GrokMediaOutcome.Fail("transfer_failed", true)
        }
    }

    /**
     * A missing failure or a missing HTTP status counts as retryable, while an unsupported-media
     * code never does. A status retries on 5xx, 408, 429 or the failure's own flag, so a 404
     * without that flag does not.
     */
    fun mediaTransportRetryable(failure: GrokHistoryRequestFailure?): Boolean {
        if (failure == null) return true
        if (failure.code == "history_media_unsupported") return false
        val status = failure.httpStatus
        return status == null || status >= 500 || status == 408 ||
            status == 429 || failure.retryable
    }

    /**
     * An item that is already displayable is never requested again, and an unavailable one is
     * requested only when forced.
     */
    fun shouldRequestMedia(item: CCMedia?, force: Boolean): Boolean {
        if (item == null) return false
        if (GrokCachePolicy.isDisplayable(item)) return false
        if (item.state == "unavailable") return force
        return true
    }

    /**
     * Only HEADER_REFRESH and OPEN ask again for media that already failed.
     */
    fun reasksFailedMedia(reason: GrokHistoryPinReason): Boolean = when (reason) {
        GrokHistoryPinReason.HEADER_REFRESH,
        GrokHistoryPinReason.OPEN -> true
        GrokHistoryPinReason.OLDER_PAGE_RETRY,
        GrokHistoryPinReason.ATTACHMENT_RETRY,
        GrokHistoryPinReason.BACKGROUND_RECONCILE,
        GrokHistoryPinReason.CATCH_UP -> false
    }

    /**
     * Visible refs take precedence over prefetch refs. Only pending, not-in-flight refs count, and
     * the LinkedHashSet removes duplicates while keeping order. With visible ["a","b"], prefetch
     * ["b","c","d"] and all pending, the batch is ["a","b","c"], capped at MEDIA_BATCH_MAX.
     */
    fun nextMediaBatch(
        pending: List<String>,
        inFlight: Set<String>,
        visible: List<String>,
        prefetch: List<String>,
    ): List<String> {
        val ordered = LinkedHashSet<String>()
        for (ref in visible + prefetch) {
            if (ref in pending && ref !in inFlight) {
                ordered.add(ref)
                if (ordered.size == MEDIA_BATCH_MAX) break
            }
        }
        return ordered.toList()
    }

    fun isCiphertext(text: String): Boolean = text.startsWith("e2e:v1:")

    /**
     * LOADING is stored as PENDING, so a restored attachment starts from PENDING.
     */
    fun persistableAttachmentState(
        state: GrokHistoryAttachmentState,
    ): GrokHistoryAttachmentState =
        if (state == GrokHistoryAttachmentState.LOADING) {
            GrokHistoryAttachmentState.PENDING
        } else state

    /**
     * The ciphertext check runs first: such a turn becomes kind "unavailable" with localized
     * placeholder text, keeping any existing issueCode. An already-unavailable turn gets the
     * placeholder only when its text is empty.
     */
    fun displayTurn(
        turn: GrokHistoryDecodedTurn,
        isZh: Boolean,
    ): GrokHistoryDecodedTurn = when {
        isCiphertext(turn.text) -> turn.copy(
            kind = "unavailable",
            text = GrokHistoryUserCopy.recordUnavailable(isZh),
            issueCode = turn.issueCode ?: "protected_content_unavailable",
        )
        turn.kind == "unavailable" && turn.text.isEmpty() ->
            turn.copy(text = GrokHistoryUserCopy.recordUnavailable(isZh))
        else -> turn
    }

    /**
     * If any of the four values is missing, the source is accepted. A different epoch is accepted
     * on rebuild or when no expected epoch was sent. Within the same epoch, an equal or newer
     * revision passes: current 5 and incoming 4 is rejected.
     */
    fun shouldAcceptSource(
        currentEpoch: String?,
        currentRevision: Int?,
        incomingEpoch: String?,
        incomingRevision: Int?,
        rebuild: Boolean,
        sentExpectedEpoch: Boolean = false,
    ): Boolean {
        if (incomingEpoch == null || incomingRevision == null ||
            currentEpoch == null || currentRevision == null
        ) return true
        if (incomingEpoch != currentEpoch) {
            return rebuild || !sentExpectedEpoch
        }
        return incomingRevision >= currentRevision
    }

    /**
     * An explicit code wins over the status mapping. Only 502, 503, 504, 409 or "source_missing"
     * retry, and never "unsupported_history". A 503 without a code gives a retryable
     * "bridge_offline"; a 500 gives a non-retryable "invalid_response".
     */
    fun failureFromHTTP(status: Int, code: String?): GrokHistoryRequestFailure {
        val resolved = code ?: when (status) {
            503 -> "bridge_offline"
            409 -> "source_changed"
            504 -> "read_timeout"
            else -> "invalid_response"
        }
        val retryable = resolved != "unsupported_history" &&
            (resolved == "source_missing" ||
                status == 409 || status == 503 || status == 504 || status == 502)
        return GrokHistoryRequestFailure(resolved, retryable, status)
    }

    /**
     * A transport error passes its failure through unchanged. Otherwise the first "HTTP <digits>"
     * in the message sets the status, and JSON after the first '{' supplies "error", falling back
     * to "code". A JSON parse failure only leaves the code null.
     */
    fun failureFromThrowable(error: Throwable): GrokHistoryRequestFailure {
        if (error is GrokHistoryTransportError) return error.failure
        val message = error.message.orEmpty()
        val statusRegex = Regex("HTTP (\\d+)")
        statusRegex.find(message)?.groupValues?.get(1)?.toIntOrNull()?.let { status ->
            val code = runCatching {
                val json = message.indexOf('{')
                if (json >= 0) {
                    val obj = JSONObject(message.substring(json))
                    obj.optString("error").ifBlank { obj.optString("code") }
                        .takeIf { it.isNotBlank() }
                } else null
            }.getOrNull()
            return failureFromHTTP(status, code)
        }
        // A message with no HTTP status is classed as a retryable read_timeout with no status.
        return GrokHistoryRequestFailure("read_timeout", true, null)
    }

    fun loadHistoryReturn(scopeMatched: Boolean, bodyVerified: Boolean): Boolean =
        scopeMatched && bodyVerified

    /**
     * All three must hold: the scope is current, the body is verified and the latest tail is
     * painted.
     */
    fun mayShowRefreshSuccess(
        currentScope: Boolean,
        bodyVerified: Boolean,
        latestTailPainted: Boolean,
    ): Boolean = currentScope && bodyVerified && latestTailPainted

    fun shouldCancelFirstScreenOnStopPolling(): Boolean = false

    fun shouldCancelMediaOnStopPolling(): Boolean = false

    /**
     * With MAX_TIMED_RETRIES = 2, only attempts 0 and 1 continue, and only while elapsed seconds
     * are strictly below the 30-second budget.
     */
    fun shouldContinueAutoRecovery(
        attempts: Int,
        elapsed: Double,
        retryable: Boolean,
        sameRevisionCorrupt: Boolean,
    ): Boolean {
        if (sameRevisionCorrupt || !retryable) return false
        if (attempts >= MAX_TIMED_RETRIES) return false
        return elapsed < AUTO_RECOVERY_BUDGET_SECONDS
    }

    /**
     * True only on the transition from not media-capable to media-capable.
     */
    fun shouldDrainVisiblePending(
        wasMediaCapable: Boolean,
        isMediaCapable: Boolean,
    ): Boolean = !wasMediaCapable && isMediaCapable

    fun shouldSettleCacheOlderPending(historyMediaCapable: Boolean): Boolean = false

    /**
     * Only verifiedEmpty and startIndex affect the result: the slot shows when older turns precede
     * index 0 and the history is not verified empty.
     */
    fun showOlderSlot(
        startIndex: Int,
        historyVerified: Boolean,
        verifiedEmpty: Boolean,
        isLoadingOlder: Boolean,
    ): Boolean {
        if (verifiedEmpty) return false
        return startIndex > 0
    }

    /**
     * Retries when the view starts at or before index 0 and the history is not yet verified.
     */
    fun shouldRetryLivePage(startIndex: Int, historyVerified: Boolean): Boolean =
        startIndex <= 0 && !historyVerified
}
