package com.belmevo.app.ui.cc

/**
 * First-paint / older-history window sizing for Agent terminal rooms. Pure policy kept out of
 * the composable so the invariants stay inspectable.
 *
 * Open-to-bottom model, one user pinned as the section head:
 *  - cache hit: reveal the already-loaded tail instantly; no overlay.
 *  - no content yet: blocking overlay for [attachingOverlayMs]; only if still empty past that
 *    do we surface a non-blocking fetching banner.
 *  - first open: start at the [minUserTurns]-th latest user message, never later than the last
 *    page and never earlier than the last [anchorMax] messages; fetch a pinned user msg only
 *    when no user msg falls inside the opened window.
 *  - head-scroll revealer walks [previousUserTurns] wider to find the boundary, then
 *    page-walks back if it is not yet reachable.
 */
object AgentTranscriptWindowPolicy {
    /** User messages opened at the top of first paint. */
    const val minUserTurns: Int = 2

    /** Messages per transcript page. */
    const val pageSize: Int = 40

    /** Max messages kept in the live anchored window; older ones go to the archive. */
    const val anchorMax: Int = 240

    /** Probes before [previousUserStep] falls back to a page walk. */
    const val maxPreviousUserProbes: Int = 8

    /** Elapsed time during which the blocking overlay shows. */
    const val attachingOverlayMs: Int = 400

    const val cacheWindow: Int = anchorMax

    data class FirstPaintPlan(
        val tailStart: Int,
        val tailCount: Int,
        val needsPinnedUserFetch: Boolean,
        val hasOlder: Boolean,
    )

    data class OlderPage(val fromIndex: Int, val limit: Int)

    /** Open-to-bottom first paint: starts at the [minUserTurns]-th latest user message within bounds. */
    fun openWindow(
        total: Int,
        userIndexes: List<Int>,
        minUserTurns: Int = AgentTranscriptWindowPolicy.minUserTurns,
        pageSize: Int = AgentTranscriptWindowPolicy.pageSize,
        anchorMax: Int = AgentTranscriptWindowPolicy.anchorMax,
    ): FirstPaintPlan {
        val clampedTotal = total.coerceAtLeast(0)
        if (clampedTotal == 0) return FirstPaintPlan(0, 0, needsPinnedUserFetch = false, hasOlder = false)
        /**
         * Caller indexes may be unsorted or out of range. Only in-range ones count, and the
         * positional pick below needs them ascending.
         */
        val users = userIndexes
            .filter { it in 0 until clampedTotal }
            .sorted()
        val pageStart = (clampedTotal - pageSize.coerceAtLeast(1)).coerceAtLeast(0)
        val desiredStart = if (users.isEmpty()) {
            pageStart
        } else {
            // This clamp keeps the index in range when there are fewer users than requested, and
            // treats zero or negative turns as one. For example, users=[10,50,90] with turns=2
            // picks 50.
            val turns = minUserTurns.coerceAtLeast(1).coerceAtMost(users.size)
            users[users.size - turns]
        }
        /**
         * The anchorMax floor is applied last, so it wins over desiredStart and pageStart, and the
         * window never opens wider than anchorMax. For example, total=500 with users=[10] gives
         * desiredStart=10 and pageStart=460, so the window starts at 260 with 240 rows, and a
         * pinned user is needed.
         */
        val start = maxOf(minOf(desiredStart, pageStart), clampedTotal - anchorMax.coerceAtLeast(1))
        // A pinned user is needed when the opened window contains no user message.
        val pinned = start > 0 && users.none { it >= start }
        return FirstPaintPlan(start, clampedTotal - start, pinned, start > 0)
    }

    /** Cache hit: reveal from the loaded cached window's start. */
    fun cachedPaper(
        cachedCount: Int,
        tailHasUser: Boolean,
        cachedStart: Int,
    ): FirstPaintPlan {
        val count = cachedCount.coerceAtLeast(0)
        val start = cachedStart.coerceAtLeast(0)
        return FirstPaintPlan(
            tailStart = 0,
            tailCount = count,
            needsPinnedUserFetch = count > 0 && start > 0 && !tailHasUser,
            hasOlder = start > 0,
        )
    }

    /** Cold first paint: the last page, fetching a pinned user when the tail has none. */
    fun firstPaint(
        total: Int,
        tailHasUser: Boolean,
        pageSize: Int = AgentTranscriptWindowPolicy.pageSize,
    ): FirstPaintPlan {
        val clampedTotal = total.coerceAtLeast(0)
        val tailCount = minOf(pageSize.coerceAtLeast(1), clampedTotal)
        val tailStart = (clampedTotal - tailCount).coerceAtLeast(0)
        return FirstPaintPlan(
            tailStart = tailStart,
            tailCount = tailCount,
            needsPinnedUserFetch = tailStart > 0 && !tailHasUser,
            hasOlder = tailStart > 0,
        )
    }

