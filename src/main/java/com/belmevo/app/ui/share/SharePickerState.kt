package com.belmevo.app.ui.share

/**
 * State of the share picker. The screen draws one phase; the view-model drives transitions.
 */
data class SharePickerState(
    val phase: String = "loading",
    /** Message text for the current phase, if any. */
    val message: String? = null,
    val files: List<StagedShareFile> = emptyList(),
    val lists: ShareTargetLists = ShareTargetLists(recent = emptyList(), newSession = listOf(ShareToAgentPolicy.main())),
    val selectedId: String? = null,
) {
    /**
     * Recent targets are searched first, so an id present in both lists resolves to the recent
     * entry. An unknown selectedId gives null.
     */
    val selected: ShareTarget? get() = (lists.recent + lists.newSession).firstOrNull { it.id == selectedId }
}
