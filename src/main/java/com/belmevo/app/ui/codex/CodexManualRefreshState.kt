/*
 * Models a manual refresh as one of four states; each flag is true for exactly one state, so at
 * most one holds at a time.
 */
package com.belmevo.app.ui.codex

sealed interface CodexManualRefreshState {
    data object Idle : CodexManualRefreshState
    data object Refreshing : CodexManualRefreshState
    data object Success : CodexManualRefreshState
    data object Failed : CodexManualRefreshState

    val isRefreshing: Boolean
        get() = this == Refreshing

    val showsSuccess: Boolean
        get() = this == Success

    val showsFailure: Boolean
        get() = this == Failed
}
