/*
 * Browsing states: loading, failed, or a loaded path's entries with an optional next offset.
 */
package com.belmevo.app.ui.remote.files

sealed interface BrowsePhase {
    data object Loading : BrowsePhase
    data class Loaded(val path: String, val entries: List<RemoteFileEntry>, val nextOffset: Int?) : BrowsePhase
    data object Failed : BrowsePhase
}
