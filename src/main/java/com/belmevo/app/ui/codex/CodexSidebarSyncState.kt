package com.belmevo.app.ui.codex

/**
 * Sealed, so a when over these states is checked for exhaustiveness.
 */
sealed interface CodexSidebarSyncState {
    data object Synced : CodexSidebarSyncState
    data object Stale : CodexSidebarSyncState
    data object Syncing : CodexSidebarSyncState
    data object Offline : CodexSidebarSyncState
    data object Degraded : CodexSidebarSyncState
}
