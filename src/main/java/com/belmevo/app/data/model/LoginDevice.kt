/*
 * Holds one login device's details and classifies it as a computer, by declared class first, then
 * by platform name or device ID prefix.
 */
package com.belmevo.app.data.model

// ─── 设备详情 ───

data class LoginDevice(
    val deviceId: String,
    val platform: String?,
    val deviceName: String?,
    val appVersion: String?,
    val lastSeenAt: String?,
    val deviceClass: String? = null,
    val osVersion: String? = null,
    val capabilities: Map<String, LoginDeviceCapability> = emptyMap(),
    val online: Boolean = false,
    val isCurrentControlDevice: Boolean = false,
    val firstSeenAt: String? = null,
    val revokedAt: String? = null,
    val isThisDevice: Boolean = false
) {
    fun isComputer(): Boolean {
        // An explicit "computer", "phone" or "tablet" class decides outright; any other value,
        // including null, falls through to the platform and ID checks below.
        when (deviceClass) {
            "computer" -> return true
            "phone", "tablet" -> return false
        }
        val platformComputer = setOf("macos", "mac", "darwin", "windows", "linux")
            .contains(platform?.lowercase())
        return platformComputer ||
            deviceId.startsWith("computer-") ||
            deviceId.startsWith("mac-") ||
            deviceId.startsWith("bridge:")
    }

    /**
     * Stricter than isComputer: an ID prefix alone isn't enough, so "bridge:x" with no class or
     * platform returns false.
     */
    fun isWorkComputer(): Boolean =
        isComputer() && (deviceClass == "computer" || setOf("macos", "mac", "darwin", "windows", "linux").contains(platform?.lowercase()))
}
