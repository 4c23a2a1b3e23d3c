package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSessionWindow
import com.belmevo.app.data.model.CodexSessionWindowRequest

/**
 * Pure paging decisions for the Codex session window, shared by list, search, manual and renewal fetches.
 */
object CodexSessionWindowPolicy {
    const val SEARCH_PAGE_STEP = 5
    const val AUTO_SEARCH_DEBOUNCE_MS = 600L
    const val AUTO_SEARCH_MIN_LENGTH = 2

    fun canWiden(window: CodexSessionWindow?): Boolean =
        window != null && window.hasMore && window.pages < window.maxPages

    fun loadEarlierRequest(window: CodexSessionWindow?): CodexSessionWindowRequest? {
        if (window == null || !canWiden(window)) return null
        // canWiden ensures pages < maxPages, so adding one page stays within the cap.
        return CodexSessionWindowRequest(pages = minOf(window.maxPages, window.pages + 1))
    }

    fun searchRequest(
        window: CodexSessionWindow?,
        query: String,
    ): CodexSessionWindowRequest? {
        if (window == null || query.isBlank()) return null
        val exact = canonicalThreadId(query)
        // This widens by up to five pages, capped at maxPages. With 3 of 10 pages it asks for 8;
        // with 7 of 10 it asks for 10.
        val pages = if (canWiden(window)) minOf(window.maxPages, window.pages + SEARCH_PAGE_STEP) else null
        // An exact thread id still gets a request when the window cannot widen, and its page count
        // is then null.
        if (pages == null && exact == null) return null
        return CodexSessionWindowRequest(pages, listOfNotNull(exact))
    }

    fun manualRefreshRequest(requestedPages: Int): CodexSessionWindowRequest? {
        // A count of 1 or less yields no request, so only a widened window is refetched
        // explicitly.
        val pages = requestedPages.takeIf { it > 1 } ?: return null
        return CodexSessionWindowRequest(pages = pages)
    }

    fun rememberedPages(
        current: Int,
        request: CodexSessionWindowRequest?,
    ): Int = maxOf(current, request?.pages ?: current, 1)

    fun renewalBackoffMs(failures: Int): Long {
        // Zero or negative counts mean no wait.
        if (failures <= 0) return 0L
        val backoff = longArrayOf(
            15_000L,
            30_000L,
            60_000L,
            120_000L,
            300_000L,
            600_000L,
        )
        // Counts past the table reuse its last entry. One failure waits 15 s, three wait 60 s, and
        // six or more wait 600 s.
        return backoff[minOf(failures - 1, backoff.lastIndex)]
    }

    fun renewalDue(
        state: CodexRenewalState,
        nowMs: Long,
    ): Boolean =
        state.failures == 0 || nowMs - state.lastFailureAtMs >= renewalBackoffMs(state.failures)

    fun afterRenewalFailure(
        state: CodexRenewalState,
        source: CodexRenewalSource,
        nowMs: Long,
    ): CodexRenewalState = CodexRenewalState(
        // Manual retries restart the backoff; automatic renewal backs off further.
        failures = if (source == CodexRenewalSource.Manual) 1 else state.failures + 1,
        lastFailureAtMs = nowMs,
    )

    // True when a widened fetch came back with fewer pages than requested
    // while more rows still exist.
    fun shrinksBelowRequested(incoming: CodexSessionWindow?, requestedPages: Int): Boolean {
        // A single-page request cannot come back short, and a missing window is applied rather
        // than held.
        if (requestedPages <= 1) return false
        val window = incoming ?: return false
        return window.hasMore && window.pages < requestedPages
    }

    fun decideSnapshot(incoming: CodexSessionWindow?, requestedPages: Int): CodexWindowSnapshotAction =
        if (shrinksBelowRequested(incoming, requestedPages)) CodexWindowSnapshotAction.Hold
        else CodexWindowSnapshotAction.Apply

    // Incoming rows keep their own order; held rows whose keys are not in the
    // incoming list are appended after them.
    fun mergeHeldRows(
        kept: List<CCSession>,
        incoming: List<CCSession>,
    ): List<CCSession> {
        // Matching by key means a row in both lists appears once, at its incoming position.
        val incomingKeys = incoming.mapTo(HashSet()) { it.key }
        val keptOnly = kept.filterNot { it.key in incomingKeys }
        return incoming + keptOnly
    }

    // A read is stale when it is older than the last widening request and
    // narrower than what is already shown; unknown page counts count as 0.
    fun isStaleNarrowRead(
        readSeq: Long,
        lastWideningSeq: Long,
        incomingPages: Int?,
        shownPages: Int?,
    ): Boolean =
        readSeq < lastWideningSeq &&
            (incomingPages ?: 0) < (shownPages ?: 0)

