package com.belmevo.app.ui.settings

/**
 * Paging state for the activity list; nextBefore is the cursor for the next page, and null means
 * none remain.
 */
data class ComputerLinkActivityUi(
    val phase: Phase = Phase.Loading,
    val items: List<ComputerLinkActivityItem> = emptyList(),
    val nextBefore: Long? = null,
    val refreshing: Boolean = false,
    val refreshFailed: Boolean = false,
    val retrying: Boolean = false,
    val loadingMore: Boolean = false,
    val moreFailed: Boolean = false,
) {
    enum class Phase { Loading, Loaded, Failed }

    /** More items can be loaded only once loaded and a `nextBefore` cursor is present. */
    val hasMore: Boolean get() = phase == Phase.Loaded && nextBefore != null
}
