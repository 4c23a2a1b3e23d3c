package com.belmevo.app.ui.grok

/** Vertical viewport policy for content shorter than the viewport. */
object GrokTranscriptViewportPolicy {
    /**
     * Unused viewport height: 800 and 300 give 500, and taller content gives 0.
     */
    fun shortContentTopAlignInset(
        viewportHeight: Int,
        contentHeight: Int,
    ): Int =
        (viewportHeight - contentHeight.coerceAtLeast(0)).coerceAtLeast(0)
}
