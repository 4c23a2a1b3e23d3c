/*
 * Models the lifecycle of one remote file task as a closed set of states, where only Failed
 * carries data, its failure reason.
 */
package com.belmevo.app.ui.remote.files

sealed interface RemoteFileTaskState {
    data object Waiting : RemoteFileTaskState
    data object Scanning : RemoteFileTaskState
    data object Transferring : RemoteFileTaskState
    data object Paused : RemoteFileTaskState
    data object Done : RemoteFileTaskState
    data class Failed(val reason: RemoteFileFailure) : RemoteFileTaskState
    data object Cancelled : RemoteFileTaskState

    val isTerminal: Boolean get() = this is Done || this is Failed || this is Cancelled
    /**
     * Waiting and Paused count as neither active nor terminal, so a paused task is not active yet
     * can still change state.
     */
    val isActive: Boolean get() = this == Scanning || this == Transferring
}
