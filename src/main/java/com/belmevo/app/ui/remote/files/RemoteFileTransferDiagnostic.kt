/*
 * Records one transfer's direction, outcome text, byte counts and duration in milliseconds.
 */
package com.belmevo.app.ui.remote.files

data class RemoteFileTransferDiagnostic(
    val direction: RemoteFileTransferDirection,
    val outcome: String,
    val bytes: Long,
    val resumedFromBytes: Long,
    val durationMs: Long,
)