    // Feedback is given only when newly loaded rows are not visible: none of
    // them is the current or a pinned row, and in the first folder holding one,
    // that row is collapsed away or beyond the folder's visible count.
    internal fun loadedFeedback(
        newKeys: Set<String>,
        sections: CodexSidebarSections,
        collapsedFolders: Map<String, Boolean>,
        folderRevealPages: Map<String, Int>,
        searching: Boolean,
    ): CodexLoadedFeedback? {
        if (newKeys.isEmpty()) return null
        // This counts every new key, not only those in the reported folder.
        val loaded = newKeys.size
        // These returns leave loadedFeedback itself. A new row in the current or pinned section is
        // already visible, so no feedback is given.
        sections.current?.let { if (it.key in newKeys) return null }
        sections.pinned.forEach { if (it.key in newKeys) return null }
        // Only the first folder holding a new row decides the result; later folders are never
        // checked.
        sections.folders.forEach { group ->
            val position = group.sessions.indexOfFirst { it.key in newKeys }
            if (position >= 0) {
                val collapsed = codexFolderIsCollapsed(
                    group.sessions.size,
                    collapsedFolders[group.projectPath],
                    searching,
                )
                val shown = codexFolderVisibleCount(
                    group.sessions.size,
                    folderRevealPages[group.projectPath] ?: 0,
                    searching,
                )
                return if (collapsed || position >= shown) {
                    CodexLoadedFeedback(loaded, group.title)
                } else {
                    null
                }
            }
        }
        return null
    }

    fun listFooter(
        window: CodexSessionWindow?,
        allRowsRevealed: Boolean,
        searching: Boolean,
        state: CodexWindowStepState,
    ): CodexListWindowFooter = when {
        // There is no footer while loaded rows are still hidden locally or while searching.
        window == null || !window.hasMore || searching || !allRowsRevealed -> CodexListWindowFooter.None
        // The count is rows loaded so far, for example 10 pages of 25 gives 250.
        !canWiden(window) -> CodexListWindowFooter.Capped(window.pages * window.pageSize)
        else -> CodexListWindowFooter.LoadEarlier(state)
    }

    fun searchFooter(
        window: CodexSessionWindow?,
        query: String,
        localMatches: Int,
        state: CodexWindowStepState,
        outcome: CodexRemoteSearchOutcome?,
    ): CodexSearchWindowFooter {
        if (window == null || query.isBlank()) return CodexSearchWindowFooter.None
        val exact = canonicalThreadId(query)
        if (exact != null) {
            if (localMatches > 0) return CodexSearchWindowFooter.None
            // Only a lookup of this exact id that proved it missing reports
            // "not on computer"; anything else still offers a search.
            if (outcome?.let { it.provedMissing && it.lookedUpId == exact } == true) {
                return CodexSearchWindowFooter.NotOnComputer
            }
            return CodexSearchWindowFooter.Offer(state)
        }
        // Free-text search is offered while the window can still widen.
        if (searchRequest(window, query) != null) return CodexSearchWindowFooter.Offer(state)
        // This is reached only once the window can no longer widen. A local match then needs no
        // footer.
        if (localMatches > 0) return CodexSearchWindowFooter.None
        return if (window.hasMore) {
            CodexSearchWindowFooter.Capped(window.pages * window.pageSize)
        } else {
            CodexSearchWindowFooter.NoMatchOnComputer
        }
    }

    // Auto search runs once per query, only after a local miss on an idle
    // window and only where the footer would offer a search.
    fun shouldAutoSearch(
        window: CodexSessionWindow?,
        query: String,
        localMatches: Int,
        state: CodexWindowStepState,
        alreadyAutoSearched: Boolean,
    ): Boolean {
        val trimmed = query.trim()
        if (trimmed.length < AUTO_SEARCH_MIN_LENGTH) return false
        if (localMatches != 0 || alreadyAutoSearched || state != CodexWindowStepState.Idle) return false
        // The outcome is null here, so an exact id is offered rather than reported missing. The
        // trimmed query is passed on.
        return searchFooter(window, trimmed, localMatches, state, null) is CodexSearchWindowFooter.Offer
    }

    // Only a widening change (both page counts known, new one larger) grows
    // the reveal so that it covers every loaded row; anything else keeps it.
    fun revealPagesAfterWindowChange(
        previousPages: Int?,
        newPages: Int?,
        totalRows: Int,
        currentRevealPages: Int,
    ): Int {
        if (previousPages == null || newPages == null) return currentRevealPages
        if (newPages <= previousPages) return currentRevealPages
        // The reveal never shrinks. 65 rows need 3 reveal pages, so a current 1 becomes 3.
        return maxOf(currentRevealPages, revealPagesCovering(totalRows))
    }

    // Rows beyond the first 40 are revealed in pages of 10, rounded up.
    fun revealPagesCovering(totalRows: Int): Int {
        // 40 rows need no reveal pages, 41 to 50 rows need one, and 51 rows need two.
        val currentlyHidden = (totalRows - 40).coerceAtLeast(0)
        return (currentlyHidden + 9) / 10
    }

    // Only canonical daemon thread ids bypass fuzzy title matching.
    fun canonicalThreadId(query: String): String? =
        query.trim().takeIf { it.matches(THREAD_ID_PATTERN) }?.lowercase()

    /**
     * This is the 8-4-4-4-12 hex shape. Either case matches, and canonicalThreadId lowercases the
     * id, so it compares equal to a lookedUpId taken from the same query.
     */
    private val THREAD_ID_PATTERN = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )
}
