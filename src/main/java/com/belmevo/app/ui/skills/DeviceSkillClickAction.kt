/*
 * Click handler for a device skill card that asks for the skill's permissions. The health skill
 * takes its own path: it requests the health permission set when Health Connect is available and
 * otherwise opens Health Connect.
 */
package com.belmevo.app.ui.skills

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient

internal class DeviceSkillClickAction(
    private val skill: DeviceSkill,
    private val context: Context,
    private val healthPermissionLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    private val healthPermissions: Set<String>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : () -> Unit {
    override fun invoke() {
        if (skill.id == DeviceSkillId.HEALTH) {
            if (HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE) {
                healthPermissionLauncher.launch(healthPermissions)
            } else {
                openHealthConnect(context)
            }
        } else if (skill.permissions.isNotEmpty()) {
            // Reached only for non-health skills with at least one permission; skills with none do
            // nothing on click.
            permissionLauncher.launch(skill.permissions.toTypedArray())
        }
    }
}
