/*
 * Thirteen plain event constants for the remote controller, carrying no data or behavior.
 */
package com.belmevo.app.ui.remote

enum class RemoteControllerEvent {
    Request,
    AuthorizationRequired,
    BeginSignaling,
    TransportConnecting,
    MediaVisible,
    ControlReady,
    ControlUnavailable,
    ConnectionLost,
    TransportRecovered,
    Retry,
    End,
    DidEnd,
    Fail
}
