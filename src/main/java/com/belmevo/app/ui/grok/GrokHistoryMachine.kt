/*
 * Holds the state of one history view (displayed items, sync state, older-page paging and per-ref
 * attachment status) and changes it in place. Most mutators return the same instance so calls can
 * be chained. open resets everything for a new scope. applyHistory, applyLiveTurn and applyMedia
 * ignore responses whose scope the recovery policy does not accept against the current one. The
 * attachments map and the media lists inside items are kept in step: seedAttachments rebuilds the
 * map from items, and updateItemMedia copies each attachment change into the matching items.
 * mediaInFlight and mediaPostCancelled carry one media batch across startMedia,
 * finishMediaTimeout, retryMedia and cancelMediaPost.
 */
package com.belmevo.app.ui.grok

data class GrokHistoryMachine(
    var scope: GrokHistoryRequestScope = GrokHistoryRequestScope("", "", "", 0),
    var items: List<GrokHistoryPaperItem> = emptyList(),
    var history: GrokHistorySyncState = GrokHistorySyncState.Unknown,
    var olderPage: GrokOlderPageState = GrokOlderPageState.Idle,
    var attachments: MutableMap<String, GrokHistoryAttachment> = LinkedHashMap(),
    var hasOlder: Boolean = false,
    var pinEpoch: Int = 0,
    var historyMediaCapable: Boolean = false,
    var sourceCursorCapable: Boolean = false,
    var sourceEpoch: String? = null,
    var sourceRevision: Int? = null,
    var catchUpFailed: Boolean = false,
    var olderHint: String? = null,
    var isZh: Boolean = true,
    var mediaInFlight: MutableSet<String> = LinkedHashSet(),
    var mediaPostCancelled: Boolean = false
) {
    /**
     * Derived on every read from three flags: items present, a load under way, and a verified
     * history with no items.
     */
    val canvas: GrokHistoryCanvas
        get() = GrokHistoryRecoveryPolicy.canvas(items.isNotEmpty(), history == GrokHistorySyncState.Loading, history.isVerified && items.isEmpty())

    fun open(scope: GrokHistoryRequestScope, cached: List<GrokHistoryPaperItem>): GrokHistoryMachine {
        this.scope = scope
        items = cached
        // An empty cache starts as Loading. Cached items show as Unknown until a server page
        // decides the state.
        history = if (cached.isEmpty()) GrokHistorySyncState.Loading else GrokHistorySyncState.Unknown
        olderPage = GrokOlderPageState.Idle
        olderHint = null
        catchUpFailed = false
        historyMediaCapable = false
        sourceCursorCapable = false
        sourceEpoch = null
        sourceRevision = null
        // A new set is assigned rather than the old one cleared, so any earlier reference to the
        // old set keeps its contents.
        mediaInFlight = LinkedHashSet()
        mediaPostCancelled = false
        // Rebuilds attachments from the cached items, turning any stored LOADING into PENDING.
        seedAttachments()
        return this
    }

    fun applyHistory(scope: GrokHistoryRequestScope, result: GrokHistoryDecodeResult, pin: GrokHistoryPinReason): GrokHistoryMachine {
        if (!GrokHistoryRecoveryPolicy.acceptsResponse(this.scope, scope)) return this
        when (result) {
            is GrokHistoryDecodeResult.RequestFailure -> applyFailure(result.failure, pin)
            is GrokHistoryDecodeResult.Page -> applyPage(result.page, pin)
        }
        return this
    }

    fun applyLiveTurn(scope: GrokHistoryRequestScope, item: GrokHistoryPaperItem): GrokHistoryMachine {
        if (!GrokHistoryRecoveryPolicy.acceptsResponse(this.scope, scope)) return this
        // Replaces the item with the same id at its position, or appends it. With [a, b], a live
        // b' gives [a, b'] and a new c gives [a, b, c].
        items = items.indexOfFirst { it.id == item.id }.let { index ->
            if (index >= 0) items.toMutableList().also { it[index] = item } else items + item
        }
        // A live turn ends Loading but does not mark the history verified.
        if (history == GrokHistorySyncState.Loading) history = GrokHistorySyncState.Unknown
        return this
    }

    fun startMedia(refs: List<String>): GrokHistoryMachine {
        mediaPostCancelled = false
        refs.forEach { ref ->
            mediaInFlight.add(ref)
            // An unknown ref first gets a retryable PENDING entry. A known ref keeps its url and
            // filename and only switches to LOADING.
            attachments[ref] = (attachments[ref] ?: GrokHistoryAttachment(ref, GrokHistoryAttachmentState.PENDING, null, true, null, null))
                .copy(state = GrokHistoryAttachmentState.LOADING)
            updateItemMedia(ref) { it.copy(state = GrokHistoryAttachmentState.LOADING.raw) }
        }
        return this
    }

    fun finishMediaTimeout(refs: List<String>): GrokHistoryMachine {
        refs.forEach { ref ->
            if (attachments[ref]?.state == GrokHistoryAttachmentState.LOADING) {
                attachments[ref] = GrokHistoryAttachment(ref, GrokHistoryAttachmentState.UNAVAILABLE, "transfer_failed", true, attachments[ref]?.url, attachments[ref]?.filename)
                updateItemMedia(ref) { it.copy(state = GrokHistoryAttachmentState.UNAVAILABLE.raw, retryable = true, reason = "transfer_failed") }
                mediaInFlight.remove(ref)
            }
        }
        // Set even when no ref was still loading.
        mediaPostCancelled = true
        return this
    }

    fun retryMedia(ref: String): List<String> {
        mediaInFlight.remove(ref)
        mediaPostCancelled = false
        // The ref is removed from mediaInFlight first so the policy can pick it again. Returns the
        // batch to request, not the machine.
        return GrokHistoryRecoveryPolicy.nextMediaBatch(listOf(ref), mediaInFlight, listOf(ref), emptyList())
    }

    fun cancelMediaPost(retried: String? = null): GrokHistoryMachine {
        // Only refs that still appear in some item are considered. A ref shared by two items
        // appears twice.
        val inFlight = items.flatMap { it.media }.map { it.ref }.filter { it in mediaInFlight }
        val currentlyLoading = inFlight.filter { attachments[it]?.state == GrokHistoryAttachmentState.LOADING }
        GrokHistoryRecoveryPolicy.settleCancelledMediaRefs(inFlight, currentlyLoading, retried).forEach { ref ->
            attachments[ref] = GrokHistoryAttachment(ref, GrokHistoryAttachmentState.UNAVAILABLE, "transfer_failed", true, attachments[ref]?.url, attachments[ref]?.filename)
            updateItemMedia(ref) { it.copy(state = GrokHistoryAttachmentState.UNAVAILABLE.raw, retryable = true, reason = "transfer_failed") }
            mediaInFlight.remove(ref)
        }
        // Removed even when the policy did not settle the retried ref.
        if (retried != null) mediaInFlight.remove(retried)
        mediaPostCancelled = true
        return this
    }

    fun applyMedia(scope: GrokHistoryRequestScope, ref: String, state: GrokHistoryAttachmentState, url: String?, reason: String?): GrokHistoryMachine {
        if (!GrokHistoryRecoveryPolicy.acceptsResponse(this.scope, scope)) return this
        // A new entry is retryable unless it is READY. An existing entry keeps its retryable flag
        // and filename.
        attachments[ref] = (attachments[ref] ?: GrokHistoryAttachment(ref, state, reason, state != GrokHistoryAttachmentState.READY, url, null))
            .copy(state = state, reason = reason, url = url)
        updateItemMedia(ref) { it.copy(state = state.raw, url = url, reason = reason) }
        return this
    }

    fun failOlderPage(cursor: Int): GrokHistoryMachine {
        // The failed cursor is kept so retryOlderPage resumes from it.
        olderPage = GrokOlderPageState.Failed(cursor)
        olderHint = GrokHistoryUserCopy.olderPageFailed(isZh)
        return this
    }

    fun retryOlderPage(): GrokHistoryMachine {
        val current = olderPage
        // Failed(c) becomes Loading(c) and Idle becomes Loading(0). A page that is already Loading
        // is left unchanged.
        olderPage = when (current) {
            is GrokOlderPageState.Failed -> GrokOlderPageState.Loading(current.cursor)
            is GrokOlderPageState.Idle -> GrokOlderPageState.Loading(0)
            else -> current
        }
        olderHint = null
        return this
    }

    private fun applyFailure(failure: GrokHistoryRequestFailure, pin: GrokHistoryPinReason) {
        // With nothing to show, any failure makes the history Failed. The pin reason is not used
        // here.
        if (items.isEmpty()) {
            history = GrokHistorySyncState.Failed
            return
        }
        // With items on screen, a Verified state survives and only catchUpFailed records the
        // failed refresh.
        if (!history.isVerified) history = GrokHistorySyncState.Failed
        catchUpFailed = true
    }

    private fun applyPage(page: GrokHistoryDecodedPage, pin: GrokHistoryPinReason) {
        historyMediaCapable = page.capabilities.historyMedia
        sourceCursorCapable = page.capabilities.sourceCursor
        // True when at least one item came from the server and is not a local pending item.
        val hasFinal = items.any { !it.localPending }
        val decision = GrokHistoryRecoveryPolicy.decidePage(page, hasFinal)
        val pending = items.filter { it.localPending }
        // An authoritative empty page never wipes already-final items.
        if (!page.isAuthoritativeEmpty || !hasFinal) {
            // An empty page that is not authoritative keeps the current items. It only settles
            // their media when the policy decision asks for it.
            if (page.turns.isEmpty() && !page.isAuthoritativeEmpty) {
                if (decision.settlePending) {
                    items = items.map { item -> item.copy(media = item.media.map { GrokHistoryRecoveryPolicy.settledMedia(it, true) }) }
                    seedAttachments()
                }
            } else {
                // Server turns replace the item list. Items whose kind is "user" are flagged, and
                // none is marked local pending.
                items = page.turns.map { turn ->
                    val display = GrokHistoryRecoveryPolicy.displayTurn(turn, isZh)
                    GrokHistoryPaperItem(
                        display.id,
                        display.kind,
                        display.text,
                        display.kind == "user",
                        display.media.map { GrokHistoryRecoveryPolicy.settledMedia(it, decision.settlePending) },
                        false
                    )
                }
                // Keep local pending items the server page does not know yet.
                for (local in pending) {
                    if (items.none { it.id == local.id }) items = items + local
                }
                seedAttachments()
            }
        }
        // When the page carries no hasOlder, the previous value is kept.
        page.hasOlder?.let { hasOlder = it }
        val decided = decision.history
        history = decided
        if (decided is GrokHistorySyncState.Verified) {
            // Values from the page take precedence over those carried by the Verified state.
            sourceEpoch = page.sourceEpoch ?: decided.epoch
            sourceRevision = page.sourceRevision ?: decided.revision
        } else {
            sourceEpoch = page.sourceEpoch ?: sourceEpoch
            sourceRevision = page.sourceRevision ?: sourceRevision
        }
        catchUpFailed = false
        // pinEpoch only counts up, so a change in it tells observers to scroll to the latest item.
        if (GrokHistoryRecoveryPolicy.shouldPinToLatest(pin)) pinEpoch++
    }

    private fun seedAttachments() {
        val map = LinkedHashMap<String, GrokHistoryAttachment>()
        for (item in items) {
            for (media in item.media) {
                // A raw state that cannot be parsed falls back to UNAVAILABLE.
                var state = GrokHistoryAttachmentState.fromRaw(media.state) ?: GrokHistoryAttachmentState.UNAVAILABLE
                // A stored loading state is reset to pending.
                if (state == GrokHistoryAttachmentState.LOADING) state = GrokHistoryAttachmentState.PENDING
                map[media.ref] = GrokHistoryAttachment(media.ref, GrokHistoryRecoveryPolicy.persistableAttachmentState(state), media.reason, media.retryable, media.url, media.filename)
            }
        }
        // The map is replaced, which drops attachments whose ref no longer appears in any item.
        attachments = map
    }

    private fun updateItemMedia(ref: String, mutate: (GrokHistoryDecodedMedia) -> GrokHistoryDecodedMedia) {
        // Items without the ref are returned as the same instance. Only the matching media entries
        // are rebuilt.
        items = items.map { item ->
            if (item.media.none { it.ref == ref }) item else item.copy(media = item.media.map {
                if (it.ref == ref) mutate(it) else it
            })
        }
    }
}
