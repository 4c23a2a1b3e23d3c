/*
 * Value holder for a phone device id, its label and isThisPhone flag.
 */
package com.belmevo.app.data.model

data class DeviceHolder(
    val phoneDeviceId: String,
    val label: String,
    val isThisPhone: Boolean,
)
