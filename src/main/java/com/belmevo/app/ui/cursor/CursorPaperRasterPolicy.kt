/*
 * Only finished assistant rows skip live text, and exactly those are warmed before scrolling.
 */
package com.belmevo.app.ui.cursor

object CursorPaperRasterPolicy {
    fun usesLiveText(isStreaming: Boolean, isAssistant: Boolean): Boolean =
        !isAssistant || isStreaming

    fun shouldWarmBeforeScroll(isStreaming: Boolean, isAssistant: Boolean): Boolean =
        !usesLiveText(isStreaming, isAssistant)
}
