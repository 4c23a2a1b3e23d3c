/*
 * Carries only the online, desktop and session-list health fields that CCBridgeInfo also holds.
 */
package com.belmevo.app.data.model

data class CCBridgeStatusInfo(
    val bridgeOnline: Boolean,
    val desktopAlive: Boolean? = null,
    val sessionListHealth: CodexSessionListHealth? = null,
)
