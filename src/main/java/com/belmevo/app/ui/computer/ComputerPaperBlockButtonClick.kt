/*
 * Adapts a callback that takes a row and text into one that takes only text, by binding the given
 * row as its first argument.
 */
package com.belmevo.app.ui.computer

private class ComputerPaperBlockButtonClick(
    private val onBlockButton: Function2<ComputerPaperRow, String, Unit>,
    private val row: ComputerPaperRow,
) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        onBlockButton(row, p1)
    }
}
