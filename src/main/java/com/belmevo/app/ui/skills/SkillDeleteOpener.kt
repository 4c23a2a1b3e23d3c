package com.belmevo.app.ui.skills

/** Marks [skill] as the target of the delete confirmation. */
internal class SkillDeleteOpener(
    private val skill: InstalledFastClawSkill,
    private val deleteTarget: androidx.compose.runtime.MutableState<InstalledFastClawSkill?>,
) : () -> Unit {
    override operator fun invoke() {
        // Only records the target. Nothing is deleted here, so deletion waits for confirmation.
        deleteTarget.value = skill
    }
}
