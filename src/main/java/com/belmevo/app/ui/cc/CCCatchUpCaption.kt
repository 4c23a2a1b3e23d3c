package com.belmevo.app.ui.cc

/**
 * Catch-up caption state chosen by `CCCatchUpCaptionPolicy.caption`.
 */
sealed interface CCCatchUpCaption {
    data object Hidden : CCCatchUpCaption
    data object Syncing : CCCatchUpCaption
    data object Stale : CCCatchUpCaption

    /**
     * Chosen ahead of Syncing whenever unanchored cached rows are on screen.
     */
    data object CachedSyncing : CCCatchUpCaption
}
