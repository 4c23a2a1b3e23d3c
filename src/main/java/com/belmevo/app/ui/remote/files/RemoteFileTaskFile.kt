/*
 * One entry of a remote file task, with its size, modification time, bytes transferred so far,
 * current state and an optional local source.
 */
package com.belmevo.app.ui.remote.files

import java.util.UUID

data class RemoteFileTaskFile(
    val id: UUID,
    val rel: List<String>,
    val isDirectory: Boolean,
    val sourcePath: String,
    val size: Long,
    val modifiedMs: Long,
    val transferred: Long,
    val state: RemoteFileTaskFileState,
    val local: RemoteFileLocalSource? = null,
)
