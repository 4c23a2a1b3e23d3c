package com.belmevo.app.ui.grok

/** Immutable window of cached turns starting at [startIndex]. */
data class GrokWindowSnapshot(
    val startIndex: Int,
    val turns: List<GrokCachedTurn>,
) {
    /**
     * A start index of 0 means the window already begins at the first cached turn.
     */
    val hasOlder: Boolean get() = startIndex > 0
}
