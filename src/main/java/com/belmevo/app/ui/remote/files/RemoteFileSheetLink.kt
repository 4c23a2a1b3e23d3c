/*
 * Bundles connection and file-support flags; the last two default to false.
 */
package com.belmevo.app.ui.remote.files

data class RemoteFileSheetLink(
    val connected: Boolean,
    val hostSupportsFiles: Boolean?,
    val channelLost: Boolean = false,
    val featuresUnavailable: Boolean = false,
)
