/*
 * Phases a remote recovery state can be in, switched by the reducer.
 */
package com.belmevo.app.ui.remote

enum class RemoteRecoveryPhase {
    Idle,
    Attempting,
    Live,
    Parked,
    Waiting,
    Stopped,
    Ended,
}
