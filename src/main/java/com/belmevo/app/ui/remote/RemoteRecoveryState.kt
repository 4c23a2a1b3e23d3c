/*
 * Holds the recovery phase, the rebuild count, the failure and wait reasons, and the foreground
 * and network context; host polling runs only while Waiting in the foreground, and only Attempting
 * or Live owns a deadline.
 */
package com.belmevo.app.ui.remote

data class RemoteRecoveryState(
    val phase: RemoteRecoveryPhase = RemoteRecoveryPhase.Idle,
    val rebuildsUsed: Int = 0,
    val failureCode: String? = null,
    val wait: RemoteRecoveryWait? = null,
    val foreground: Boolean = true,
    val network: RemoteNetworkPath? = null,
    val lastHostStatus: RemoteHostStatus? = null,
) {
    val pollsHost: Boolean
        get() = phase == RemoteRecoveryPhase.Waiting && foreground

    val ownsDeadline: Boolean
        get() = phase == RemoteRecoveryPhase.Attempting || phase == RemoteRecoveryPhase.Live
}
