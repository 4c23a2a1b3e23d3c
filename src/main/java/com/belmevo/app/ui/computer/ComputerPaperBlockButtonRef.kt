/*
 * Forwards each row and text pair to the view model's onBlockButton, acting as a method reference
 * bound to that view model.
 */
package com.belmevo.app.ui.computer

private class ComputerPaperBlockButtonRef(
    private val receiver: ComputerViewModel,
) : Function2<ComputerPaperRow, String, Unit> {
    override fun invoke(p1: ComputerPaperRow, p2: String) {
        receiver.onBlockButton(p1, p2)
    }
}
