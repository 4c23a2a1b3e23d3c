/*
 * Stateless scroll rules for the chat feed: offsets below 50 count as pinned, and pinned state
 * drives tail-following and the jump chip.
 */
package com.belmevo.app.ui.chat

internal object ChatPaperScrollPolicy {
    const val PIN_THRESHOLD = 50.0

    fun isPinnedToBottom(offsetY: Double): Boolean = offsetY < PIN_THRESHOLD

    fun shouldFollowLatest(isPinned: Boolean): Boolean = isPinned

    /**
     * User scrolling always stops following; otherwise following stays on once set, or starts when
     * pinned.
     */
    fun shouldKeepFollowTail(
        current: Boolean,
        isPinned: Boolean,
        userScrolling: Boolean,
    ): Boolean = !userScrolling && (current || isPinned)

    fun jumpToLatestVisible(isPinned: Boolean, hasContent: Boolean): Boolean =
        hasContent && !isPinned

    fun jumpChipCentered(hasPreferredAgentRail: Boolean): Boolean = hasPreferredAgentRail

    /** Empty feed counts as pinned. */
    fun isPinnedToLatest(canScrollForward: Boolean, itemCount: Int): Boolean =
        itemCount <= 0 || !canScrollForward
}
