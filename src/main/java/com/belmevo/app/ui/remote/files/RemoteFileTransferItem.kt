package com.belmevo.app.ui.remote.files

import java.util.UUID

/** One file transfer presented in the progress overlay. */
data class RemoteFileTransferItem(
    val id: UUID,
    val direction: RemoteFileTransferDirection,
    val name: String,
    /** Total byte count of the file. */
    val size: Long,
    val transferred: Long,
    val state: RemoteFileTransferState,
    /** The name a received file was saved under, if any. */
    val savedName: String? = null,
    /** The local URI of a received file, if any. */
    val localUri: String? = null,
) {
    /** Fraction complete in 0...1, clamped at 1. */
    val fractionCompleted: Double
        get() = when {
            // A zero size would divide by zero, so an empty file shows 0 until Done, then 1.
            // Otherwise 150 of 100 bytes clamps to 1.0.
            size == 0L -> if (state == RemoteFileTransferState.Done) 1.0 else 0.0
            else -> minOf(1.0, transferred.toDouble() / size.toDouble())
        }
}
