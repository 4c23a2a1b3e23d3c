/*
 * Exposes the view model as a two-argument function that forwards a terminal prompt and an integer
 * to answerTermPromptFromAccessory.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCFrame

internal class CCSessionViewModelAccessoryAdapter(
    private val model: CCSessionViewModel
) : Function2<CCFrame.TermPrompt, Int, Unit> {
    override fun invoke(p1: CCFrame.TermPrompt, p2: Int) = model.answerTermPromptFromAccessory(p1, p2)
}
