/*
 * Describes an opened observation with non-null ids and epochs, unlike the nullable matching
 * fields of ObjectStoreState.
 */
package com.belmevo.app.ui.codex

data class ObservationOpened(
    val observationId: String,
    val scope: CodexScope,
    val window: CodexWindowRef,
    val bridgeConnectionEpoch: Long,
    val projectionEpoch: String,
    val streamEpoch: String,
    val lease: CodexLease
)
