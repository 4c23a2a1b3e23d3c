package com.belmevo.app.ui.skills

/**
 * Wraps clearing the toggle error as a plain () -> Unit callback.
 */
private class ClearToggleErrorFunction(
    private val viewModel: SkillsViewModel,
) : () -> Unit {
    override fun invoke(): Unit = viewModel.clearToggleError()
}
