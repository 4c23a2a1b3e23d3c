/*
 * Describes one entry found by a scan, addressed by its relative path parts.
 */
package com.belmevo.app.ui.remote.files

data class RemoteFileScanItem(
    val rel: List<String>,
    val isDirectory: Boolean,
    val size: Long,
    val modifiedMs: Long,
)
