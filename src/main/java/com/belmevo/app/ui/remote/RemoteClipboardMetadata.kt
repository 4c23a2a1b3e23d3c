/*
 * Identifies a clipboard change by id, type, size and SHA-256 string.
 */
package com.belmevo.app.ui.remote

data class RemoteClipboardMetadata(
    val changeId: String,
    val uniformType: String,
    val byteCount: Long,
    val sha256: String,
)
