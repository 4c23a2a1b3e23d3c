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

/**
 * The sidebar badge for a bridge answer: Offline without a bridge, Syncing until the bridge
 * reports how it read its session list, Synced for the desktop's official sidebar, and for a
 * disk fallback Stale when an official list was read before, Degraded when none ever was.
 */
fun codexSidebarSyncState(
    bridgeOnline: Boolean,
    health: com.belmevo.app.data.model.CodexSessionListHealth?,
): CodexSidebarSyncState = when {
    !bridgeOnline -> CodexSidebarSyncState.Offline
    health == null -> CodexSidebarSyncState.Syncing
    health.source == "official_sidebar" -> CodexSidebarSyncState.Synced
    health.lastOfficialAt != null -> CodexSidebarSyncState.Stale
    else -> CodexSidebarSyncState.Degraded
}
