/*
 * Holds one observed state of a codex session: two required status strings, optional turn, owner
 * and generation ids, an epoch counter, flags and display data.
 */
package com.belmevo.app.ui.codex

/**
 * Data-class equality and copy cover all ten fields; every field except observationState and
 * status has a default, so callers may leave the rest out.
 */
data class CodexObservationSnapshot(
    val observationState: String,
    val status: String,
    val activeTurnId: String? = null,
    val turnId: String? = null,
    val ownerId: String? = null,
    val generationId: String? = null,
    val connectionEpoch: Long = 0,
    val activeFlags: Set<String> = emptySet(),
    val turnStartedAt: String? = null,
    val workDisplay: CodexWorkDisplay? = null,
)
