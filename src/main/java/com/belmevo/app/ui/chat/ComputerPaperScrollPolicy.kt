package com.belmevo.app.ui.chat

/// Pure scrolling policy for the floating-paper list. Pinned state is derived from
/// geometry; a user-initiated scroll always turns follow-tail off.
internal object ComputerPaperScrollPolicy {
    const val PIN_THRESHOLD: Double = 48.0

    /**
     * The content must exceed the viewport by more than 48 to count as overflow, so 500 in a 460
     * viewport does not.
     */
    fun hasOverflow(
        contentHeight: Double,
        viewportHeight: Double
    ): Boolean = contentHeight > viewportHeight + PIN_THRESHOLD

    fun isPinnedToTop(offsetY: Double): Boolean =
        offsetY <= PIN_THRESHOLD

    fun isPinnedToBottom(
        offsetY: Double,
        contentHeight: Double,
        viewportHeight: Double
    ): Boolean {
        // A viewport of 1 or less is treated as unmeasured and counts as pinned.
        if (viewportHeight <= 1.0) return true
        if (!hasOverflow(contentHeight, viewportHeight)) return true
        // Anything within 48 of the end counts as the bottom. With content 1000 and viewport 400,
        // offsets from 552 are pinned.
        return offsetY + viewportHeight >= contentHeight - PIN_THRESHOLD
    }

    fun jumpToLatestVisible(isPinned: Boolean, hasContent: Boolean): Boolean =
        hasContent && !isPinned

    fun jumpToOldestVisible(isPinnedToTop: Boolean, hasOverflow: Boolean): Boolean =
        hasOverflow && !isPinnedToTop

    /// Reloads follow new bottom content when tail-follow is intended or the list
    /// is already pinned to the bottom.
    fun shouldFollowReload(
        followTail: Boolean,
        isPinned: Boolean
    ): Boolean = followTail || isPinned

    /// Active user scrolling always drops follow state. Without a measured viewport
    /// following is kept; otherwise it survives while current or pinned.
    fun shouldKeepFollowTail(
        current: Boolean,
        viewportHeight: Double,
        isPinned: Boolean,
        userScrolling: Boolean
    ): Boolean {
        if (userScrolling) return false
        if (viewportHeight <= 1.0) return true
        return current || isPinned
    }
}
