/*
 * Holds one revision of a scoped window's entities and their placements; runtime defaults to null,
 * and unresolved requests and resource references default to empty lists.
 */
package com.belmevo.app.ui.codex

data class CodexSnapshot(
    val scope: CodexScope,
    val windowId: String,
    val projectionEpoch: String,
    val revision: Int,
    val coveredWindow: Pair<String, String>,
    val entities: List<CodexEntity>,
    val placements: List<CodexPlacement>,
    val runtime: CodexRuntime? = null,
    val unresolvedRequests: List<CodexRequest> = emptyList(),
    val resourceRefs: List<CodexResourceRef> = emptyList(),
)
