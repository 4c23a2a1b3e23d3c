/*
 * Holds the current control device id, a revision number and optional updatedAt.
 */
package com.belmevo.app.data.model

data class ControlDevicePreference(
    val currentControlDeviceId: String?,
    val revision: Int,
    val updatedAt: String?,
)
