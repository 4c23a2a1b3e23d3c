/*
 * Conditions that block a firmware update, with no attached data.
 */
package com.belmevo.app.ble

enum class FirmwareBlock {
    NotConnected, BoardUnknown, BoardMismatch, PowerUnknown, BatteryRequired, LowBattery
}
