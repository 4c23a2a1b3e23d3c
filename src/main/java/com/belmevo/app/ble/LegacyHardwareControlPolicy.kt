/*
 * Allows shutdown only when the board string exactly equals one name; null gives false.
 */
package com.belmevo.app.ble

object LegacyHardwareControlPolicy {
    fun supportsShutdown(board: String?): Boolean = board == "Seeed Xiao BLE Sense"
}
