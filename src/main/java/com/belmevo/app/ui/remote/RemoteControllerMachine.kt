/*
 * Tracks the phase of a remote controller session and accepts or rejects each incoming event
 * against it. apply computes the next phase only when the current phase is one the event allows.
 * Otherwise it throws RemoteWireException, and both properties keep their values. failureCode
 * holds the reason only while the phase is Failed, and it can be changed only through apply.
 */
package com.belmevo.app.ui.remote

class RemoteControllerMachine(initial: RemoteControllerPhase = RemoteControllerPhase.Idle) {
    var phase = initial
        private set
    var failureCode: String? = null
        private set

    fun apply(event: RemoteControllerEvent, reason: String? = null) {
        val next = when (event) {
            // Failed cannot use Request and must go through Retry; a Request while a session is
            // under way throws.
            RemoteControllerEvent.Request -> RemoteControllerPhase.Requesting.takeIf {
                phase in setOf(RemoteControllerPhase.Idle, RemoteControllerPhase.Ended)
            }
            RemoteControllerEvent.AuthorizationRequired -> RemoteControllerPhase.AwaitingAuthorization.takeIf {
                phase == RemoteControllerPhase.Requesting
            }
            // From Reconnecting this restarts signaling, whereas TransportRecovered goes straight
            // back to Viewing.
            RemoteControllerEvent.BeginSignaling -> RemoteControllerPhase.Signaling.takeIf {
                phase in setOf(
                    RemoteControllerPhase.Requesting,
                    RemoteControllerPhase.AwaitingAuthorization,
                    RemoteControllerPhase.Reconnecting
                )
            }
            RemoteControllerEvent.TransportConnecting -> RemoteControllerPhase.Connecting.takeIf {
                phase == RemoteControllerPhase.Signaling
            }
            RemoteControllerEvent.MediaVisible -> RemoteControllerPhase.Viewing.takeIf {
                phase == RemoteControllerPhase.Connecting
            }
            RemoteControllerEvent.ControlReady -> RemoteControllerPhase.Controlling.takeIf {
                phase == RemoteControllerPhase.Viewing
            }
            // Viewing is accepted as a source too, so a repeated ControlUnavailable is a
            // self-transition rather than an error.
            RemoteControllerEvent.ControlUnavailable -> RemoteControllerPhase.Viewing.takeIf {
                phase in setOf(RemoteControllerPhase.Viewing, RemoteControllerPhase.Controlling)
            }
            // Reconnecting is not listed, so a second ConnectionLost during reconnection throws,
            // as it does from Idle, Ending, Ended and Failed.
            RemoteControllerEvent.ConnectionLost -> RemoteControllerPhase.Reconnecting.takeIf {
                phase in setOf(
                    RemoteControllerPhase.Viewing,
                    RemoteControllerPhase.Controlling,
                    RemoteControllerPhase.Connecting,
                    RemoteControllerPhase.Signaling,
                    RemoteControllerPhase.Requesting,
                    RemoteControllerPhase.AwaitingAuthorization
                )
            }
            RemoteControllerEvent.TransportRecovered -> RemoteControllerPhase.Viewing.takeIf {
                phase == RemoteControllerPhase.Reconnecting
            }
            RemoteControllerEvent.Retry -> RemoteControllerPhase.Requesting.takeIf {
                phase == RemoteControllerPhase.Failed
            }
            // Failed and Reconnecting are accepted, so a failed or recovering session can still be
            // torn down, but ending twice throws.
            RemoteControllerEvent.End -> RemoteControllerPhase.Ending.takeIf {
                phase !in setOf(
                    RemoteControllerPhase.Idle,
                    RemoteControllerPhase.Ending,
                    RemoteControllerPhase.Ended
                )
            }
            RemoteControllerEvent.DidEnd -> RemoteControllerPhase.Ended.takeIf {
                phase == RemoteControllerPhase.Ending
            }
            // Fail needs a non-empty reason and is accepted even from Idle or Failed; from Failed,
            // the new reason replaces the stored code.
            RemoteControllerEvent.Fail -> RemoteControllerPhase.Failed.takeIf {
                phase !in setOf(RemoteControllerPhase.Ending, RemoteControllerPhase.Ended) &&
                    !reason.isNullOrEmpty()
            }
        }
        if (next == null) throw RemoteWireException("invalid_controller_transition")
        phase = next
        // For example, Fail with "x" stores "x", and a later Retry to Requesting clears it back to
        // null.
        failureCode = if (next == RemoteControllerPhase.Failed) reason else null
    }
}
