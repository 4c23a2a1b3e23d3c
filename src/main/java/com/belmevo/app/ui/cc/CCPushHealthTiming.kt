package com.belmevo.app.ui.cc

/** Timing values for push health checks. */
data class CCPushHealthTiming(
    val missingWatchOkDeadlineMs: Long,
    val degradedPollIntervalMs: Long,
    val watchOkSilenceMs: Long,
) {
    companion object {
        /**
         * Production: 6 s watch-OK deadline, 3 s degraded polling, 90 s silence.
         */
        val production = CCPushHealthTiming(6_000L, 3_000L, 90_000L)
    }
}
