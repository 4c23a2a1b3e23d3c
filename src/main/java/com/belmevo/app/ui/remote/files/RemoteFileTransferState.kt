/*
 * Models the stages of one file transfer as a closed set of states. Done, Failed and Cancelled end
 * it, and only Failed and Cancelled allow retry.
 */
package com.belmevo.app.ui.remote.files

sealed interface RemoteFileTransferState {
    val isTerminal: Boolean
        get() = this is Done || this is Failed || this is Cancelled
    val isRetryable: Boolean
        get() = this is Failed || this is Cancelled

    data object Queued : RemoteFileTransferState
    data object Preparing : RemoteFileTransferState
    data object WaitingForConnection : RemoteFileTransferState
    data object Transferring : RemoteFileTransferState
    data object Verifying : RemoteFileTransferState
    data object Done : RemoteFileTransferState
    data object Cancelled : RemoteFileTransferState
    /**
     * The only state that carries data: the failure reason.
     */
    data class Failed(val reason: RemoteFileFailure) : RemoteFileTransferState
}
