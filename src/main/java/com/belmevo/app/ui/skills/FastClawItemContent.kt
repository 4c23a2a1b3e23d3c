/*
 * Renders the installed FastClaw skill at a list index as a FastClawSkillCard. A click stores the
 * skill in detailSkill, the switch calls SkillsViewModel.setFastClawSkillEnabled, and delete
 * stores the skill in deleteTarget. Both state holders belong to the caller.
 */
package com.belmevo.app.ui.skills

/** Item content for the FastClaw skills list: one card per installed skill. */
class FastClawItemContent(
    private val items: List<com.belmevo.app.ui.skills.InstalledFastClawSkill>,
    private val viewModel: com.belmevo.app.ui.skills.SkillsViewModel,
    private val detailSkill: androidx.compose.runtime.MutableState<com.belmevo.app.ui.skills.InstalledFastClawSkill?>,
    private val deleteTarget: androidx.compose.runtime.MutableState<com.belmevo.app.ui.skills.InstalledFastClawSkill?>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
    ) {
        val skill = items[index]
        // Keyed on the skill, so the callbacks are rebuilt only when a different skill sits at
        // this index; the toggle callback is also rebuilt for a new view model.
        val openDetail = androidx.compose.runtime.remember(skill) {
            com.belmevo.app.ui.skills.SkillDetailOpener(skill, detailSkill)
        }
        val onToggleEnabled = androidx.compose.runtime.remember(viewModel, skill) {
            com.belmevo.app.ui.skills.SetSkillEnabled(viewModel, skill)
        }
        val openDeleteConfirm = androidx.compose.runtime.remember(skill) {
            com.belmevo.app.ui.skills.SkillDeleteOpener(skill, deleteTarget)
        }
        com.belmevo.app.ui.skills.FastClawSkillCard(
            skill = skill,
            onClick = openDetail,
            onToggleEnabled = onToggleEnabled,
            onDelete = openDeleteConfirm,
        )
    }
}
