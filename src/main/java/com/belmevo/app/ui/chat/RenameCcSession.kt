/*
 * Renames a cc session through its view model and returns that view model's Result unchanged.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.CCSession
import com.belmevo.app.ui.cc.CcConnectionViewModel

suspend fun renameCcSession(
    viewModel: CcConnectionViewModel,
    session: CCSession,
    name: String
): Result<CCSession> {
    return viewModel.renameSession(session, name)
}
