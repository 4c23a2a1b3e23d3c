/*
 * Stages of a firmware update, from checking through upload and reconnection to an end state.
 */
package com.belmevo.app.ble

enum class FirmwareUpdatePhase {
    Idle,
    Checking,
    Available,
    Downloading,
    Uploading,
    Confirming,
    Reconnecting,
    Completed,
    Failed
}
