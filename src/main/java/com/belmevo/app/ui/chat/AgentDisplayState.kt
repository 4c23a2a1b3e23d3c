/*
 * UI state for the display preferences, with a status string that starts as "loading" and an
 * optional scope key.
 */
package com.belmevo.app.ui.chat

data class AgentDisplayState(
    val preferences: AgentDisplayConfiguration = AgentDisplayConfiguration(),
    val status: String = "loading",
    val scopeKey: String? = null,
)
