package com.belmevo.app.ui.settings

/**
 * One computer's "完全访问" feature row on the phone. [order] is the computer's
 * position in its list.
 */
data class KillSwitchRow(
    val deviceId: String,
    val name: String,
    val order: Int,
    val state: KillSwitchRowState,
)
