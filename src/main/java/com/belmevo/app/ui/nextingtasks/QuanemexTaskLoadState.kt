/*
 * Closed set of load states: four singletons plus a message-carrying failure, so `when` over it
 * can be exhaustive.
 */
package com.belmevo.app.ui.nextingtasks

/** List/detail async state. */
sealed interface QuanemexTaskLoadState {
    data object Idle : QuanemexTaskLoadState

    data object Loading : QuanemexTaskLoadState

    data object Loaded : QuanemexTaskLoadState

    data object Unavailable : QuanemexTaskLoadState

    data class Failed(val message: String) : QuanemexTaskLoadState
}
