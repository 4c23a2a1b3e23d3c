/*
 * Forwards a session with its nullable read and archived flags unchanged to the view model's
 * mutateSidebar.
 */
package com.belmevo.app.ui.cursor

internal class MutateSidebar(
    private val viewModel: CursorConnectionViewModel
) : (CursorSession, Boolean?, Boolean?) -> Unit {
    override operator fun invoke(
        session: CursorSession,
        read: Boolean?,
        archived: Boolean?
    ) {
        viewModel.mutateSidebar(session, read, archived)
    }
}
