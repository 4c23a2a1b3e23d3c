package com.belmevo.app.ui.cc

/**
 * Pure catch-up caption decision.
 */
object CCCatchUpCaptionPolicy {
    /** Longest silence since the last frame for which observation still counts as live. */
    const val OBSERVATION_SILENCE_MS: Long = 45_000L

    /**
     * - nothing on the paper, or a working row is visible → `Hidden`
     * - a failed reconcile while observation is not live → `Stale`
     * - unanchored cached rows on screen → `CachedSyncing`
     * - a canonical sync is known to be pending → `Syncing`
     * - otherwise → `Hidden`
     */
    fun caption(
        paperHasContent: Boolean,
        paintedFromCacheUnanchored: Boolean,
        knownCanonicalGap: Boolean,
        reconcileFailed: Boolean,
        workingRowVisible: Boolean,
        observationLive: Boolean,
    ): CCCatchUpCaption = when {
        // Branch order is the priority: an empty paper or a visible working row hides the caption
        // whatever else holds.
        !paperHasContent || workingRowVisible -> CCCatchUpCaption.Hidden
        // A failed reconcile while frames still arrive is not Stale; it falls through to the
        // cached or sync checks.
        reconcileFailed && !observationLive -> CCCatchUpCaption.Stale
        paintedFromCacheUnanchored -> CCCatchUpCaption.CachedSyncing
        // Reached only when no cached rows are unanchored and no failure shows.
        knownCanonicalGap -> CCCatchUpCaption.Syncing
        else -> CCCatchUpCaption.Hidden
    }

    /**
     * Observation is live: a stream is attached AND it delivered a frame within
     * `OBSERVATION_SILENCE_MS`, measured against the supplied clock. An attached but
     * silent stream is not live.
     */
    fun observationLive(
        streamAttached: Boolean,
        lastFrameAtMs: Long,
        nowMs: Long,
    ): Boolean = streamAttached && (nowMs - lastFrameAtMs) < OBSERVATION_SILENCE_MS
}
