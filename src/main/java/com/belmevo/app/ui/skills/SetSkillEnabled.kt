package com.belmevo.app.ui.skills

/** Enables or disables [skill] through the view model. */
internal class SetSkillEnabled(
    private val viewModel: SkillsViewModel,
    private val skill: InstalledFastClawSkill,
) : (Boolean) -> Unit {
    /**
     * Receives the new toggle value; only the skill's id goes to the view model.
     */
    override operator fun invoke(enabled: kotlin.Boolean) {
        viewModel.setFastClawSkillEnabled(skill.id, enabled)
    }
}
