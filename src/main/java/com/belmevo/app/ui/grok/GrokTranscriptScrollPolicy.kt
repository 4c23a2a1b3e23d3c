package com.belmevo.app.ui.grok

/** Scroll rules for the transcript list (tail following, anchoring, older-page loads). */
object GrokTranscriptScrollPolicy {
    const val shouldFollowAfterMacHistory: Boolean = false

    fun shouldResetForSession(previousId: String, nextId: String): Boolean =
        nextId.isNotEmpty() && previousId != nextId

    fun shouldKeepFollowTail(
        current: Boolean,
        viewportHeight: Double,
        isPinned: Boolean,
        userScrolling: Boolean,
    ): Boolean {
        // A user drag always stops following, even when the list is pinned.
        if (userScrolling) return false
        // A height of 1 or less means the viewport is not yet measured, so following is kept until
        // layout.
        if (viewportHeight <= 1.0) return true
        return current || isPinned
    }

    fun shouldFollowReload(followTail: Boolean, isPinned: Boolean): Boolean =
        followTail || isPinned

    /** Pinning is pointless until the viewport has been measured. */
    fun shouldPinAfterLayout(followTail: Boolean, viewportHeight: Double): Boolean =
        followTail && viewportHeight > 1.0

    fun latestOffsetY(
        viewportHeight: Double,
        bottomInset: Double,
        contentHeight: Double,
    ): Double {
        val updateRegion = viewportHeight - bottomInset
        // With viewport 800 and inset 100, content 1500 gives 800. Content of 600 fits, so it
        // gives 0.
        if (updateRegion <= 0.0 || contentHeight <= updateRegion) return 0.0
        return contentHeight - updateRegion
    }

    /**
     * The threshold absorbs small rounding. With viewport 800, inset 100 and content 1400, offset
     * 698 counts as pinned (698 + 700 >= 1398).
     */
    fun isPinnedToLatest(
        offsetY: Double,
        viewportHeight: Double,
        bottomInset: Double,
        contentHeight: Double,
        threshold: Double = 2.0,
    ): Boolean = offsetY + viewportHeight - bottomInset >= contentHeight - threshold

    /** Append/stream growth follows only while the user is still at the tail. */
    fun shouldPinAfterTailGrowth(followTail: Boolean): Boolean = followTail

    /** After the bottom inset changes, re-pin if the list was following or is no longer at the tail. */
    fun shouldPinAfterCoverInset(
        followTail: Boolean,
        wasPinned: Boolean,
        insetChanged: Boolean,
        isPinnedNow: Boolean,
    ): Boolean {
        // The list is repositioned only if it was following or pinned. Otherwise the user's
        // position is left alone.
        if (!shouldFollowReload(followTail, wasPinned)) return false
        return insetChanged || !isPinnedNow
    }

    /**
     * Whether growth above the viewport should be compensated by shifting the offset:
     * when the older-page slot changed, or when the old ids are still the tail of the new ones.
     */
    fun shouldPreserveTopGrowth(
        follow: Boolean,
        oldIds: List<String>,
        newIds: List<String>,
        oldOlderSlot: Int,
        newOlderSlot: Int,
    ): Boolean {
        // While following, pinning to the latest offset takes over, so there is no compensation.
        if (follow) return false
        if (oldOlderSlot != newOlderSlot) return true
        // Old ids that are still the tail of a longer list mean rows were prepended, e.g. [c,d] to
        // [a,b,c,d].
        if (oldIds.isEmpty() || newIds.size <= oldIds.size) return false
        return newIds.takeLast(oldIds.size) == oldIds
    }

    /**
     * Target offset after a reload: the latest offset when pinning, the previous offset
     * shifted by the height change when preserving top growth, else the previous offset.
     */
    fun contentOffsetY(
        previousOffsetY: Double,
        previousContentHeight: Double,
        newContentHeight: Double,
        viewportHeight: Double,
        bottomInset: Double,
        pinToLatest: Boolean,
        preserveTopGrowth: Boolean,
    ): Double =
        when {
            pinToLatest ->
                latestOffsetY(
                    viewportHeight = viewportHeight,
                    bottomInset = bottomInset,
                    contentHeight = newContentHeight,
                )
            preserveTopGrowth -> {
                // This keeps the same rows in view: offset 300 with height 1000 to 1400 gives 700.
                // The result is clamped at 0 if content shrank.
                val delta = newContentHeight - previousContentHeight
                (previousOffsetY + delta).coerceAtLeast(0.0)
            }
            else -> previousOffsetY.coerceAtLeast(0.0)
        }

    /**
     * Maps the first visible list index back to a paint id, skipping [olderSlot]
     * leading rows that are not part of `paintIds`.
     */
    fun olderPageAnchorId(
        firstVisible: Int,
        paintIds: List<String>,
        olderSlot: Int = 0,
    ): String? {
        if (paintIds.isEmpty()) return null
        // For example, firstVisible 3 with olderSlot 1 maps to paint index 2. Indexes out of range
        // clamp to the first or last id.
        val paintSlot = (firstVisible - olderSlot.coerceAtLeast(0))
            .coerceIn(0, paintIds.lastIndex)
        return paintIds[paintSlot]
    }

    /**
     * Returns null when the anchor id is no longer in paintIds.
     */
    fun restoredItemIndex(
        anchorId: String,
        paintIds: List<String>,
        olderSlot: Int = 0,
    ): Int? =
        paintIds.indexOf(anchorId).takeIf { it >= 0 }?.plus(olderSlot.coerceAtLeast(0))

    fun paintListIndex(
        paintIndex: Int,
        olderSlot: Int,
    ): Int = paintIndex + olderSlot.coerceAtLeast(0)

    /** Request older history when near the top, unless following the tail with content that does not fit. */
    fun shouldRequestOlder(
        followTail: Boolean,
        hasOlder: Boolean,
        visibleItem: Int,
        contentFitsViewport: Boolean = false,
    ): Boolean {
        if (!hasOlder) return false
        // Only the first two list rows count as near the top.
        if (visibleItem > 1) return false
        if (followTail && !contentFitsViewport) return false
        return true
    }

    /** Jump-to-latest is shown whenever the viewport is not at the tail. */
    fun jumpButtonVisible(isPinned: Boolean): Boolean = !isPinned
}
