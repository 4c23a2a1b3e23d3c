/*
 * Turns the view model's consumeComposerRestore into a callback that hands each composer restore
 * back to it.
 */
package com.belmevo.app.ui.cursor

internal class ConsumeComposerRestore(
    private val viewModel: CursorConnectionViewModel
) : (CursorComposerRestore) -> Unit {
    override operator fun invoke(restore: CursorComposerRestore) {
        viewModel.consumeComposerRestore(restore)
    }
}
