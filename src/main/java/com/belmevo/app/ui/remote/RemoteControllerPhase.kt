/*
 * Lists the controller session phases and derives two UI flags for each, progress display and
 * input acceptance.
 */
package com.belmevo.app.ui.remote

enum class RemoteControllerPhase {
    Idle, Requesting, AwaitingAuthorization, Signaling, Connecting, Viewing,
    Controlling, Reconnecting, Ending, Ended, Failed;

    val showsProgress: Boolean
        get() = this in setOf(
            Requesting,
            AwaitingAuthorization,
            Signaling,
            Connecting,
            Reconnecting,
            Ending
        )

    /**
     * Viewing shows media but still rejects input.
     */
    val allowsInput: Boolean
        get() = this == Controlling
}
