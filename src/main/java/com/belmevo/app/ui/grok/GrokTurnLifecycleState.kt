/*
 * Tracks whether a chat turn is in progress by merging official status, replaced on each snapshot,
 * with a local pending request recorded when the phone sends. Official label and start time take
 * precedence over local ones, and local fields are dropped once a snapshot reports working or
 * dispatch is no longer busy.
 */
package com.belmevo.app.ui.grok

data class GrokTurnLifecycleState(
    val officialWorking: Boolean = false,
    val officialLabel: String? = null,
    val officialStartedAtMs: Long? = null,
    val localRequestId: String? = null,
    val localStartedAtMs: Long? = null,
) {
    fun isWorking(): Boolean = GrokTuiStatusPolicy.composerTurnActive(
        if (officialWorking) "working" else null,
        localRequestId != null,
    )

    val label: String?
        get() = officialLabel ?: if (localStartedAtMs != null) "Waiting for response" else null

    val startedAtMs: Long?
        get() = officialStartedAtMs ?: localStartedAtMs

    fun phoneSend(requestId: String, nowMs: Long): GrokTurnLifecycleState {
        // A send while already working is ignored, so the first request id and its start time are
        // kept.
        if (isWorking()) return this
        return copy(localRequestId = requestId, localStartedAtMs = nowMs)
    }

    fun finishDispatch(requestId: String? = localRequestId): GrokTurnLifecycleState =
        if (requestId == localRequestId) copy(localRequestId = null, localStartedAtMs = null) else this

    fun snapshot(
        activity: String?,
        phase: String?,
        startedAt: String?,
        label: String?,
        dispatchBusy: Boolean,
        nowMs: Long,
    ): GrokTurnLifecycleState {
        val display = GrokTuiStatusPolicy.display(activity, phase, startedAt, nowMs, label)
        val official = activity == "working"
        return copy(
            officialWorking = official,
            officialLabel = display?.label,
            officialStartedAtMs = display?.let { GrokSessionPickerPolicy.phaseStartMillis(startedAt) },
            localRequestId = if (dispatchBusy && !official) localRequestId else null,
            localStartedAtMs = if (dispatchBusy && !official) localStartedAtMs else null,
        )
    }
}
