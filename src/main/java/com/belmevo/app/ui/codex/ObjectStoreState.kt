/*
 * Holds one immutable snapshot of the codex object store: epochs, revision, entities, placements,
 * pending deltas, logs and open requests.
 */
package com.belmevo.app.ui.codex

/**
 * Every field is a val, so any change needs a new instance, for example through copy.
 */
data class ObjectStoreState(
    val observationId: String?,
    val projectionEpoch: String?,
    val streamEpoch: String?,
    val revision: Int?,
    val entities: Map<String, CodexEntity>,
    val placements: List<CodexPlacement>,
    val runtime: CodexRuntime?,
    val realtime: Boolean,
    val capabilities: CodexCapabilities?,
    val pendingDeltas: List<CodexDelta>,
    val recoverRequested: CodexRecoverRequest?,
    val commandLog: List<CommandLogEntry>,
    val resourceLedger: List<ResourceLedgerEntry>,
    val unresolvedRequests: Map<String, CodexRequest>
)