    /** Next older history block before the current window (bare small-page walk). */
    fun olderPage(
        currentStart: Int,
        pageSize: Int = AgentTranscriptWindowPolicy.pageSize,
    ): OlderPage {
        val clampedStart = currentStart.coerceAtLeast(0)
        val from = (clampedStart - pageSize.coerceAtLeast(1)).coerceAtLeast(0)
        // At currentStart 0 this yields an empty page (0, 0).
        return OlderPage(fromIndex = from, limit = clampedStart - from)
    }

    /** User turns to look back: one more than those already loaded at or after the boundary. */
    fun previousUserTurns(loadedUsersAtOrAfterBoundary: Int): Int =
        maxOf(0, loadedUsersAtOrAfterBoundary) + 1

    sealed interface PreviousUserStep {
        data class Found(val index: Int) : PreviousUserStep
        data class Next(val turns: Int) : PreviousUserStep
        data object PageWalk : PreviousUserStep
        data object None : PreviousUserStep
    }

    /**
     * Resolve the user message immediately before [boundary]. A non-user result walks a page;
     * the same start as the previous probe stops the search; after [maxPreviousUserProbes]
     * probes it falls back to a page walk, otherwise it probes one turn wider.
     */
    fun previousUserStep(
        boundary: Int,
        turns: Int,
        probe: Int,
        startIndex: Int?,
        isUser: Boolean,
        previousStart: Int?,
    ): PreviousUserStep {
        if (startIndex == null) return PreviousUserStep.None
        if (!isUser) return PreviousUserStep.PageWalk
        // This check comes before the same-start check, so a probe that already crossed the
        // boundary is still reported as found.
        if (startIndex < boundary) return PreviousUserStep.Found(startIndex)
        // A probe that returns the same start as the last one has stopped moving, so widening
        // further cannot reach an earlier user.
        if (startIndex == previousStart) return PreviousUserStep.None
        // probe is zero-based, so with 8 probes the one numbered 7 falls back to a page walk.
        if (probe + 1 >= maxPreviousUserProbes) return PreviousUserStep.PageWalk
        return PreviousUserStep.Next(turns + 1)
    }

    /** Recover one earlier user-turn block; falls back to the anchor range when none is loaded. */
    fun olderTurnPage(
        currentStart: Int,
        olderUserIndexes: List<Int>,
        pageSize: Int = AgentTranscriptWindowPolicy.pageSize,
        anchorMax: Int = AgentTranscriptWindowPolicy.anchorMax,
    ): OlderPage {
        val upper = currentStart.coerceAtLeast(0)
        if (upper == 0) return OlderPage(fromIndex = 0, limit = 0)
        val pageFrom = (upper - pageSize.coerceAtLeast(1)).coerceAtLeast(0)
        val anchorFrom = (upper - anchorMax.coerceAtLeast(1)).coerceAtLeast(0)
        val previousUser = olderUserIndexes
            .filter { it in 0 until upper }
            .maxOrNull()
        if (previousUser != null) {
            // The page extends back to the previous user when that user is older than a page, but
            // never past anchorMax. For example, upper=300 and previousUser=200 give 200..299,
            // while previousUser=270 still gives the full page 260..299.
            val from = maxOf(anchorFrom, minOf(previousUser, pageFrom))
            return OlderPage(fromIndex = from, limit = upper - from)
        }
        // With no earlier user loaded, the whole anchor range is requested instead of a single
        // page.
        return OlderPage(fromIndex = anchorFrom, limit = upper - anchorFrom)
    }

    data class AnchoredWindow<T>(
        val archived: List<T>,
        val rows: List<T>,
        val startIndex: Int,
    )

    /**
     * Keep at most [anchorMax] rows in the live window without dropping any: the older prefix
     * moves to the archive and [startIndex] shifts by its size.
     */
    fun <T> anchorWindow(
        rows: List<T>,
        startIndex: Int,
        anchorMax: Int = AgentTranscriptWindowPolicy.anchorMax,
    ): AnchoredWindow<T> {
        /**
         * For example, 300 rows with anchorMax=240 moves 60 rows to the archive and adds 60 to
         * startIndex.
         */
        val archivedCount = (rows.size - anchorMax.coerceAtLeast(1)).coerceAtLeast(0)
        return AnchoredWindow(
            archived = rows.take(archivedCount),
            rows = rows.drop(archivedCount),
            startIndex = startIndex.coerceAtLeast(0) + archivedCount,
        )
    }

    /**
     * The overlay and the banner split at attachingOverlayMs, so at most one of them is true. Both
     * are false once content exists or loading stops.
     */
    fun shouldShowBlockingOverlay(
        hasContent: Boolean,
        elapsedMs: Int,
        stillLoading: Boolean,
    ): Boolean = stillLoading && !hasContent && elapsedMs < attachingOverlayMs

    fun shouldShowFetchingBanner(
        hasContent: Boolean,
        elapsedMs: Int,
        stillLoading: Boolean,
    ): Boolean = stillLoading && !hasContent && elapsedMs >= attachingOverlayMs
}
