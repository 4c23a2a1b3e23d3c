/*
 * Callable object that toggles the given skill's expanded state in the view model.
 */
package com.belmevo.app.ui.skills

internal class ToggleExpandedAction(
    private val viewModel: SkillsViewModel,
    private val skill: SkillInfo,
) : () -> Unit {
    override fun invoke(): Unit = viewModel.toggleExpanded(skill.skillKey)
}
