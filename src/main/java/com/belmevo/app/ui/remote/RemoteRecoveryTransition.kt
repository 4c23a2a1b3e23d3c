/*
 * Pairs the next recovery state with the effects to run, none by default.
 */
package com.belmevo.app.ui.remote

internal data class RemoteRecoveryTransition(
    val state: RemoteRecoveryState,
    val effects: List<RemoteRecoveryEffect> = emptyList(),
)
