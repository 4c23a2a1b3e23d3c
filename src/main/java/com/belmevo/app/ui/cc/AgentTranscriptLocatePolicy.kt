/*
 * A pure reducer that moves the transcript toward a tapped item. A tap inside the loaded window
 * asks for a direct jump. Otherwise it jumps to the top and, while older pages exist, keeps asking
 * for them until the target is in the window or history runs out. The jump flags are one-shot
 * requests that JumpsConsumed clears.
 */
package com.belmevo.app.ui.cc

object AgentTranscriptLocatePolicy {
    val idle = AgentTranscriptLocateState()

    fun reduce(
        state: AgentTranscriptLocateState,
        event: AgentTranscriptLocateEvent,
    ): AgentTranscriptLocateState = when (event) {
        is AgentTranscriptLocateEvent.Tap -> {
            if (event.targetInWindow) {
                state.copy(
                    targetId = event.targetId,
                    awaitingLoad = false,
                    jumpToTop = false,
                    jumpToTarget = true,
                    loadOlder = false,
                )
            } else {
                // With hasOlder false, awaitingLoad stays false, so the next PageLoaded only
                // clears the flags and the search ends at the top.
                state.copy(
                    targetId = event.targetId,
                    awaitingLoad = event.hasOlder,
                    jumpToTop = true,
                    jumpToTarget = false,
                    loadOlder = event.hasOlder,
                )
            }
        }
        is AgentTranscriptLocateEvent.PageLoaded -> {
            when {
                // A load that no locate is waiting on clears all three request flags but keeps
                // targetId.
                !state.awaitingLoad -> state.copy(
                    jumpToTop = false,
                    jumpToTarget = false,
                    loadOlder = false,
                )
                event.targetInWindow -> state.copy(
                    awaitingLoad = false,
                    jumpToTarget = true,
                    loadOlder = false,
                )
                // Keep waiting and request the next older page.
                event.hasOlder -> state.copy(
                    loadOlder = true,
                )
                else -> state.copy(
                    awaitingLoad = false,
                    loadOlder = false,
                )
            }
        }
        AgentTranscriptLocateEvent.UserInterrupted -> idle
        AgentTranscriptLocateEvent.JumpsConsumed -> {
            state.copy(
                jumpToTop = false,
                jumpToTarget = false,
            )
        }
    }
}
