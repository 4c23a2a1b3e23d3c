/*
 * Holds one session's agent state with its source, update time and optional label.
 */
package com.belmevo.app.accessory

data class AccessoryStatusSnapshot(
    val source: AccessoryAgentSource,
    val sessionKey: String,
    val state: AccessoryAgentState,
    val updatedAtMillis: Long,
    val sharedLabel: String?,
)
