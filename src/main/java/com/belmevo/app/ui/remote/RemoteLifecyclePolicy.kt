/*
 * Maps lifecycle events to the actions the remote screen takes, and decides from a disconnect
 * reason whether to reconnect. Both functions are pure, so callers apply the returned actions
 * themselves.
 */
package com.belmevo.app.ui.remote

internal object RemoteLifecyclePolicy {
    fun actions(
        event: RemoteLifecycleEvent,
        transportAvailable: Boolean = true
    ): Set<RemoteLifecycleAction> = when (event) {
        // Active only resumes when the transport is gone. After Inactive, which only released
        // input, an available transport needs nothing.
        RemoteLifecycleEvent.Active -> if (transportAvailable) emptySet() else setOf(RemoteLifecycleAction.ResumeSession)
        RemoteLifecycleEvent.Inactive -> setOf(RemoteLifecycleAction.ReleaseInput)
        // Background and detach keep the session alive for a later ResumeSession. UserEnded closes
        // it instead.
        RemoteLifecycleEvent.Background, RemoteLifecycleEvent.InterfaceDetached -> setOf(
            RemoteLifecycleAction.ReleaseInput,
            RemoteLifecycleAction.PreserveSession
        )
        RemoteLifecycleEvent.UserEnded -> setOf(
            RemoteLifecycleAction.ReleaseInput,
            RemoteLifecycleAction.CloseSession
        )
    }

    // Reasons listed here end the session for good; any other reason allows a reconnect.
    fun shouldReconnect(reason: String): Boolean =
        reason !in setOf(
            "remote_access_disabled",
            "remote_access_paused",
            "remote_access_signed_out",
            "host_credential_revoked",
            "host_disconnected",
            "host_terminated",
            "controller_closed",
            "revoked",
            "remote_screen_recording_denied",
            "remote_screen_recording_stopped_by_user",
            "remote_capture_entitlement_missing",
            "accessibility_revoked"
        )
}
