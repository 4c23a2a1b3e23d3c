package com.belmevo.app.ui.grok

/** Places the single Working status line above compose, never in the transcript body. */
object GrokWorkingStatusPlacement {
    const val lineHeight: Double = 28.0
    const val host: String = "above-compose"
    const val statusSitsAboveSessionCard: Boolean = true

    /**
     * Needs a non-blank label and a start time as well, so working without them paints nothing.
     */
    fun shouldPaintInAboveCompose(isWorking: Boolean, label: String?, startedAtMs: Long?): Boolean =
        isWorking && !label.isNullOrBlank() && startedAtMs != null

    fun shouldPaintInTranscriptBody(): Boolean = false

    /**
     * Each visible line adds 28.0, so working plus composer status reserves 56.0.
     */
    fun extraReservedHeight(isWorking: Boolean, composerStatusVisible: Boolean = false): Double =
        (if (isWorking) lineHeight else 0.0) + if (composerStatusVisible) lineHeight else 0.0
}
