/*
 * Holds a read-only snapshot of one account's roster state, with separate load flags for the
 * catalog and the roster itself.
 */
package com.belmevo.app.data.local

import com.belmevo.app.data.model.AgentBridgeCatalogRow

/**
 * With no arguments, it describes no account, generation zero, nothing loaded, and empty computers
 * and catalog.
 */
data class AgentRailRoster(
    val accountId: String? = null,
    val accountGeneration: Long = 0,
    val catalogLoaded: Boolean = false,
    val loaded: Boolean = false,
    val computers: Map<String, String> = emptyMap(),
    val catalog: List<AgentBridgeCatalogRow> = emptyList()
)
