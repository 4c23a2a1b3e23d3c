package com.belmevo.app.ui.codex

/** Live activity always shows the working row; a pending voice entry hides it unless a phone turn is in flight. */
object CodexWorkingRowPolicy {
    fun shouldShow(
        activityActive: Boolean,
        phoneTurnInFlight: Boolean,
        shapeWorking: Boolean,
        lastIsVoicePending: Boolean,
    ): Boolean {
        if (activityActive) return true
        // A phone turn in flight overrides a pending voice entry; otherwise shapeWorking is
        // ignored.
        if (lastIsVoicePending && !phoneTurnInFlight) return false
        return phoneTurnInFlight || shapeWorking
    }
}
