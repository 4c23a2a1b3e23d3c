/*
 * A decoded message-link payload: either a delegated link task, optionally with its task view, or
 * an observation.
 */
package com.belmevo.app.ui.computer

sealed interface ComputerLinkPayload {
    data class Delegate(
        val linkTaskId: String,
        val targetName: String,
        val task: LinkTaskView?,
    ) : ComputerLinkPayload
    data class Observe(val observation: ComputerObservation) : ComputerLinkPayload
}
