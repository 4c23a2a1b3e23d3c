/*
 * Holds the display and permission state of one device skill; new skills start disabled with
 * permission not yet requested.
 */
package com.belmevo.app.ui.skills

data class DeviceSkill(
    val id: DeviceSkillId,
    val name: String,
    val description: String,
    val icon: String,
    val toolCount: Int,
    val permissions: List<String>,
    val phase: Int,
    val permissionStatus: PermissionStatus = PermissionStatus.NOT_REQUESTED,
    val enabled: Boolean = false,
)
