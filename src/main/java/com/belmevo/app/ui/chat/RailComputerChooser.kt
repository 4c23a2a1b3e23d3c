/*
 * Function value that passes a chosen rail computer id to the view model.
 */
package com.belmevo.app.ui.chat

internal class RailComputerChooser(
    private val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(computerId: String) {
        viewModel.chooseRailComputer(computerId)
    }
}
