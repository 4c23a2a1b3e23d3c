/*
 * Function value that passes a computer id to the view model's additional rail computer toggle.
 */
package com.belmevo.app.ui.chat

internal class RailComputerToggler(
    private val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(computerId: String) {
        viewModel.toggleAdditionalRailComputer(computerId)
    }
}
