/*
 * Serves as the toggle handler for the medical records switch. The on path writes no setting here.
 * The off path writes the setting first and then bumps the shared refresh counter.
 */
package com.belmevo.app.ui.skills

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState

// Switching on requests the medical permissions; switching off disables medical records.
internal class MedicalPermissionCallback(
    private val launcher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    private val medicalPermissions: Set<String>,
    private val context: Context,
    private val permissionRefresh: MutableIntState,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        if (enabled) {
            // This only launches the request with the given permission set; nothing is stored on
            // this path.
            launcher.launch(medicalPermissions)
        } else {
            DeviceSkillManager.setMedicalRecordsEnabled(context, false)
            // Incrementing the counter changes snapshot state, so composables reading it recompose
            // after the setting is written.
            permissionRefresh.intValue++
        }
    }
}
