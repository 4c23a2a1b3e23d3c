/*
 * Identifies whose presence is observed; data-class equality includes accountGeneration.
 */
package com.belmevo.app.ui.chat

data class AgentRailPresenceTarget(
    val accountId: String,
    val computerId: String,
    val accountGeneration: Long = 0,
)
