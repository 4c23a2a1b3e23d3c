/*
 * Holds a snapshot of one upload or download task, with per-file progress and counters. It derives
 * two display values from that snapshot: a completed fraction and a remaining-time clock.
 */
package com.belmevo.app.ui.remote.files

import java.util.UUID
import kotlin.math.ceil
import kotlin.math.min

data class RemoteFileTask(
    val id: UUID,
    val direction: RemoteFileTaskDirection,
    val name: String,
    val isDirectory: Boolean,
    val sourcePath: String,
    val destinationPath: String,
    val conflict: RemoteFileConflictStrategy,
    val state: RemoteFileTaskState,
    val totalBytes: Long,
    val transferredBytes: Long,
    val fileCount: Int,
    val doneFileCount: Int,
    val failedFileCount: Int,
    val skippedFileCount: Int,
    val bytesPerSecond: Double = 0.0,
    val etaSeconds: Double? = null,
    val savedLocalUri: String? = null,
    val notOverwrittenNames: List<String> = emptyList(),
    val createdAtMillis: Long = System.currentTimeMillis(),
    val files: List<RemoteFileTaskFile> = emptyList(),
    val currentFileId: UUID? = null,
    internal val legacyTransferId: UUID? = null,
    internal val localSource: RemoteFileLocalSource? = null
) {
    val fractionCompleted: Double get() {
        // With no known size, a finished task shows full and any other task shows empty.
        if (totalBytes <= 0) return if (state == RemoteFileTaskState.Done) 1.0 else 0.0
        // Capped at 1.0 in case transferred bytes exceed the total.
        return min(1.0, transferredBytes.toDouble() / totalBytes.toDouble())
    }

    val remainingClock: String get() {
        // A missing, negative or non-finite estimate shows zeros, and fractional seconds round up:
        // for example, 3661.2 becomes 3662 and prints as 01:01:02.
        val totalSeconds = etaSeconds?.takeIf { it.isFinite() && it >= 0 }?.let { ceil(it).toLong() } ?: return "00:00:00"
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds / 60) % 60
        val seconds = totalSeconds % 60
        return "%02d:%02d:%02d".format(hours, minutes, seconds)
    }
}
