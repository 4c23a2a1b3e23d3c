/*
 * Recovery steps for a remote video stream, from none upward.
 */
package com.belmevo.app.ui.remote

enum class RemoteVideoRecoveryAction {
    None,
    RequestKeyframe,
    RestartTransport,
}
