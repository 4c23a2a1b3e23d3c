/*
 * One device's link-switch state; ComputerLinkSwitchPolicy treats a negative revision or supported
 * set to false as read-only.
 */
package com.belmevo.app.ui.settings

data class ComputerLinkSwitchRow(
    val deviceId: String,
    val enabled: Boolean,
    val revision: Int,
    val supported: Boolean?,
    val pending: Boolean,
    val notice: String?,
    val access: String? = null,
    val legacyNotice: Boolean = false,
)
