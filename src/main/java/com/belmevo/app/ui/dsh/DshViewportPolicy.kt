package com.belmevo.app.ui.dsh

/** Decides when the list follows the latest item and when it restores a read anchor. */
class DshViewportPolicy(restored: DshReadPosition? = null) {
    var followLatest = restored?.followLatest ?: true
        private set
    private var anchor = restored?.anchor
    private var keys = emptyList<String>()
    private var opened = false
    private var positionReady = false
    private var explicitJumpPending = false
    private var revision = 0L
    private var userScrolling = false

    /** Only remember anchors that are actually in the currently rendered window. */
    fun observed(value: DshReadAnchor) {
        // Observations are dropped until a move has been applied, so early layout passes cannot
        // overwrite a restored anchor.
        if (positionReady && value.key in keys) anchor = value
    }
    /**
     * Raising the revision makes any move still in flight fail owns().
     */
    fun beginUserScroll() { revision += 1L; userScrolling = true; followLatest = false; opened = true; positionReady = true; explicitJumpPending = false }
    /** Ends a finger scroll: settling near the end resumes following, elsewhere the anchor stays. */
    fun settleUserScroll(nearLatest: Boolean) { userScrolling = false; followLatest = nearLatest }
    /** Starts a paging move when content is present, taking [value] as the new anchor if given. */
    fun beginPaging(value: DshReadAnchor?) { if (keys.isNotEmpty()) { revision += 1L; followLatest = false; opened = true; positionReady = true; explicitJumpPending = false; if (value != null) anchor = value } }
    /**
     * Establishes the first render intent even when it is also the first content window.
     * Stays silent while the finger owns the list or an explicit bottom jump is loading.
     */
    fun content(nextKeys: List<String>): DshViewportMove? {
        if (nextKeys.isEmpty()) return null
        val previousKeys = keys
        keys = nextKeys
        // Keys are stored even when staying silent, so the next restore compares against the
        // newest window.
        if (userScrolling || explicitJumpPending) return null
        if (!opened || !positionReady) {
            opened = true; return if (followLatest) DshViewportMove.Latest(revision) else restore(previousKeys, nextKeys)
        }
        if (followLatest) return DshViewportMove.Latest(revision)
        val target = anchor?.key ?: return null
        // If the anchor keeps its index in both windows, nothing shifted above it and no move is
        // needed.
        return if (previousKeys.indexOf(target) == nextKeys.indexOf(target) && target in nextKeys) null else restore(previousKeys, nextKeys)
    }
    /** Owns only the not-yet-positioned case and silently completes following-the-end. */
    fun layoutMove(): DshViewportMove? {
        if (!opened || keys.isEmpty() || userScrolling || explicitJumpPending) return null
        return if (!positionReady && !followLatest) restore(keys, keys) else tailGrowth()
    }
    fun tailGrowth(): DshViewportMove.Latest? =
        if (!opened || keys.isEmpty() || !followLatest || userScrolling || explicitJumpPending) null
        else DshViewportMove.Latest(revision)
    /** Explicit jump to the latest item; it stays pending until the move has been applied. */
    fun jumpToLatest(): DshViewportMove.Latest { revision += 1L; opened = true; followLatest = true; userScrolling = false; explicitJumpPending = true; return DshViewportMove.Latest(revision, true) }
    /**
     * A move is rejected if its revision is stale or a finger drag is active.
     */
    fun owns(move: DshViewportMove) = move.revision == revision && !userScrolling
    fun didMove(move: DshViewportMove) { if (owns(move)) { positionReady = true; if (move is DshViewportMove.Latest && move.explicit) explicitJumpPending = false } }
    fun checkpoint() = DshReadPosition(followLatest, anchor)

    /**
     * Callers never pass an empty next list, so first() and lastIndex are safe here.
     */
    private fun restore(previous: List<String>, next: List<String>): DshViewportMove.Anchor {
        val target = anchor?.key
        val previousIndex = target?.let { previous.indexOf(it) } ?: -1
        val key = when {
            target != null && target in next -> target
            // With previous [a,b,c], anchor b and next [c,d], the anchor becomes c. If no old key
            // survives, old index 1 is clamped to next[1].
            previousIndex >= 0 -> previous.drop(previousIndex + 1).firstOrNull { it in next }
                ?: previous.take(previousIndex).asReversed().firstOrNull { it in next }
                ?: next[previousIndex.coerceIn(0, next.lastIndex)]
            else -> next.first()
        }
        // The old scroll offset is kept even when the anchor key changes.
        anchor = DshReadAnchor(key, anchor?.scrollOffset ?: 0)
        return DshViewportMove.Anchor(revision, anchor!!)
    }

    /**
     * With 10 items, last visible index 8, a bottom 4px past the end and a threshold of 8, the
     * result is true.
     */
    companion object {
        /** True when one of the last two items is visible and its bottom is within [threshold] of the viewport end. */
        fun nearLatest(
            totalItems: Int,
            lastVisibleIndex: Int,
            lastVisibleBottom: Int,
            viewportEnd: Int,
            threshold: Int,
        ): Boolean = totalItems > 0 &&
            lastVisibleIndex >= (totalItems - 2).coerceAtLeast(0) &&
            lastVisibleBottom - viewportEnd <= threshold
    }
}
