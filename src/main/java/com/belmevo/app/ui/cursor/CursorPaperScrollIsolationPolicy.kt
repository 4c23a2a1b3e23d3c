/*
 * Blocks layout side effects while the user scrolls; pinning also needs
 * CursorTranscriptScrollPolicy to agree.
 */
package com.belmevo.app.ui.cursor

object CursorPaperScrollIsolationPolicy {
    fun allowSwiftUIApply(userScrolling: Boolean): Boolean = !userScrolling

    fun allowPinAfterLayout(
        followTail: Boolean,
        viewportHeight: Double,
        userScrolling: Boolean,
    ): Boolean =
        !userScrolling && CursorTranscriptScrollPolicy.shouldPinAfterLayout(followTail, viewportHeight)

    /**
     * Returns true whether or not the user is scrolling.
     */
    fun shouldReportPinnedUser(userScrolling: Boolean): Boolean = true

    fun publishesLocateToSwiftUI(): Boolean = false
}
