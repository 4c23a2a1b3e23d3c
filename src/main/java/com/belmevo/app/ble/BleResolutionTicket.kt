/*
 * One resolution attempt; isCurrent compares all three fields.
 */
package com.belmevo.app.ble

data class BleResolutionTicket(
    val generation: Long,
    val hardwareId: String,
    val account: String?
)
