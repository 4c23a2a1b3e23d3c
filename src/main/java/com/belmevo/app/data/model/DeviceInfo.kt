/*
 * Holds one device record with identifiers and status; most other fields, including holder, may be
 * null.
 */
package com.belmevo.app.data.model

data class DeviceInfo(
        val id: String,
        val serialNumber: String,
        val deviceName: String?,
        val bleDeviceId: String?,
        val hardwareId: String?,
        val status: String,
        val activatedAt: String?,
        val warrantyUntil: String?,
        val holder: DeviceHolder? = null
)
