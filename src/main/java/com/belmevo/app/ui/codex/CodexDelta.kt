package com.belmevo.app.ui.codex

/** A sequenced incremental update within one projection epoch. */
data class CodexDelta(
    val scope: CodexScope, val windowId: String, val projectionEpoch: String, val baseRevision: Int, val revision: Int,
    val upserts: List<CodexEntity> = emptyList(), val removes: List<CodexEntityRemove> = emptyList(),
    val placements: List<CodexPlacement> = emptyList(),
)
