/*
 * Inputs to RemoteRecoveryMachine.reduce: user actions, foreground and network changes, attempt
 * outcomes, timer ticks and host poll results, each folded into a new state and a list of effects.
 */
package com.belmevo.app.ui.remote

internal sealed interface RemoteRecoveryEvent {
    data object Connect : RemoteRecoveryEvent
    data object Exit : RemoteRecoveryEvent
    data object UserRetry : RemoteRecoveryEvent
    data class Foreground(val active: Boolean) : RemoteRecoveryEvent
    data class Network(val path: RemoteNetworkPath) : RemoteRecoveryEvent
    data object AttemptLive : RemoteRecoveryEvent
    /**
     * When terminal is true, the reducer stops at once instead of spending a rebuild.
     */
    data class AttemptFailed(val reason: String, val terminal: Boolean) : RemoteRecoveryEvent
    data object DeadlineExpired : RemoteRecoveryEvent
    data object PollDue : RemoteRecoveryEvent
    data class HostObserved(val status: RemoteHostStatus?) : RemoteRecoveryEvent
    data class HostObservationFailed(val unauthorized: Boolean) : RemoteRecoveryEvent
}
