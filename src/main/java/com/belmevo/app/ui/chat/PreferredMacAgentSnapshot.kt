package com.belmevo.app.ui.chat

/**
 * Presentation-only roster tile.
 */
data class PreferredMacAgentSnapshot(
    val id: PreferredMacAgentId,
    val available: Boolean,
    /** Higher quota usage is worse; ring fill is 100 - used. */
    val usedPercent: Int? = null,
    /** Peer-online state; defaults to [available]. */
    val online: Boolean? = available,
)
