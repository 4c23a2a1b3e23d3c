package com.belmevo.app.ui.chat

/**
 * Example: with the first visible row at 0 and 5 rows prepended, index 5 stays visible.
 */
internal object AgentTranscriptScrollPosition {
    /**
     * Index to keep visible after [prefixCount] rows are prepended above the
     * current first visible row.
     */
    fun preservedVisibleIndex(
        firstVisible: Int,
        prefixCount: Int,
    ): Int = firstVisible + prefixCount
}
