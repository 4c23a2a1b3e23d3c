/*
 * Events fed to AgentTranscriptLocatePolicy.reduce: a target tap, a finished page load, a user
 * interruption resetting to idle, and acknowledgement that jumps ran.
 */
package com.belmevo.app.ui.cc

sealed class AgentTranscriptLocateEvent {
    data class Tap(
        val targetId: String,
        val targetInWindow: Boolean,
        val hasOlder: Boolean,
    ) : AgentTranscriptLocateEvent()

    data class PageLoaded(
        val targetInWindow: Boolean,
        val hasOlder: Boolean,
    ) : AgentTranscriptLocateEvent()

    data object UserInterrupted : AgentTranscriptLocateEvent()

    data object JumpsConsumed : AgentTranscriptLocateEvent()
}
