/*
 * Switch handler for a device skill that stores the new enabled state in the view model and then
 * reacts to it. Turning any skill off drops its stored test result. Turning the health skill on
 * re-requests health permissions only when Health Connect is available and a refresh is needed.
 */
package com.belmevo.app.ui.skills

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.health.connect.client.HealthConnectClient

internal class DeviceSkillToggleAction(
    private val skill: DeviceSkill,
    private val testResults: SnapshotStateMap<String, String>,
    private val context: Context,
    private val healthPermissions: Set<String>,
    private val healthPermissionLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    private val viewModel: SkillsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setDeviceSkillEnabled(skill.id, enabled)
        if (!enabled) {
            // Test results are keyed by the skill id's key string.
            testResults.remove(skill.id.key)
        } else if (skill.id == DeviceSkillId.HEALTH &&
            HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE &&
            DeviceSkillManager.needsHealthPermissionRefresh(context, healthPermissions)
        ) {
            healthPermissionLauncher.launch(healthPermissions)
        }
    }
}
