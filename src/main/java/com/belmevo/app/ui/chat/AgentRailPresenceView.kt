/*
 * One published rail state; the defaults mean no target, no snapshot, empty online and dispatch
 * maps, and no refresh failure.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.ui.components.AgentPresenceSnapshot

data class AgentRailPresenceView(
    val target: AgentRailPresenceTarget? = null,
    val snapshot: AgentPresenceSnapshot? = null,
    val online: Map<String, Boolean> = emptyMap(),
    val dispatchAvailable: Map<String, Boolean> = emptyMap(),
    val refreshFailed: Boolean = false,
)
