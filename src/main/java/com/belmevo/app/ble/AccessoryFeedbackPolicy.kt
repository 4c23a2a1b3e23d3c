package com.belmevo.app.ble

/** Boards that support accessory feedback. */
object AccessoryFeedbackPolicy {
    /**
     * Exact, case-sensitive names; null gives false.
     */
    fun supported(board: String?): Boolean = board in setOf("pin-v3", "Seeed Xiao BLE Sense")
}
