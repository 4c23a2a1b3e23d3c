/*
 * Holds the bridge's last self-update report for CCBridgeInfo.updateStatus: state, versions,
 * relaunch flag, error and time.
 */
package com.belmevo.app.data.model

data class CCBridgeUpdateStatus(
    val state: String,
    val currentVersion: String,
    val latestVersion: String?,
    val installedVersion: String?,
    val relaunch: Boolean,
    val error: String?,
    val at: Long?,
)
