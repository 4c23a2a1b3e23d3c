/*
 * Builds the "working" status row. display returns null unless activity is "working" and a phase
 * start time is available. The label falls through an explicit label, lineLabel,
 * GrokSessionPickerPolicy.tuiStatusLabel and a fixed fallback, in that order. elapsedLabel
 * truncates to whole seconds, so 1999 ms shows as "1s".
 */
package com.belmevo.app.ui.grok

object GrokTuiStatusPolicy {
    const val paintsFromContentEvent: Boolean = false

    /** Status refresh interval. */
    const val statusTickMs: Long = 1_000L

    fun display(
        activity: String?,
        tuiPhase: String?,
        phaseStartedAt: String?,
        nowMs: Long,
        tuiLabel: String? = null,
    ): GrokTuiStatus? {
        if (activity != "working") return null
        // When phaseStartMillis yields null, no status is shown at all instead of one without a
        // timer.
        val startedMs = GrokSessionPickerPolicy.phaseStartMillis(phaseStartedAt) ?: return null
        // An explicit label wins; otherwise fall back to the phase-derived labels.
        val label = tuiLabel?.trim()?.takeIf { it.isNotEmpty() }
            ?: lineLabel(tuiPhase)
            ?: GrokSessionPickerPolicy.tuiStatusLabel(tuiPhase)
            ?: "Waiting for response"
        // A start time after nowMs gives 0 rather than a negative value; for example, started 5000
        // and now 3500 gives 0.
        return GrokTuiStatus(label = label, elapsedMs = (nowMs - startedMs).coerceAtLeast(0))
    }

    /** Elapsed time in whole seconds. */
    fun elapsedLabel(elapsedMs: Long): String = "${elapsedMs.coerceAtLeast(0) / 1000}s"

    fun lineLabel(tuiPhase: String?): String? = when (tuiPhase) {
        "waiting_for_model" -> "Waiting for response"
        "tool_execution" -> "Running tool"
        "streaming_text" -> "Responding"
        "streaming_reasoning" -> "Thinking"
        "permission_prompt" -> "Action Required"
        else -> null
    }

    /** Status shown right after a prompt is sent from the phone. */
    fun afterPhoneSend(): GrokTuiStatus {
        return GrokTuiStatus(label = "Waiting for response", elapsedMs = 0)
    }

    /**
     * Either flag on its own keeps the composer active.
     */
    fun composerTurnActive(activity: String?, dispatchBusy: Boolean): Boolean =
        activity == "working" || dispatchBusy
}
