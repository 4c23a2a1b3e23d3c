/*
 * Callable object that clears the view model's toggle error when invoked.
 */
package com.belmevo.app.ui.skills

internal class ClearToggleErrorFunction(
    private val viewModel: SkillsViewModel,
) : () -> Unit {
    override fun invoke(): Unit = viewModel.clearToggleError()
}
