package com.belmevo.app.ui.settings

/**
 * A computer named in a computer-link activity row. A null name is shown as a removed computer.
 */
data class ActivityDevice(
    val deviceId: String,
    val name: String?,
)
