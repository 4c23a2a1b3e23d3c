/*
 * Holds a kill switch phase, starting at Idle, and an optional map of stop rows keyed by string.
 */
package com.belmevo.app.ui.settings

data class KillSwitchUi(
    val phase: KillSwitchPhase = KillSwitchPhase.Idle,
    val stopRows: Map<String, KillSwitchRow>? = null,
)
