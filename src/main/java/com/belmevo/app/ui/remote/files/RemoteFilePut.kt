/*
 * Describes one item to upload: its relative path parts, type, size, timestamp and conflict
 * handling.
 */
package com.belmevo.app.ui.remote.files

import java.util.UUID

data class RemoteFilePut(
    val id: UUID,
    val task: UUID,
    val dest: String?,
    val rel: List<String>,
    val isDirectory: Boolean,
    val size: Long,
    val modifiedMs: Long,
    val conflict: RemoteFileConflictStrategy,
)
