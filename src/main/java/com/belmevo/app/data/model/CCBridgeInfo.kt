package com.belmevo.app.data.model

/**
 * active and pending have no default and must always be passed, even as null; every other optional
 * field falls back to null, or to false for bridgeOutdated.
 */
data class CCBridgeInfo(
    val bridgeOnline: Boolean,
    val desktopAlive: Boolean? = null,
    val sessionListHealth: CodexSessionListHealth? = null,
    val transportState: String? = null,
    val active: CCBridgeRow?,
    val pending: CCBridgeRow?,
    /** Current bridge package version. */
    val bridgeVersion: String? = null,
    /** Latest published bridge package version. */
    val latestBridgeVersion: String? = null,
    /** True when a newer bridge version is available. */
    val bridgeOutdated: Boolean = false,
    /** Last self-update state reported by the bridge. */
    val updateStatus: CCBridgeUpdateStatus? = null,
    val machineId: String? = null,
    val machineName: String? = null,
    /** Bridge-declared feature flags; null when not reported. */
    val capabilities: CCBridgeCapabilities? = null,
)
