/*
 * Callable object that forwards a skill's new on/off value to the view model.
 */
package com.belmevo.app.ui.skills

internal class ToggleSkillAction(
    private val viewModel: SkillsViewModel,
    private val skill: SkillInfo,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean): Unit = viewModel.toggleSkill(skill.skillKey, p1)
}
