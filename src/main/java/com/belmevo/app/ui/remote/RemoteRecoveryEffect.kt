/*
 * Closed set of side effects that recovery logic can request; only StartAttempt carries data, its
 * delay in milliseconds.
 */
package com.belmevo.app.ui.remote

sealed interface RemoteRecoveryEffect {
    data object ObserveHost : RemoteRecoveryEffect
    data class StartAttempt(val delayMillis: Long) : RemoteRecoveryEffect
    data object CancelAttempt : RemoteRecoveryEffect
    data object ResetDeadline : RemoteRecoveryEffect
    data object CloseCloudSession : RemoteRecoveryEffect
}
