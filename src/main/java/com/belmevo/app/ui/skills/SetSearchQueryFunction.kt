/*
 * Callable object that forwards the search text to the view model.
 */
package com.belmevo.app.ui.skills

internal class SetSearchQueryFunction(
    private val viewModel: SkillsViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String): Unit = viewModel.setSearchQuery(p1)
}
