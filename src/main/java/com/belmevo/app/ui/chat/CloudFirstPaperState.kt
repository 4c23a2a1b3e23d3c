package com.belmevo.app.ui.chat

/** What to show while the first cloud history page is empty. */
sealed interface CloudFirstPaperState {
    /** Nothing to show in place of the history. */
    data object None : CloudFirstPaperState

    /** History is still being read or confirmed. */
    data object Loading : CloudFirstPaperState

    /** Reading or confirming history failed for [reason]. */
    data class Failed(val reason: CloudHistoryReadFailure) : CloudFirstPaperState
}
