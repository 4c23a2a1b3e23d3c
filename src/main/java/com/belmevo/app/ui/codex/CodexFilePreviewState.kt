/*
 * Closed set of file preview states: still loading, a cached preview with the time it was stored
 * and whether an update is running, a loaded preview with refresh flags, or an error message.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCFilePreview

sealed interface CodexFilePreviewState {
    data object Loading : CodexFilePreviewState
    data class Cached(
        val preview: CCFilePreview,
        val storedAt: Long,
        val updating: Boolean,
        val pageRevision: Long = 0L
    ) : CodexFilePreviewState
    data class Loaded(
        val preview: CCFilePreview,
        val staleRefreshFailed: Boolean,
        val updateAvailable: Boolean = false,
        val pageRevision: Long = 0L
    ) : CodexFilePreviewState
    data class Error(val message: String) : CodexFilePreviewState
}
