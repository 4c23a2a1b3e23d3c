/*
 * Renders one row of the skills list. It reads the skill at the given index and looks up its
 * enabled, testing and result entries under the skill's key. It then passes these, with four
 * remembered click handlers, to DeviceSkillCard. The testing and result maps are snapshot state,
 * so when the handlers write to them, this row recomposes.
 */
package com.belmevo.app.ui.skills

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun DeviceSkillItem(
    index: Int,
    items: List<DeviceSkill>,
    testingKeys: SnapshotStateMap<String, Boolean>,
    testResults: SnapshotStateMap<String, String>,
    context: Context,
    healthPermissionLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    healthPermissions: Set<String>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    viewModel: SkillsViewModel,
    coroutineScope: CoroutineScope,
    medicalPermissions: Set<String>,
    enabledStates: State<Map<String, Boolean>>,
    medicalRecordsEnabled: Boolean,
    medicalPermissionLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    permissionRefresh: MutableIntState,
) {
    // items[index] throws if the index is outside the list, so the caller must pass an index taken
    // from this same list.
    val skill = items[index]
    // A skill with no entry in the enabled map counts as disabled.
    val isEnabled = enabledStates.value[skill.id.key] ?: false
    // Only an explicit true marks the skill as testing; a missing key or false does not.
    val isTesting = testingKeys[skill.id.key] == true
    val result = testResults[skill.id.key]

    // Each handler is remembered under its listed keys. A new object is built only when one of
    // those inputs changes, not on every recomposition.
    val onPrimary = remember(skill, context, healthPermissionLauncher, healthPermissions, permissionLauncher) {
        DeviceSkillClickAction(skill, context, healthPermissionLauncher, healthPermissions, permissionLauncher)
    }
    val onHealthToggle = remember(viewModel, skill, context, healthPermissions, healthPermissionLauncher) {
        DeviceSkillToggleAction(skill, testResults, context, healthPermissions, healthPermissionLauncher, viewModel)
    }
    val onTest = remember(skill, coroutineScope, context) {
        TestSkillAction(testingKeys, skill, coroutineScope, testResults, context)
    }
    val onOpenSettings = remember(skill, context) {
        OpenSkillSettingsAction(skill, context)
    }

    // The card gets null for its medical records slot.
    DeviceSkillCard(
        skill = skill,
        isEnabled = isEnabled,
        isTesting = isTesting,
        testResult = result,
        onPrimaryAction = onPrimary,
        onHealthToggle = onHealthToggle,
        onTest = onTest,
        onOpenSettings = onOpenSettings,
        medicalRecordsContent = null,
    )
}
