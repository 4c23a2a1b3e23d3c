/*
 * Each entry is in one of four states: pending, done, skipped, or failed with a RemoteFileFailure
 * reason; because the interface is sealed, a when over it can be exhaustive.
 */
package com.belmevo.app.ui.remote.files

sealed interface RemoteFileTaskFileState {
    data object Pending : RemoteFileTaskFileState

    data object Done : RemoteFileTaskFileState

    data object Skipped : RemoteFileTaskFileState

    data class Failed(
        val reason: RemoteFileFailure,
    ) : RemoteFileTaskFileState
}
