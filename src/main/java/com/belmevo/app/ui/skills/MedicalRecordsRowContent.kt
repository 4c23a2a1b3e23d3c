/*
 * Wraps MedicalRecordsRow. It builds a MedicalPermissionCallback from the launcher, permission
 * set, context and refresh counter, then passes it as the row's toggle handler along with the
 * current enabled flag.
 */
package com.belmevo.app.ui.skills

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

@Composable
internal fun MedicalRecordsRowContent(
    medicalRecordsEnabled: Boolean,
    medicalPermissionLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    medicalPermissions: Set<String>,
    context: Context,
    permissionRefresh: MutableIntState,
) {
    // The callback is rebuilt only when the launcher, the permission set or the context changes,
    // not on each recomposition.
    val onToggleMedical = remember(medicalPermissionLauncher, medicalPermissions, context) {
        MedicalPermissionCallback(
            launcher = medicalPermissionLauncher,
            medicalPermissions = medicalPermissions,
            context = context,
            permissionRefresh = permissionRefresh,
        )
    }
    MedicalRecordsRow(
        enabled = medicalRecordsEnabled,
        onToggle = onToggleMedical,
    )
}
