/*
 * Holds one discovered accessory's address, optional name, rssi and last-seen time.
 */
package com.belmevo.app.accessory

data class DiscoveredAccessory(
    val address: String,
    val name: String?,
    val rssi: Int,
    val lastSeenAtMillis: Long,
)
