package com.belmevo.app.ui.cursor

import kotlin.math.min

/** First-paint policy for the remote Cursor sidebar. */
internal object CursorSidebarPaintPolicy {
    const val INITIAL_VISIBLE = 5
    const val MORE_PAGE_SIZE = 10
    /** Large groups start collapsed so many remote rows do not enter first composition. */
    const val LARGE_FOLDER_THRESHOLD = 16

    fun visibleSessionCount(total: Int, revealPages: Int, searching: Boolean): Int {
        // Searching shows every match, and lists of five or fewer need no paging.
        if (searching || total <= INITIAL_VISIBLE) return total
        // Example: revealPages 2 gives 2*10+5 = 25 rows, capped at total. Negative page counts act
        // as zero.
        return min(total, (revealPages.coerceAtLeast(0) * MORE_PAGE_SIZE) + INITIAL_VISIBLE)
    }

    fun folderStartsCollapsed(sessionCount: Int, savedCollapsed: Boolean): Boolean =
        savedCollapsed || sessionCount >= LARGE_FOLDER_THRESHOLD

    /**
     * While searching, folders always show their rows, whatever collapsed state was saved.
     */
    fun isFolderCollapsed(sessionCount: Int, savedCollapsed: Boolean, searching: Boolean): Boolean =
        if (searching) false else savedCollapsed

    fun shouldShowMore(total: Int, visible: Int, searching: Boolean): Boolean =
        !searching && visible < total
}
