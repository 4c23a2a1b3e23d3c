package com.belmevo.app.ui.nextingtasks

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Process-wide "a quanemex task may have just changed" signal.
 *
 * A MutableSharedFlow with a one-slot extra buffer, so [mayHaveChanged] never
 * suspends and emitting carries no shared state itself.
 */
object QuanemexTaskSignals {
    /**
     * No replay, so new collectors miss signals emitted before they subscribe.
     */
    internal val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun mayHaveChanged() {
        // The result is ignored. If the slot is full, the pending signal already covers this
        // change.
        changes.tryEmit(Unit)
    }

    /**
     * True when either id is a String. An absent or non-string id is ignored.
     */
    fun carriesTaskId(scheduleId: Any?, scheduledTaskId: Any?): Boolean {
        return scheduleId is String || scheduledTaskId is String
    }
}
