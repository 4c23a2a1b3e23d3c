/*
 * Reasons a waiting recovery records in RemoteRecoveryState.wait.
 */
package com.belmevo.app.ui.remote

enum class RemoteRecoveryWait {
    PhoneOffline,
    MacUnavailable,
    MacUnknown,
    StatusUnavailable,
}
