/*
 * Callback that writes its skill into the shared detailSkill holder, replacing any skill stored
 * there.
 */
package com.belmevo.app.ui.skills

/** Opens the detail dialog for [skill]. */
internal class SkillDetailOpener(
    private val skill: InstalledFastClawSkill,
    private val detailSkill: androidx.compose.runtime.MutableState<InstalledFastClawSkill?>,
) : () -> Unit {
    override operator fun invoke() {
        detailSkill.value = skill
    }
}
