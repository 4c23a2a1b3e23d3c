package com.belmevo.app.ui.cursor

object CursorTranscriptScrollPolicy {
    fun shouldPinToTail(
        isFirstPaint: Boolean,
        forceFollow: Boolean,
        userIsAtBottom: Boolean,
    ): Boolean = isFirstPaint || forceFollow || userIsAtBottom

    fun isAtBottom(
        offsetY: Double,
        contentHeight: Double,
        viewportHeight: Double,
        bottomInset: Double,
    ): Boolean {
        val visibleBottom = viewportHeight - bottomInset
        // If the inset covers the whole viewport, no area is visible, so this counts as being at
        // the bottom.
        if (visibleBottom <= 0.0) return true
        // Small tolerance so being within 2 units of the end still counts as the bottom.
        return offsetY + visibleBottom >= contentHeight - 2.0
    }

    fun shouldKeepFollowTail(
        current: Boolean,
        viewportHeight: Double,
        isPinned: Boolean,
        userScrolling: Boolean,
    ): Boolean {
        // An active user scroll always ends tail following, even while pinned.
        if (userScrolling) return false
        // A viewport of one unit or less is not laid out yet, so keep following and the first real
        // layout can still pin.
        if (viewportHeight <= 1.0) return true
        return current || isPinned
    }

    fun shouldFollowReload(
        followTail: Boolean,
        isPinned: Boolean,
    ): Boolean = followTail || isPinned

    fun shouldPinAfterLayout(
        followTail: Boolean,
        viewportHeight: Double,
    ): Boolean = followTail && viewportHeight > 1.0

    fun jumpButtonVisible(isPinned: Boolean): Boolean = !isPinned

    /**
     * Pins to the tail, shifts the offset by the content growth when growth above
     * the viewport should be preserved, or otherwise keeps the previous offset.
     */
    fun contentOffsetY(
        previousOffsetY: Double,
        previousContentHeight: Double,
        newContentHeight: Double,
        viewportHeight: Double,
        bottomInset: Double,
        pinToTail: Boolean,
        preserveTopGrowth: Boolean = false,
    ): Double = when {
        // Content 1000, viewport 800 and inset 100 give offset 300, which puts the last row at the
        // visible bottom.
        pinToTail -> maxOf(0.0, newContentHeight - maxOf(0.0, viewportHeight - bottomInset))
        // Offset 50 with content growing from 1000 to 1400 gives 450, so the rows on screen stay
        // in place.
        preserveTopGrowth -> maxOf(0.0, previousOffsetY + (newContentHeight - previousContentHeight))
        else -> maxOf(0.0, previousOffsetY)
    }

    /** Requests older rows only once while the user scrolls near the top. */
    fun shouldRequestOlder(
        hasOlder: Boolean,
        userScrolling: Boolean,
        alreadyRequested: Boolean,
        visibleItem: Int,
    ): Boolean = hasOlder && userScrolling && !alreadyRequested && visibleItem <= 1
}
