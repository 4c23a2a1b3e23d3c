package com.belmevo.app.ble

/** Device found by a BLE scan. */
data class DiscoveredDevice(
    val address: String,
    val name: String,
    val rssi: Int,
    val displayName: String = name,
    val isPairable: Boolean = false,
    val isKnown: Boolean = false
)
